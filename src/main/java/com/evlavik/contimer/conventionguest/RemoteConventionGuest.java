package com.evlavik.contimer.conventionguest;

/**
 * A guest received from the data center, with the photo as raw bytes.
 */
public class RemoteConventionGuest extends ConventionGuest {

    /**
     * Raw photo bytes, stored as given, not copied.
     */
    private byte[] photoData;

    public byte[] getPhotoData() {
        return photoData;
    }

    public void setPhotoData(byte[] photoData) {
        this.photoData = photoData;
    }
}
