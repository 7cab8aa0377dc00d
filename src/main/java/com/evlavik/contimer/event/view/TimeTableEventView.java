package com.evlavik.contimer.event.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlavik.contimer.EventDetailActivity;
import com.evlavik.contimer.R;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.conventionevent.data.ConventionEventFactory;
import com.evlavik.contimer.event.view.listener.EventSelectClickListener;
import com.evlavik.contimer.event.view.listener.EventSelectLongClickListener;

/**
 * A timetable row whose height grows with the event's duration, with a minimum height so that
 * short events stay readable and tappable.
 */
public class TimeTableEventView extends LinearLayout
{
	/**
	 * Display/Screen scale + initialisation.
	 */
	private final float scale = getResources().getDisplayMetrics().density;
	
	/**
	 * The pixels uses on screen for one minute in full time. 
	 */
	private static final float PIXELS_PER_MINUTE = 1.5f;
	
	/**
	 * The minimal pixels uses on screen. 
	 */
	private static final int PIXELS_MINIMAL_FOR_VIEW = 45;
	
	/**
	 * The official event type.
	 */
	private static final String OFFICIAL_EVENT_TYPE = "OFFICIAL";
	
	private Context context;
	private ConventionEvent event;

	public TimeTableEventView(Context context, final ConventionEvent event, Convention convention, int position, boolean lightTheme)
	{
		super(context);
		this.context = context;
		this.event = event;
		
		// Whole minutes between start and end; integer division drops leftover seconds, so a
		// 90-second event counts as 1 minute.
		long durationMinutes = (((event.getEndDate().getTimeInMillis() - event.getStartDate().getTimeInMillis()) / 1000) / 60);
		
		// Switch the alternated background.
		if (position%2 == 0)
		{
			this.setBackgroundResource(R.drawable.gradient_background);
		}
		else
		{
			this.setBackgroundResource(R.drawable.gradient_background_alternative);
		}

		// Set up the xml view.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View container = inflater.inflate(R.layout.event_time_table_item, this, true);
		
		
		TextView timeViewBegin = (TextView) container.findViewById(R.id.event_time_begin);
		TextView timeViewEnd = (TextView) container.findViewById(R.id.event_time_end);
		timeViewBegin.setText(DateUtils.formatDateTime(context, event.getStartDate().getTimeInMillis(), DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME));
		timeViewEnd.setText(DateUtils.formatDateTime(context, event.getEndDate().getTimeInMillis(), DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME));

		// Change the size of the textfont depending on the minute height size. 
		if(durationMinutes <= 30)
		{
			timeViewBegin.setTextSize(10);
			timeViewEnd.setTextSize(10);
		}
		
		// Get the event type icon an set.
		ImageView typeView = (ImageView) container.findViewById(R.id.event_type);
		if(event.getType() != null)
		{
			typeView.setImageDrawable(ConventionEventFactory.getListIconResourceToType(context, convention, event.getType()));
		}
		else
		{
			typeView.setVisibility(View.GONE);
		}
		
		// Get the name of event text and set name. 
		TextView titleView = (TextView) container.findViewById(R.id.event_title);
		titleView.setText(event.getTitle());
		
		// Get the status control button and set icon if the event is activated for status.
		ImageView statusBtn = (ImageView) container.findViewById(R.id.event_status);
		// Without an alarm type there is nothing to cycle, so the status button is hidden instead
		// of showing a stale icon.
		if(event.getAlarmType() != null)
		{
			// Set the icon and click listener for short click (one action) and long click (off).
			statusBtn.setImageResource(ConventionEventFactory.getResourceToAlarmType(event.getAlarmType(), lightTheme));
			statusBtn.setClickable(true);
			statusBtn.setLongClickable(true);
			// Both listeners get their own copy of the current alarm type and track it separately,
			// so a long click does not update the state the short-click listener cycles from.
			statusBtn.setOnClickListener(new EventSelectClickListener(context, convention, event.getId(), event.getAlarmType(), lightTheme));
			statusBtn.setOnLongClickListener(new EventSelectLongClickListener(context, convention, event.getId(), event.getAlarmType(), lightTheme));
		}
		else
		{
			statusBtn.setVisibility(View.GONE);
		}

		// Set the height of the view depending on the minutes of the event, with a minimal height.
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max((int)(durationMinutes * PIXELS_PER_MINUTE * scale + 0.75f), (int)(PIXELS_MINIMAL_FOR_VIEW * scale + 0.75f))));

		// Only typed events open the detail screen; rows without a type stay inert.
		if(event.getType() != null)
		{
			this.setClickable(true);
			this.setOnClickListener(
					new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							TimeTableEventView.this.OnClick();
						}
					});
		}
	}

	/**
	 * Passes the event to EventDetailActivity through a bundle filled by ConventionEventFactory.
	 */
	private void OnClick()
	{
		Intent i = new Intent(context, EventDetailActivity.class);
		Bundle bundle = new Bundle();
		ConventionEventFactory.putInBundle(this.event, bundle);
		i.putExtras(bundle);
		context.startActivity(i);
	}

	public ConventionEvent getEvent() {
		return event;
	}

}
