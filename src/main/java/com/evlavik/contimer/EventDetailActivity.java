/*
 * Shows one convention event built from the intent extras: title, alarm status button, date, time
 * range, place, type icon and an HTML description. With a network connection, DescriptionParser
 * preloads the description's images and calls OnPreloadReady on this activity, which runs
 * fillDescription. Without one, fillDescription runs at once and a toast reports the missing
 * connection. The description field is assigned before either path starts, because fillDescription
 * writes into it. The convention is read from the application's current-convention value rather
 * than from the extras.
 */
package com.evlavik.contimer;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlavik.contimer.activity.ConTimerActivity;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.conventionevent.data.ConventionEventFactory;
import com.evlavik.contimer.conventionevent.utils.DescriptionParser;
import com.evlavik.contimer.event.view.listener.EventSelectClickListener;
import com.evlavik.contimer.event.view.listener.EventSelectLongClickListener;
import com.evlavik.contimer.events.PreloadListener;
import com.evlavik.contimer.services.ResourceOrFileImageGetter;

public class EventDetailActivity extends ConTimerActivity implements
		PreloadListener {
	private static final String LINE_BREAK = "\n";

	private static final String TIME_SEPARATOR = " - ";

	private Convention convention;
	private TextView description;
	private ConventionEvent event;
	private ImageView statusButton;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
		setContentView(R.layout.event_details);
		getSupportActionBar().hide();

		convention = this.getConTimerApplication().getCurrentConvention();

		Bundle extras = this.getIntent().getExtras();

		event = ConventionEventFactory.getFromBundle(extras);

		TextView title = (TextView) findViewById(R.id.event_details_title);

		//Init Status Button
		statusButton = (ImageView) findViewById(R.id.event_status);
		
		// With no alarm type, the status button is hidden and gets no listeners. Otherwise its
		// icon comes from the alarm type, and both click listeners receive the convention, the
		// event id and the alarm type.
		if (event.getAlarmType() != null) {
			statusButton.setImageResource(ConventionEventFactory.getResourceToAlarmType(event.getAlarmType(), false));
			statusButton.setClickable(true);
			statusButton.setLongClickable(true);
			statusButton.setOnClickListener(new EventSelectClickListener(this, this.convention, this.event.getId(), this.event.getAlarmType(), false));
			statusButton.setOnLongClickListener(new EventSelectLongClickListener(this, this.convention, this.event.getId(), this.event.getAlarmType(), false));
		} else {
			statusButton.setVisibility(View.GONE);
		}

		title.setText(event.getTitle());

		//Init Date
		TextView date = (TextView) findViewById(R.id.event_details_date);
		// A span under a day shows a single date; a longer event shows the start and end dates on
		// two lines.
		if ((event.getEndDate().getTimeInMillis() - event.getStartDate().getTimeInMillis()) < DateUtils.DAY_IN_MILLIS)
			date.setText(DateUtils.formatDateTime(this, event.getStartDate().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));	
		else {
			// This branch runs only when the event lasts a full day or longer. An event from 10:00
			// to 09:00 the next day lasts 23 hours, so it still takes the single-date branch even
			// though it crosses midnight.
			date.setText(DateUtils.formatDateTime(this, event.getStartDate().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) + LINE_BREAK + 
					DateUtils.formatDateTime(this, event.getEndDate().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
		}

		//Init Time
		TextView time = (TextView) findViewById(R.id.event_details_time);
		// Only the clock times are shown here, for example "10:00 - 11:30", whatever the number of
		// days between them.
		time.setText(DateUtils.formatDateTime(this, event.getStartDate().getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME) + TIME_SEPARATOR + 
				DateUtils.formatDateTime(this, event.getEndDate().getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));

		//Init Place
		TextView place = (TextView) findViewById(R.id.event_details_place);    
		// Floor "2" and room "B" give "2/B". A null or empty floor gives just "B", with no slash.
		place.setText((((event.getFloor() != null) && (event.getFloor().length() > 0))? event.getFloor() + "/" : "") + event.getRoom());

		//Init description
		ImageView imageView;

		description = (TextView) findViewById(R.id.event_details_description);

		imageView = (ImageView) findViewById(R.id.event_type);
		imageView.setImageDrawable(ConventionEventFactory.getResourceToType(this, this.getConTimerApplication().getCurrentConvention(), event.getType()));

		// Only this branch defers fillDescription. The loading view stays visible until the
		// preload calls back through OnPreloadReady.
		if (this.getConTimerApplication().isNetworkAvailable())
		{
			DescriptionParser parser = new DescriptionParser();
			parser.preloadImages(this, event, this);
		}
		else
		{
			fillDescription();
			Toast.makeText(this, R.string.internet_connection_not_available, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Shows the event description as HTML with clickable links and hides the loading indicator.
	 */
	public void fillDescription() {
		// The image getter supplies drawables for img tags while fromHtml parses. The null tag
		// handler means tags that Html does not know are dropped.
		ResourceOrFileImageGetter imageGetter = new ResourceOrFileImageGetter(this);
		description.setLinksClickable(true);
		Spanned html = Html.fromHtml(event.getDescription(), imageGetter, null);
		description.setText(html, TextView.BufferType.SPANNABLE);
		// Linkify runs after setText so that plain web addresses in the text also become links.
		// It removes the links of the HTML anchors, so these are set again and made clickable.
		Linkify.addLinks(description, Linkify.WEB_URLS);
		// Span positions are read from the html Spanned. They still fit the TextView's text,
		// because that text was set from the same Spanned.
		URLSpan[] links = html.getSpans(0, html.length(), URLSpan.class);
		for (URLSpan link : links) {
			((Spannable) description.getText()).setSpan(link, html.getSpanStart(link), html.getSpanEnd(link), 0);
		}
		if (links.length > 0) {
			description.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Hiding the loading view and showing the description completes the swap that begins in
		// the layout.
		View currentView = this.findViewById(R.id.event_details_loading);
		currentView.setVisibility(View.GONE);

		description.setVisibility(View.VISIBLE);		
	}

	/**
	 * Returns the description TextView, which is null until onCreate has assigned it.
	 */
	public View getDescriptionView ()
	{
		return description;
	}

	@Override
	public void OnPreloadReady()
	{
		fillDescription();
	}
}
