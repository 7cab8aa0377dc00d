/*
 * Handles a fired event alarm: it rebuilds the EventAlarm from the intent extras, looks up its
 * convention and event, and posts a notification with a sound, a vibration pattern or neither,
 * depending on the alarm type. The notification's tap and dismiss actions both broadcast the same
 * alarm to StopAlarmReceiver. Whenever the convention still exists, EventScheduler then sets up
 * the next event, even when the event is gone or the type is NO_ALARM.
 */
package com.evlavik.contimer.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evlavik.contimer.R;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.conventionevent.data.EventAlarm;
import com.evlavik.contimer.conventionevent.data.EventAlarm.EventAlarmType;
import com.evlavik.contimer.conventionevent.data.EventAlarmFactory;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.evlavik.contimer.eventscheduler.EventScheduler;

public class AlarmReceiver extends BroadcastReceiver {
    private final static String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // TODO wake lock is needed?
        EventAlarm eventAlarm = EventAlarmFactory.getEventAlarmFromBundle(intent.getExtras());

        Log.i(TAG, "PASSED "+eventAlarm);

        EventAlarmType alarmType = eventAlarm.getType();

        ConventionDAO conventionDAO = new ConventionDAO(context);
        // If the convention has been deleted since the alarm was set, nothing is shown and nothing
        // is scheduled from here.
        Convention convention = conventionDAO.getConventionById(eventAlarm.getConventionId());

        if (convention != null) {
            ConventionEventDAO conventionEventDAO = new ConventionEventDAO(context);
            ConventionEvent event = conventionEventDAO.getConventionEventById(convention, eventAlarm.getEventId());

            // A missing event or a NO_ALARM type only skips the notification; the scheduling step
            // below still runs.
            if (event != null && !alarmType.equals(EventAlarmType.NO_ALARM)) {
                Uri alert = null;
                // Only ALARM picks a sound, and only VIBRATION sets the vibrate flag, so one
                // notification never both rings and vibrates.
                if (alarmType.equals(EventAlarmType.ALARM)) {
                    Log.i(TAG, "ALARM ");
                    alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    if (alert == null) {
                        // alert is null, using backup
                        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

                    }
                }

                showNotification(context, eventAlarm, event, alert, alarmType.equals(EventAlarmType.VIBRATION));
            }

            // Runs for every alarm whose convention exists, so the next alarm is set up after this
            // one has fired.
            EventScheduler eventScheduler = new EventScheduler();
            eventScheduler.setUpNextEvent(context);
        }
    }

    private void showNotification(Context context, EventAlarm eventAlarm, ConventionEvent event, Uri sound,
            boolean vibrate) {
        Log.i(TAG, "showNotification");

        // TODO do i need this to be Context.NOTIFICATION_SERVICE
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        // The notification tag is the convention id and its id is the event id cast to int, so a
        // later alarm for the same event replaces the earlier notification instead of adding
        // another.
        Notification note = buildNotification(context, event, vibrate, sound, eventAlarm);

        // --- send the notification ---
        mNotificationManager.notify(Long.toString(eventAlarm.getConventionId()), (int) event.getId(), note);
    }

    /**
     * The PendingIntent request code is the event id, and FLAG_CANCEL_CURRENT replaces any earlier
     * broadcast with that code, so the extras it carries belong to the latest alarm. The same
     * intent serves as the content and the delete intent, so a tap and a swipe both reach
     * StopAlarmReceiver.
     */
    private Notification buildNotification(Context context, ConventionEvent event, boolean vibrate, Uri sound, EventAlarm eventAlarm) {
        Intent intent = new Intent(context, StopAlarmReceiver.class);

        // The alarm is written back into a fresh bundle so that StopAlarmReceiver can rebuild it
        // with getEventAlarmFromBundle.
        Bundle bundle = EventAlarmFactory.getEventAlarmIntoBundle(eventAlarm, new Bundle());

        intent.putExtras(bundle);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), (int) event.getId(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder note = new NotificationCompat.Builder(context).setAutoCancel(true)
                .setContentTitle(event.getTitle()).setContentText(event.getRoom())
                .setSmallIcon(R.drawable.ic_menu_notification_icon).setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent).setDeleteIntent(pendingIntent);

        // --- vibration has been chosen ---
        if (vibrate) {
            Log.i(TAG, "Vibrate: " + vibrate);
            // The pattern alternates off and on times in milliseconds: start at once, buzz 100,
            // pause 200, buzz 400, pause 200, buzz 400.
            note.setVibrate(new long[] { 0, 100, 200, 400, 200, 400 });
        }

        // --- sound has been chosen ---
        if (sound != null) {
            note.setSound(sound);
        }

        return note.getNotification();
    }
}
