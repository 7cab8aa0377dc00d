/*
 * Holds the permission name string for data-changed event notifications.
 */
package com.evlavik.contimer;

public final class Manifest {

	public static final class permission {
		public static final String RECEIVE_EVENT_DATA_CHANGED_NOTIFICATIONS = "com.evlavik.contimer.RECEIVE_EVENT_DATA_CHANGED_NOTIFICATIONS";
	}
}
