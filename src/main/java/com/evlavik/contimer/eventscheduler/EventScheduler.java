package com.evlavik.contimer.eventscheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.conventionevent.data.EventAlarm;
import com.evlavik.contimer.conventionevent.data.EventAlarmFactory;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.evlavik.contimer.services.AlarmReceiver;

import java.util.List;

/**
 * Keeps at most one pending system alarm, for the earliest upcoming event alarm across all
 * conventions.
 */
public class EventScheduler {

	private static final String TAG = EventScheduler.class.getSimpleName();

	/**
	 * Sets the next event in all convetions.
	 * @param activatedContext is the activated context.
	 */
	public void setUpNextEvent(Context activatedContext) {
		ConventionDAO conventionDao = new ConventionDAO(activatedContext);
		EventAlarm nextEventAlarm = this.getNextAlarm(activatedContext, conventionDao);
		try
		{
			// If no convention has a next alarm, nothing is scheduled or cancelled.
			if (nextEventAlarm != null) {
				// Set the alarm.
				AlarmManager aManager = (AlarmManager) activatedContext.getSystemService(Context.ALARM_SERVICE);
				// If the time of next event allready happens, so cancle it.
				if(nextEventAlarm.getTime() > System.currentTimeMillis())
				{
					Intent commoveIntent = new Intent(activatedContext, AlarmReceiver.class);
					// Set the alarm alarm information into bundle of intent.
					Bundle extras = new Bundle();
					extras = EventAlarmFactory.getEventAlarmIntoBundle(nextEventAlarm, extras);
					commoveIntent.putExtras(extras);
					// The fixed request code and FLAG_CANCEL_CURRENT replace any earlier pending
					// alarm, so only one is ever scheduled.
					PendingIntent SRIntent = PendingIntent.getBroadcast(activatedContext.getApplicationContext(),234324243, commoveIntent,PendingIntent.FLAG_CANCEL_CURRENT);
					aManager.set(AlarmManager.RTC_WAKEUP, nextEventAlarm.getTime(), SRIntent);
				}
				else
				{
					// Cancle old alarm.
					Intent commoveIntent = new Intent(activatedContext, AlarmReceiver.class);
					// Set the alarm alarm information into bundle of intent.
					Bundle extras = new Bundle();
					extras = EventAlarmFactory.getEventAlarmIntoBundle(nextEventAlarm, extras);
					commoveIntent.putExtras(extras);
					// The cancel works because this intent matches the scheduled one by request
					// code and target; extras do not count in that match.
					PendingIntent SRIntent = PendingIntent.getBroadcast(activatedContext.getApplicationContext(),234324243, commoveIntent,PendingIntent.FLAG_CANCEL_CURRENT);
					aManager.cancel(SRIntent);
				}
			
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
			// Failures are logged and rethrown unchecked, so callers such as click listeners will
			// crash rather than silently keep a stale alarm.
			throw new RuntimeException(e);
		}
	}
	
	/*
	 * return the next event alarm time of all convetions.
	 */
	private EventAlarm getNextAlarm(Context activatedContext, ConventionDAO conventionDao)
	{
		ConventionEventDAO dao = new ConventionEventDAO(activatedContext);
		List<Convention> cons = conventionDao.getAllConventions();
		EventAlarm currentAlarm = null;
		EventAlarm nextAlarm = null;
		for (Convention con : cons) {
			nextAlarm = dao.getNextEventAlarmTime(con);

			// A convention without an upcoming alarm gives time -1; it is kept only while no
			// real alarm has been found, so that the old system alarm is then cancelled.
			if (currentAlarm == null || currentAlarm.getTime() < 0) {
				currentAlarm = nextAlarm;
			} else if (nextAlarm != null && nextAlarm.getTime() >= 0) {
				if (nextAlarm.getTime() < currentAlarm.getTime()) {
					currentAlarm = nextAlarm;
				}
			}
		}
		return currentAlarm;
	}
}
