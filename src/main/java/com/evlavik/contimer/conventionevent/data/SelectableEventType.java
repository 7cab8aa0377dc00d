package com.evlavik.contimer.conventionevent.data;

/**
 * An event type that the user can select to filter the events shown.
 */
public class SelectableEventType extends EventType {

	private boolean selected;

	/**
	 * Copies name and icon from type. The selection lives only here.
	 */
	public SelectableEventType(EventType type, boolean selected) {
		super(type.getName(), type.getIconResource());
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
