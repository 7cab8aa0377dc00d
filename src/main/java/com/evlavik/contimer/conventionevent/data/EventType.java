package com.evlavik.contimer.conventionevent.data;

/**
 * A kind of event (talk, show, ...) with the icon that stands for it.
 */
public class EventType {

	/**
	 * Both fields are final. SelectableEventType copies them into its own instance.
	 */
	private final String name;
	private final int iconResource;

	public EventType(String name, int iconResource) {
		this.name = name;
		this.iconResource = iconResource;
	}

	public String getName() {
		return name;
	}

	public int getIconResource() {
		return iconResource;
	}
}
