/*
 * Describes one data package offered for a convention: its title, description and price text,
 * whether it includes events and guests, and how many of each. The fields are set one by one and
 * are not checked against each other.
 */
package com.evlavik.contimer.datapackage.data;

import com.evlavik.contimer.convention.data.Convention;

/**
 * The data package of a convention offered by the data center: what it holds and its price.
 */
public class ConventionDataPackage {

	private long id;
	private boolean active;
	private Convention convention;
	private String description;
	private String title;
	/**
	 * events and guests tell whether the package includes them; eventsCount and guestsCount give
	 * their numbers.
	 */
	private boolean events;
	private boolean guests;
	/**
	 * The price is text, kept as received, not a number.
	 */
	private String price;
	private int eventsCount;
	private int guestsCount;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setConvention(Convention convention) {
		this.convention = convention;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isEvents() {
		return events;
	}

	public void setEvents(boolean events) {
		this.events = events;
	}

	public boolean isGuests() {
		return guests;
	}

	public void setGuests(boolean guests) {
		this.guests = guests;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getEventsCount() {
		return eventsCount;
	}

	public void setEventsCount(int eventsCount) {
		this.eventsCount = eventsCount;
	}

	public int getGuestsCount() {
		return guestsCount;
	}

	public void setGuestsCount(int guestsCount) {
		this.guestsCount = guestsCount;
	}
}
