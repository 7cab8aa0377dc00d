/*
 * Plain holder of one guest: an id, name, description, photo source and the convention the guest
 * belongs to. Nothing is checked.
 */
package com.evlavik.contimer.conventionguest;

import com.evlavik.contimer.convention.data.Convention;

/**
 * A guest of a convention.
 */
public class ConventionGuest {

    private long id;
    private String name;
    private String description;
    /**
     * Where the photo is found; RemoteConventionGuest carries the photo bytes.
     */
    private String photoSource;
    /**
     * Holds a whole convention object, not just its id.
     */
    private Convention convention;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhotoSource() {
        return photoSource;
    }

    public void setPhotoSource(String photoSource) {
        this.photoSource = photoSource;
    }

    public Convention getConvention() {
        return convention;
    }

    public void setConvention(Convention convention) {
        this.convention = convention;
    }
}
