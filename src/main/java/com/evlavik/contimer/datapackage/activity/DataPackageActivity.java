/*
 * Shows the details of the current convention's data package and lets the user fetch its events
 * and guests. Each resume starts an asynchronous lookup through DataPackageService, which calls
 * back into showDataPackage with the result. For an active package with price "0,00€", a tap on
 * the request view starts the event and guest requests. Each request reports back through
 * confirmDataFinished, and once both have done so the activity returns to StartActivity. The
 * counter of pending confirmations is the only state shared between those callbacks.
 */
package com.evlavik.contimer.datapackage.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.evlavik.contimer.R;
import com.evlavik.contimer.StartActivity;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionevent.service.ConventionEventRequestService;
import com.evlavik.contimer.conventionguest.service.ConventionGuestRequestService;
import com.evlavik.contimer.datapackage.data.ConventionDataPackage;
import com.evlavik.contimer.datapackage.service.DataPackageService;

/**
 * Activity for showing details of the data package
 * 
 */
public class DataPackageActivity extends RemoteReceiverActivity implements
		DataPackageView {

	/**
	 * Shown at the start of every lookup and hidden only when a non-null package arrives, so it
	 * stays visible if the lookup fails.
	 */
	private TextView statusText;

	private TextView titleText;
	private TextView descriptionText;

	private LinearLayout requestView;
	private ImageView pressView;
	private TextView getDataButtonText;

	private ImageView isActiveImage;
	private ImageView hasEventsImage;
	private ImageView hasGuestsImage;

	private TextView eventsCountText;
	private TextView guestsCountText;

	/**
	 * Read once in onCreate from the application and used both for the package lookup and for the
	 * later event and guest requests.
	 */
	private Convention convention;

	// one for the events request and one for the guests request
	private int finishedRemoteRequests = 2;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.data_package_main_view);

		getSupportActionBar().setHomeButtonEnabled(true);

		statusText = (TextView) findViewById(R.id.status_text);
		titleText = (TextView) findViewById(R.id.data_package_title);
		descriptionText = (TextView) findViewById(R.id.data_package_description);
		isActiveImage = (ImageView) findViewById(R.id.data_package_is_active);
		hasEventsImage = (ImageView) findViewById(R.id.data_package_has_events);
		hasGuestsImage = (ImageView) findViewById(R.id.data_package_has_guests);
		eventsCountText = (TextView) findViewById(R.id.data_package_events_count);
		guestsCountText = (TextView) findViewById(R.id.data_package_guests_count);
		requestView = (LinearLayout) findViewById(R.id.get_data_package_request_view);
		getDataButtonText = (TextView) findViewById(R.id.get_data_package_button);

		convention = getConTimerApplication().getCurrentConvention();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Made visible again on each resume because an earlier successful result will have hidden
		// it.
		statusText.setVisibility(View.VISIBLE);

		// A new service and request on every resume, so the package is fetched again each time the
		// activity returns; the result arrives later through showDataPackage.
		DataPackageService service = new DataPackageService(
				getApplicationContext());
		service.getDataPackageForConvention(convention, this);
	}

	@Override
	public void showDataPackage(final ConventionDataPackage data) {
		// A null package means the lookup failed or the response could not be parsed; every view
		// keeps its previous content.
		if (data == null) {
			return;
		}

		statusText.setVisibility(View.GONE);
		titleText.setText(data.getTitle());
		descriptionText.setText(data.getDescription());

		// The availability images are only ever set, never reset, so a flag that is false leaves
		// the image from the layout (or from an earlier result).
		if (data.isActive()) {
			isActiveImage.setImageResource(R.drawable.ic_available);
		}

		if (data.isEvents()) {
			hasEventsImage.setImageResource(R.drawable.ic_available);
		}

		eventsCountText.setText(getResources().getString(
				R.string.has_events_lbl,
				Integer.toString(data.getEventsCount())));

		// Unlike the events icon, the guests icon needs both the flag and a positive count: guests
		// true with count 0 leaves the icon unchanged.
		if (data.isGuests() && data.getGuestsCount() > 0) {
			hasGuestsImage.setImageResource(R.drawable.ic_available);
		}

		guestsCountText.setText(getResources().getString(
				R.string.has_quests_lbl,
				Integer.toString(data.getGuestsCount())));

		if (data.isActive()) {
			// Green marks a package that can be requested; the else branch uses red and installs
			// no click listener.
			requestView.setBackgroundColor(Color
					.argb(255, 80, 232, 80));
			// the press icon of an earlier resume is replaced, not added to
			requestView.removeView(pressView);
			pressView = new ImageView(this);
			pressView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			pressView.setImageResource(R.drawable.ic_press);
			requestView.addView(pressView, 0);
			getDataButtonText.setText(R.string.get_data_package);
			// The listener captures this particular package, so a later resume with a new result
			// replaces it along with the package it checks.
			requestView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// only free data packages are requested directly
					if (data.getPrice().equals("0,00€")) {
						// one pair of requests, which the two confirmations count down
						requestView.setOnClickListener(null);
						ConventionEventRequestService service = new ConventionEventRequestService();
						service.getConventionEvents(DataPackageActivity.this,
								convention);
						ConventionGuestRequestService guestservice = new ConventionGuestRequestService();
						guestservice.getConventionGuests(DataPackageActivity.this,
								convention);
					}

				}
			});
		} else {
			requestView.setBackgroundColor(Color
					.argb(255, 232, 80, 80));
			getDataButtonText.setText(R.string.data_package_not_available);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled; returning false for anything else leaves the item to the
		// default menu handling.
		boolean value = false;
		if (item.getItemId() == android.R.id.home) {
			startActivity(new Intent(this, StartActivity.class));
			value = true;
		}

		return value;
	}

	@Override
	public synchronized void confirmDataFinished() {
		finishedRemoteRequests--;
		
		// Starting at 2, the first confirmation leaves 1 and the second reaches 0 and navigates;
		// CLEAR_TOP removes any activities above an existing StartActivity in the task.
		if (finishedRemoteRequests == 0) {
			Intent intent2 = new Intent(this, StartActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
		}
	}

}
