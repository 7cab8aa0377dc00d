package com.elratro.numberpicker;

/**
 * Holds the permission name string; its value carries the com.evlavik.contimer prefix even though
 * this class sits in another package.
 */
public final class Manifest {

    public static final class permission {
        public static final String RECEIVE_EVENT_DATA_CHANGED_NOTIFICATIONS = "com.evlavik.contimer.RECEIVE_EVENT_DATA_CHANGED_NOTIFICATIONS";
    }
}
