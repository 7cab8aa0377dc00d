/*
 * Home screen for the current convention, with five buttons that each open a screen or react when
 * the data behind it is missing. onResume re-reads the convention from the application, loads the
 * background and logo from file paths, and rebuilds every button. Because this runs on each
 * resume, the buttons reflect data loaded while another screen was on top. Missing data greys out
 * a SwitchImageView through grayFilterImageView, which installs a toast listener; the timetable
 * and guests buttons then replace that listener with one opening DataPackageActivity.
 */
package com.evlavik.contimer.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.contimer.ConventionNewsActivity;
import com.evlavik.contimer.R;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.evlavik.contimer.datapackage.activity.DataPackageActivity;
import com.evlavik.contimer.view.SwitchImageView;

public class MainConventionActivity extends ConTimerActivity {

	private static final String TAG = MainConventionActivity.class
			.getSimpleName();

	private ImageView conventionLogo;

	private SwitchImageView timetableBtn;
	private SwitchImageView newsBtn;
	private SwitchImageView homepageBtn;
	private SwitchImageView heighlightsBtn;
	private SwitchImageView guestsBtn;
	
	private boolean hasEvents;
	private Convention convention;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_convention_activity);
		getSupportActionBar().hide();

		conventionLogo = (ImageView) findViewById(R.id.convention_logo);
	}

	@Override
	protected void onResume() {
		super.onResume();

		convention = getConTimerApplication().getCurrentConvention();

		// A null or empty path clears the background, so a previous convention's image does not
		// linger.
		if (convention.getBackgroudImagePath() != null
				&& !convention.getBackgroudImagePath().isEmpty()) {
			findViewById(R.id.main_convention_view_layout).setBackgroundDrawable(
					new BitmapDrawable(BitmapFactory
							.decodeFile(convention.getBackgroudImagePath())));
		} else {
			findViewById(R.id.main_convention_view_layout).setBackgroundDrawable(null);
		}

		ConventionEventDAO dao = new ConventionEventDAO(this);
		// Computed once per resume and shared by the timetable and highlights buttons.
		hasEvents = dao.hasConventionEvents(convention);
		
		Bitmap myBitmap = null;
		if (convention.getLogoPath() != null
				&& !convention.getLogoPath().isEmpty()) {
			myBitmap = BitmapFactory.decodeFile(convention.getLogoPath());

		}

		// A null bitmap clears the logo.
		conventionLogo.setImageBitmap(myBitmap);

		initNewsButton();
		initHomepageButton();
		initTimeTableButton();
		initHeighlightsButton();
		initGuestsButton();
	}

	private void initTimeTableButton() {
		
		timetableBtn = (SwitchImageView) findViewById(R.id.convention_time_table_activity);
		timetableBtn.setClickable(true);
		
		if (hasEvents) {
			timetableBtn
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(
									MainConventionActivity.this,
									ConventionTimeTable.class);
							startActivity(i);
						}
					});
			unfilterImageView(timetableBtn);
		} else {
			// Order matters: grayFilterImageView sets a toast listener, and the next call replaces
			// it, so a click opens the data package screen while the button still looks inactive.
			grayFilterImageView(timetableBtn, R.string.data_not_available);
			timetableBtn
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(
							MainConventionActivity.this,
							DataPackageActivity.class);
					startActivity(i);
				}
			});

		}
	}

	private void initHomepageButton() {
		homepageBtn = (SwitchImageView) findViewById(R.id.convention_homepage_activity);
		// With no URL the button is greyed out like the others, so no listener of an earlier
		// convention is left on it.
		if (convention.getUrl() != null) {
			homepageBtn.setClickable(true);
			homepageBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Uri uri = Uri.parse(convention.getUrl().toString());

					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			unfilterImageView(homepageBtn);
		} else {
			grayFilterImageView(homepageBtn, R.string.data_not_available);
		}

	}

	private void initNewsButton() {
		newsBtn = (SwitchImageView) findViewById(R.id.convention_news_activity);
		newsBtn.setClickable(true);

		// News is unavailable when its type is NONE or it has no URL; the button then only shows
		// the toast.
		if (convention.getNewsType() == Convention.NEWS_TYPE.NONE
				|| convention.getNewsUrl() == null) {
			grayFilterImageView(newsBtn, R.string.data_not_available);
		} else {
			newsBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(MainConventionActivity.this,
							ConventionNewsActivity.class);
					startActivity(i);
				}
			});
			unfilterImageView(newsBtn);
		}
	}

	private void initHeighlightsButton() {

		heighlightsBtn = (SwitchImageView) findViewById(R.id.convention_highlights_activity);
		
		ConventionEventDAO dao = new ConventionEventDAO(this);
		// Unlike the other buttons, highlights are hidden rather than greyed when there are no
		// events or no highlights.
		if (!hasEvents || !dao.hasHighlights(convention)) {
			heighlightsBtn.setVisibility(View.GONE);
		} else {
			heighlightsBtn.setVisibility(View.VISIBLE);
			heighlightsBtn.setClickable(true);
			heighlightsBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MainConventionActivity.this,
							ConventionHighlightsActivity.class);
					startActivity(intent);
				}
			});
			unfilterImageView(heighlightsBtn);
		}
	}

	private void initGuestsButton() {
		guestsBtn = (SwitchImageView) findViewById(R.id.convention_guests_activity);
		
		ConventionEventDAO dao = new ConventionEventDAO(this);
		
		// As with the timetable, the grey look is kept, but the toast listener is replaced by one
		// opening DataPackageActivity.
		if (!dao.hasGuests(convention)) {
			grayFilterImageView(guestsBtn, R.string.data_not_available);
			guestsBtn
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(
							MainConventionActivity.this,
							DataPackageActivity.class);
					startActivity(i);
				}
			});
		} else {
			guestsBtn.setClickable(true);
			guestsBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MainConventionActivity.this,
							ConventionGuestsActivity.class);
					startActivity(intent);
				}
			});
			unfilterImageView(guestsBtn);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		this.getSupportMenuInflater().inflate(R.menu.main_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.convention_copyright_menu_item) {
			Toast.makeText(
					this,
					getString(R.string.copyright_text_prefix,
							convention.getCoprightInfo()),
					Toast.LENGTH_LONG).show();

		} else {
			return false;
		}
		return true;
	}

	/**
	 * Marks the view inactive and makes a click show the given string resource; callers may
	 * override the listener afterwards.
	 */
	private void grayFilterImageView(SwitchImageView imageView,
			final int messageResource) {
		
		imageView.setInactive();
		
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Toast.makeText(MainConventionActivity.this,
						getString(messageResource), Toast.LENGTH_LONG).show();

			}
		});
	}

	private void unfilterImageView(SwitchImageView imageView) {
		imageView.setActive();
	}
}
