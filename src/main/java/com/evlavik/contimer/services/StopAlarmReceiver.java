/*
 * Receives the broadcast sent when an alarm notification is tapped or dismissed. It turns off
 * further notifications for that event in the database and then sets up the next event. Unlike
 * AlarmReceiver, it calls setUpNextEvent even when the convention no longer exists, so scheduling
 * continues after a deletion.
 */
package com.evlavik.contimer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.conventionevent.data.EventAlarm;
import com.evlavik.contimer.conventionevent.data.EventAlarmFactory;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.evlavik.contimer.eventscheduler.EventScheduler;

public class StopAlarmReceiver extends BroadcastReceiver {
    private final static String TAG = StopAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        EventAlarm eventAlarm = EventAlarmFactory.getEventAlarmFromBundle(intent.getExtras());
        
        ConventionDAO conventionDAO = new ConventionDAO(context);
        Convention convention = conventionDAO.getConventionById(eventAlarm.getConventionId());
        
        // A convention that has since been deleted is skipped without error, and the DAO finds the
        // event by id within the convention.
        if (convention != null) {
            ConventionEventDAO conventionEventDAO = new ConventionEventDAO(context);
            conventionEventDAO.stopNotificationsForEventById(convention, eventAlarm.getEventId());
        }
        
        EventScheduler eventScheduler = new EventScheduler();
        eventScheduler.setUpNextEvent(context);
    }
}
