/*
 * Handles a tap on an event's status icon by moving its alarm type one step through a fixed cycle.
 * It saves the new type with ConventionEventDAO, redraws the icon to match and then asks
 * EventScheduler to recompute the system alarm. The listener keeps the type it last set, so
 * repeated taps go on cycling from there.
 */
package com.evlavik.contimer.event.view.listener;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.conventionevent.data.ConventionEventFactory;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.evlavik.contimer.eventscheduler.EventScheduler;

public class EventSelectClickListener implements View.OnClickListener {

	private final long id;

	/**
	 * Must not be null, because onClick calls equals on it; TimeTableEventView only attaches this
	 * listener when the alarm type is not null.
	 */
	private String currentType;

	private final Context context;

	private Convention convention;
	
	boolean lightTheme;

	public EventSelectClickListener(Context context, Convention convention,
			long id, String currentType, boolean lightTheme) {
		this.id = id;
		this.currentType = currentType;
		this.context = context;
		this.convention = convention;
		this.lightTheme = lightTheme;
	}

	public void onClick(View view) {
		// The cycle runs OFF, MARKED, VIBRATION, STANDARD and back to OFF; any other value stays
		// as it is but is still saved and redrawn.
		ImageView iv = (ImageView) view;
		// Change the type to the next.
		if (this.currentType.equals(ConventionEvent.OFF_ALARM_STATUS)) {
			this.currentType = ConventionEvent.MARKED_ALARM_STATUS;
		} else if (this.currentType.equals(ConventionEvent.MARKED_ALARM_STATUS)) {
			this.currentType = ConventionEvent.VIBRATION_ALARM_STATUS;
		} else if (this.currentType.equals(ConventionEvent.VIBRATION_ALARM_STATUS)) {
			this.currentType = ConventionEvent.STANDARD_ALARM_STATUS;
		} else if (this.currentType.equals(ConventionEvent.STANDARD_ALARM_STATUS)) {
			this.currentType = ConventionEvent.OFF_ALARM_STATUS;
		}
		
		// SQL-Update of the new alarm type.
		ConventionEventDAO conventionEventDao = new ConventionEventDAO(context);
		conventionEventDao.setAlarmOfEventTo(this.convention, this.id, this.currentType);
		
		// Set the status icon depending on the current status in list.
		iv.setImageResource(ConventionEventFactory.getResourceToAlarmType(this.currentType, lightTheme));
		
		// Reset the event scheduler
		EventScheduler eventScheduler = new EventScheduler();
		// Runs after the database update, so the scheduler reads the new alarm type when it picks
		// the earliest alarm across all conventions.
		eventScheduler.setUpNextEvent(context);
	}
}
