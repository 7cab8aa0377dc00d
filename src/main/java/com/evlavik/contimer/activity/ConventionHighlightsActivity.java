/*
 * Shows the current convention's highlight events in the event_timeline layout. The click listener
 * is set once in onCreate, while the cursor and adapter are rebuilt in onResume. A tapped row is
 * turned into an event from the cursor, packed into a bundle and handed to the detail screen.
 */
package com.evlavik.contimer.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlavik.contimer.EventDetailActivity;
import com.evlavik.contimer.R;
import com.evlavik.contimer.adapter.ConvetionEventsAdapter;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.conventionevent.data.ConventionEventFactory;
import com.evlavik.contimer.database.dao.ConventionEventDAO;

/**
 * Lists the highlight events of the current convention; a row opens the event's details.
 */
public class ConventionHighlightsActivity extends ConTimerActivity {

	private Convention convention;
	private ListView highlightsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_timeline);

		convention = getConTimerApplication().getCurrentConvention();

		highlightsList = (ListView) findViewById(R.id.convention_events);
		highlightsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast requires the adapter's items to be cursors positioned on the tapped
				// row, which the factory then reads.
				ConventionEvent event = ConventionEventFactory.createFromCursor((Cursor) parent.getItemAtPosition(position));

				Intent i = new Intent(ConventionHighlightsActivity.this, EventDetailActivity.class);
				Bundle bundle = new Bundle();
				ConventionEventFactory.putInBundle(event, bundle);
				i.putExtras(bundle);
				startActivity(i);
			}
		});
	}

	/**
	 * Reloads the list on every return, so alarm changes made in the details show here.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Cursor cursor = new ConventionEventDAO(this).getConventionHighlights(convention);
		// The cursor is managed by the activity, so it follows the activity's stop and destroy.
		startManagingCursor(cursor);
		highlightsList.setAdapter(new ConvetionEventsAdapter(this, cursor, false, convention, true));
	}
}
