/*
 * Holds one scheduled alarm: the event and convention it belongs to, a time value and the kind of
 * alarm. EventAlarmFactory moves it through a Bundle.
 */
package com.evlavik.contimer.conventionevent.data;

public class EventAlarm {
	
	public enum EventAlarmType {NO_ALARM, NOTIFICATION, VIBRATION, ALARM}
	
	/**
	 * -1 marks an id or time that has not been set. EventAlarmFactory reads the same -1 when a key
	 * is missing from a Bundle.
	 */
	private long conventionId = -1;
	private long eventId = -1;
	private long time = -1;
	private EventAlarmType type = EventAlarmType.NO_ALARM;
	
	public EventAlarm() {}
	
	public long getConventionId() {
		return conventionId;
	}

	public void setConventionId(long conventionId) {
		this.conventionId = conventionId;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long id) {
		this.eventId = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public EventAlarmType getType() {
		return type;
	}

	public void setType(EventAlarmType type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		// Appends the event id, convention id, time and type name to Object's class-name-and-hash
		// text.
		return super.toString() + " " + eventId + " " + conventionId + " " + time + " " + type.name();
	}
}
