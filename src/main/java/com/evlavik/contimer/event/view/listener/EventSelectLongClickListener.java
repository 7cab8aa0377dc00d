/*
 * Handles a long press on an event's status icon by switching its alarm off, whatever the current
 * type. It saves the change through ConventionEventDAO, redraws the icon and reschedules the next
 * system alarm with EventScheduler.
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

public class EventSelectLongClickListener implements View.OnLongClickListener {

	private final long id;

	private String currentType;

	private final Context context;

	private Convention convention;
	
	private boolean lightTheme;

	public EventSelectLongClickListener(Context context,
			Convention convention, long id, String currentType, boolean lightTheme) {
		this.id = id;
		this.currentType = currentType;
		this.context = context;
		this.convention = convention;
		this.lightTheme = lightTheme;
	}

	public boolean onLongClick(View view) {
		// The view must be an ImageView, because the icon is swapped on it directly;
		// TimeTableEventView attaches this listener to its status ImageView.
		ImageView iv = (ImageView) view;
		//Set event to off.
		this.currentType = ConventionEvent.OFF_ALARM_STATUS;
		
		// SQL-Update of the new alarm type.
		ConventionEventDAO conventionEventDao = new ConventionEventDAO(context);
		// The update comes before the rescheduling, so EventScheduler no longer counts this
		// event's alarm.
		conventionEventDao.setAlarmOfEventTo(this.convention, this.id, this.currentType);
		
		// Set the status icon depending on the current status in list.
		iv.setImageResource(ConventionEventFactory.getResourceToAlarmType(this.currentType, lightTheme));
		
		// Reset the event scheduler
		EventScheduler eventScheduler = new EventScheduler();
		eventScheduler.setUpNextEvent(context);
		// Returning true consumes the long press, so no ordinary click follows from the same
		// touch.
		return true;
	}
}
