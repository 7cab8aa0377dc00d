/*
 * Copies an EventAlarm into a Bundle and back under four private keys. Writing stores the type by
 * its enum name, and reading turns the name back into the enum with valueOf. Missing keys read
 * back as -1 for ids and time, and as NO_ALARM for the type.
 */
package com.evlavik.contimer.conventionevent.data;

import android.os.Bundle;

public class EventAlarmFactory {

	private static final String EventIdBundle = "EventId";
	private static final String ConventionIdBundle = "ConventionIdv";
	private static final String TimeBundle = "Time";
	private static final String EventAlarmTypeBundle = "EventAlarmType";
	
	public static EventAlarm getEventAlarmFromBundle(Bundle extras) {
		EventAlarm event = new EventAlarm();
		event.setEventId(extras.getLong(EventAlarmFactory.EventIdBundle, -1));
		event.setConventionId(extras.getLong(EventAlarmFactory.ConventionIdBundle, -1));
		event.setTime(extras.getLong(EventAlarmFactory.TimeBundle, -1));
		// A name that is not an EventAlarmType constant makes valueOf throw
		// IllegalArgumentException.
		String name = extras.getString(EventAlarmFactory.EventAlarmTypeBundle);
		if (name == null) {
			name = EventAlarm.EventAlarmType.NO_ALARM.name();
		}
		event.setType(EventAlarm.EventAlarmType.valueOf(name));
		return event;
	}
	
	/**
	 * Writes into the caller's bundle and returns that same instance, so the call can be chained.
	 */
	public static Bundle getEventAlarmIntoBundle(EventAlarm event, Bundle extras) {
		extras.putLong(EventAlarmFactory.EventIdBundle, event.getEventId());
		extras.putLong(EventAlarmFactory.ConventionIdBundle, event.getConventionId());
		extras.putLong(EventAlarmFactory.TimeBundle, event.getTime());
		extras.putString(EventAlarmFactory.EventAlarmTypeBundle, event.getType().name());
		return extras;
	}
}
