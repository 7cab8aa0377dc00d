/*
 * Holds the day-browsing state shared by the day screens. onCreate loads the current convention,
 * wraps each of its event types as selected, and picks today if it lies within the convention's
 * days, else the first day. A subclass must call initViews after its layout is set, because that
 * method looks up the search field and writes the day into the action bar subtitle. The menu moves
 * the day, shows or hides the search field, opens a multi-choice dialog of types and switches the
 * only-selected filter. Each change that affects the list calls the subclass's showData, which
 * reads the state back through the getters.
 */
package com.evlavik.contimer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.contimer.R;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionevent.data.EventType;
import com.evlavik.contimer.conventionevent.data.EventTypeFilter;
import com.evlavik.contimer.conventionevent.data.SelectableEventType;
import com.evlavik.contimer.services.EventTypeService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Base of the screens that show the events of one day of the current convention: it keeps the day
 * shown, the search text, the selectable event types and the event type filter, and calls
 * showData after every change.
 */
public abstract class ConventionDayChooseActivity extends ConTimerActivity {

	private Convention convention;
	/**
	 * One entry per event type of the convention, all selected at the start; the type dialog flips
	 * the flags in place, so subclasses reading getTypes see the current choice.
	 */
	private List<SelectableEventType> types;
	/** Matches what SQLite's date() returns for a stored START_TIME. */
	private final SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	/**
	 * Local midnight of the day shown, in milliseconds; onCreate and moveDay keep it between
	 * firstDay and lastDay.
	 */
	private long currentDate;
	private EditText searchFilter;
	/**
	 * Stays ALL until the only-selected menu item is checked.
	 */
	private EventTypeFilter eventTypeFilter = EventTypeFilter.ALL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		convention = getConTimerApplication().getCurrentConvention();

		types = new ArrayList<SelectableEventType>();
		for (EventType type : new EventTypeService().getAllTypesForConvention(this, convention)) {
			types.add(new SelectableEventType(type, true));
		}

		// Today when today is a day of the convention, else its first day.
		long today = startOfDay(System.currentTimeMillis());
		// Both bounds are midnights, so the last day counts even though the convention ends later
		// that day. For example, a begin on day 3 at 10:00 and an end on day 5 at 18:00 give
		// bounds of day 3 00:00 and day 5 00:00, and a today of day 4 00:00 is kept.
		currentDate = (today >= firstDay() && today <= lastDay()) ? today : firstDay();
	}

	/**
	 * Finds the views of this base class in the screen's layout.
	 */
	public void initViews() {
		// Needs a subclass layout that contains search_filter; without it findViewById returns
		// null and the next line fails.
		searchFilter = (EditText) findViewById(R.id.search_filter);
		searchFilter.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter is handled, so the matching key-up does not run the
				// search a second time; the field is hidden and showData applies its text.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					searchFilter.setVisibility(View.GONE);
					showData();
					return true;
				}
				// Other keys fall through to the EditText, so typing still works.
				return false;
			}
		});
		showCurrentDay();
	}

	protected abstract void showData();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.day_choose_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.previous_day_menu_item) {
			moveDay(-1);
		} else if (item.getItemId() == R.id.next_day_menu_item) {
			moveDay(1);
		} else if (item.getItemId() == R.id.day_search_menu_item) {
			// Only shows or hides the field; its text takes effect when Enter is pressed.
			searchFilter.setVisibility(searchFilter.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		} else if (item.getItemId() == R.id.event_types_menu_item) {
			chooseEventTypes();
		} else if (item.getItemId() == R.id.only_selected_menu_item) {
			// The checked state is flipped here, and the filter follows the new state.
			item.setChecked(!item.isChecked());
			eventTypeFilter = item.isChecked() ? EventTypeFilter.SELECTED : EventTypeFilter.ALL;
			showData();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Moves the day shown by the given number of days, as long as it stays within the convention.
	 */
	private void moveDay(int days) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(currentDate);
		// Calendar carries over month ends, so day 31 plus one gives day 1 of the next month,
		// still at midnight.
		day.add(Calendar.DAY_OF_MONTH, days);
		// A move outside the convention is ignored, and the day, subtitle and list stay as they
		// were.
		if (day.getTimeInMillis() >= firstDay() && day.getTimeInMillis() <= lastDay()) {
			currentDate = day.getTimeInMillis();
			showCurrentDay();
			showData();
		}
	}

	private void chooseEventTypes() {
		String[] names = new String[types.size()];
		boolean[] selected = new boolean[types.size()];
		for (int i = 0; i < types.size(); i++) {
			names[i] = types.get(i).getName();
			selected[i] = types.get(i).isSelected();
		}
		new AlertDialog.Builder(this).setTitle(R.string.event_types_label)
				.setMultiChoiceItems(names, selected, new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// The choice is stored and the list redrawn on each tick, not when the
						// dialog closes.
						types.get(which).setSelected(isChecked);
						showData();
					}
				}).show();
	}

	private void showCurrentDay() {
		getSupportActionBar().setSubtitle(DateUtils.formatDateTime(this, currentDate,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
	}

	private long firstDay() {
		// Bounds are the starts of the begin and end days, which the day comparisons rely on.
		return startOfDay(convention.getBegin().getTime());
	}

	private long lastDay() {
		return startOfDay(convention.getEnd().getTime());
	}

	/**
	 * Clears the time of day in the default time zone; for example, 14:35:12.345 becomes
	 * 00:00:00.000 of the same day.
	 */
	private static long startOfDay(long time) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	public Convention getConvention() {
		return convention;
	}

	public List<SelectableEventType> getTypes() {
		return types;
	}

	public SimpleDateFormat getDateFormater() {
		return dateFormater;
	}

	public long getCurrentDate() {
		return currentDate;
	}

	public EditText getSearchFilter() {
		return searchFilter;
	}

	public EventTypeFilter getEventTypeFilter() {
		return eventTypeFilter;
	}
}
