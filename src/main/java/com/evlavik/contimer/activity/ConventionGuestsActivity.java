/*
 * Shows the current convention's guests in a ListView built in code and filled from a DAO cursor;
 * tapping a row opens the detail screen for that row's id.
 */
package com.evlavik.contimer.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlavik.contimer.adapter.ConvetionGuestAdapter;
import com.evlavik.contimer.conventionguest.activity.GuestDetailsActivity;
import com.evlavik.contimer.conventionguest.data.dao.ConventionGuestDAO;

/**
 * Lists the guests of the current convention by name; a row opens the guest's details.
 */
public class ConventionGuestsActivity extends ConTimerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListView guestsList = new ListView(this);
		setContentView(guestsList);

		Cursor cursor = new ConventionGuestDAO(this).getConventionGuests(getConTimerApplication().getCurrentConvention());
		// The activity manages this cursor through its lifecycle, so it is not closed here.
		startManagingCursor(cursor);
		guestsList.setAdapter(new ConvetionGuestAdapter(this, cursor));

		guestsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// GuestDetailsActivity reads the guest's id from this extra.
				Intent i = new Intent(ConventionGuestsActivity.this, GuestDetailsActivity.class);
				// The adapter's item id for the tapped row is passed on; the key name must match
				// the one the details screen reads.
				i.putExtra("CONVENTION_ID", id);
				startActivity(i);
			}
		});
	}
}
