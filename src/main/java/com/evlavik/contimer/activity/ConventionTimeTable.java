/*
 * Shows the chosen day's events of the current convention either as pages of per-room schedules
 * (timetable mode) or as one scrolling list (timeline mode), swapping the inflated layout inside a
 * single frame. showData queries ConventionEventDAO with the base class's day, type, search and
 * event-type filters. In timetable mode it groups the rows by room and finds the earliest start
 * and latest end for the pager adapter; in timeline mode it binds a cursor adapter to the list. A
 * broadcast receiver, registered only between onResume and onPause, re-runs showData when event
 * alarm data changes. lastDate remembers the last shown day, so page and scroll position are kept
 * only when the same day is refreshed.
 */
package com.evlavik.contimer.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.contimer.EventDetailActivity;
import com.evlavik.contimer.R;
import com.evlavik.contimer.adapter.ConvetionEventsAdapter;
import com.evlavik.contimer.adapter.MyPagerAdapter;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.conventionevent.data.ConventionEventFactory;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.evlavik.contimer.view.ObservableListView;
import com.evlavik.contimer.view.ObservableScrollView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConventionTimeTable extends ConventionDayChooseActivity {

	private static final String TAG = ConventionTimeTable.class.getSimpleName();

	private enum ViewMode {
		TIMETABLE, TIMELINE;
	}

	private long lastDate;
	private String currentSorting;
	private ViewMode mode;

	private ObservableListView eventsList;

	private MyPagerAdapter adapter;

	private Map<String, List<ConventionEvent>> roomMap;

	private ViewPager switcher;

	private FrameLayout shedulerLayout;

	private IntentFilter filter;
	private EventDataChangedReceiver receiver;

	private MenuItem switchToTimetable;
	private MenuItem switchToTimeline;

	/**
	 * Static nested class holding an explicit reference to the activity, so each broadcast reloads
	 * that activity's current mode.
	 */
	private static class EventDataChangedReceiver extends
			BroadcastReceiver {

		private static final String TAG = EventDataChangedReceiver.class.getSimpleName();
		private ConventionTimeTable activity;

		public EventDataChangedReceiver(
				ConventionTimeTable activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			activity.showData();

			// Only an extra equal to OFF_ALARM_STATUS cancels a notification; its tag is the
			// convention id as a string and its id is the event id cast to int, with both
			// defaulting to -1 when absent.
			if (intent.getExtras().containsKey(ConventionEventDAO.NEW_EVENT_ALARM_TYPE)
					&& intent.getExtras().getString(ConventionEventDAO.NEW_EVENT_ALARM_TYPE)
							.equals(ConventionEventDAO.OFF_ALARM_STATUS)) {

				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (mNotificationManager != null) {
					mNotificationManager.cancel(Long.toString(intent.getLongExtra(ConventionEventDAO.CONVENTION_ID, -1)), (int)intent.getLongExtra(ConventionEventDAO.EVENT_ID, -1));
				}
			}
		}
	}

	public ConventionTimeTable() {
		// Passed unchanged as the sorting argument of both DAO queries, so rooms follow their sort
		// order and events within a room follow start time.
		currentSorting = ("EVENT_ROOM_SORT_ORDER, START_TIME");
		mode = ViewMode.TIMETABLE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Built here so that onResume can register the same receiver instance that onPause
		// unregisters.
		receiver = new EventDataChangedReceiver(this);
		filter = new IntentFilter(ConventionEventDAO.EVENT_ALARM_TYPE_CHANGED_INTENT);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.event_time_table);
		getSupportActionBar().setHomeButtonEnabled(true);

		shedulerLayout = (FrameLayout) findViewById(R.id.convention_shedule);

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Senders must hold RECEIVE_EVENT_DATA_CHANGED_NOTIFICATIONS; while paused, nothing is
		// refreshed.
		super.registerReceiver(receiver, filter,
				ConventionEventDAO.RECEIVE_EVENT_DATA_CHANGED_NOTIFICATIONS, null);
	}

	@Override
	protected void onPause() {
		super.onPause();

		super.unregisterReceiver(receiver);
	}

	@Override
	public void initViews() {
		super.initViews();
		// The constructor sets timetable mode, so the first screen is always the pager.
		initTimetable();
		showData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		switchToTimetable = menu.add(R.string.timetable_activity_title);
		switchToTimetable.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		switchToTimeline = menu.add(R.string.timeline_activity_title);
		switchToTimeline.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		switchMenuToMode();
		
		return true;
	}

	/**
	 * Only the menu item for the inactive mode is visible; it must run after onCreateOptionsMenu
	 * has created both items.
	 */
	private void switchMenuToMode() {
		if (mode == ViewMode.TIMETABLE) {
			switchToTimetable.setVisible(false);
			switchToTimeline.setVisible(true);
		} else {
			switchToTimeline.setVisible(false);
			switchToTimetable.setVisible(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == switchToTimeline) {
			switchToTimeline();
		} else if(item == switchToTimetable) {
			switchToTimetable();
		} else return super.onOptionsItemSelected(item);
		
		return true;
	}

	private void switchToTimeline() {
		// Clears the pager and drops its adapter; initTimeline calls showData itself, so no reload
		// is needed here.
		this.clearTimetable();
		mode = ViewMode.TIMELINE;
		initTimeline();
		
		switchMenuToMode();

	}
	private void switchToTimetable() {
		this.clearTimeline();
		mode = ViewMode.TIMETABLE;
		initTimetable();
		
		switchMenuToMode();
		
		showData();
	}
	
	private void initTimeline() {
		Log.i(TAG, "initTimeline");
		
		// Inflates the list into shedulerLayout, which the clear methods have emptied.
		getLayoutInflater().inflate(R.layout.event_timeline, shedulerLayout);

		eventsList = (ObservableListView) findViewById(R.id.convention_events);

		try {
			eventsList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// Reads the cursor row at the clicked position and rebuilds the event
							// from it, then hands the event to EventDetailActivity in a bundle.
							ListView eventsList = (ListView) findViewById(R.id.convention_events);

							// Get the cursor, positioned to the corresponding
							// row in the result set
							Cursor eventCursor = (Cursor) eventsList
									.getItemAtPosition(position);

							ConventionEvent event = ConventionEventFactory
									.createFromCursor(eventCursor);

							Intent i = new Intent(
									ConventionTimeTable.this,
									EventDetailActivity.class);
							Bundle bundle = new Bundle();
							ConventionEventFactory.putInBundle(event, bundle);
							i.putExtras(bundle);
							startActivity(i);
						}
					});

			showData();
		} catch (Exception e) {
			Log.e(TAG, TAG, e);
		}
	}

	private void initTimetable() {

		
		getLayoutInflater().inflate(R.layout.timetable_view_pager, shedulerLayout);
		
		switcher = (ViewPager) findViewById(R.id.convention_time_table);

		// A new adapter on every switch, because clearTimetable sets the old one to null; it also
		// serves as the page change listener.
		adapter = new MyPagerAdapter(this);
		switcher.setAdapter(adapter);
		switcher.setOnPageChangeListener(adapter);
	}

	private void clearTimetable() {
		switcher.removeAllViews();
		adapter.clear();
		adapter = null;
		shedulerLayout.removeAllViews();
	}

	private void clearTimeline() {
		shedulerLayout.removeAllViews();
	}

	@Override
	protected void showData() {
		if (mode == ViewMode.TIMETABLE) {
			Cursor cursor;

			ConventionEventDAO dao = new ConventionEventDAO(this);
			cursor = dao.getTimeTableData(getConvention(), getTypes(),
					getDateFormater(), getCurrentDate(), getSearchFilter()
							.getText(), getEventTypeFilter(), currentSorting);

			// The map is reused across calls and emptied, not replaced.
			if (roomMap == null) {
				roomMap = new HashMap<String, List<ConventionEvent>>();
			} else {
				roomMap.clear();
			}
			GregorianCalendar minDate = null;
			GregorianCalendar maxDate = null;
			ArrayList<String> roomList = new ArrayList<String>();
			while (cursor.moveToNext()) {
				ConventionEvent event = ConventionEventFactory
						.createFromCursor(cursor);

				// The bounds are clones, so they stay independent of the event objects. For
				// example, events 10:00–11:00 and 09:30–12:00 give minDate 09:30 and maxDate
				// 12:00. With no rows, both stay null and roomList stays empty.
				if (minDate == null || minDate.after(event.getStartDate())) {
					minDate = (GregorianCalendar) event.getStartDate().clone();
				}
				if (maxDate == null || maxDate.before(event.getEndDate())) {
					maxDate = (GregorianCalendar) event.getEndDate().clone();
				}

				// roomList keeps rooms in first-seen order, which follows the query's sort order,
				// while the HashMap has no order.
				if (!roomList.contains(event.getRoom())) {
					roomList.add(event.getRoom());
				}

				if (!roomMap.containsKey(event.getRoom())) {
					List<ConventionEvent> list = new ArrayList<ConventionEvent>();
					list.add(event);
					roomMap.put(event.getRoom(), list);
				} else {
					roomMap.get(event.getRoom()).add(event);
				}
			}

			cursor.close();
			dao.closeDatabase();

			// The page and scroll offset are read before setRoomMap replaces the data, so they
			// describe what the user was looking at.
			int page = adapter.getCurrentPageIndex();
			ObservableScrollView view = adapter.getCurrentScrollView();
			int index = 0;
			if(view != null) {
				index = view.getScrollY();
			}
			
			adapter.setRoomMap(roomMap, roomList, minDate, maxDate);
			
			// Resets to the first page and re-sets the adapter so that the pager rebuilds its
			// pages from the new map.
			switcher.setCurrentItem(0);
			switcher.setAdapter(adapter);
			
			// The position is restored only when refreshing the day already shown. The page is
			// clamped to the new room count: page 4 with 3 rooms gives min(4, 2) = 2.
			if(lastDate == getCurrentDate()) {
				if(roomMap.size()>0) {
					int maxPage = Math.min(page, roomMap.size()-1);

					switcher.setCurrentItem(maxPage);
					final ObservableScrollView viewTo = adapter.getCurrentScrollView();
					
					if (viewTo!=null) {
						final int scrollToY = index;
						// Posted so the scroll runs after the new page has been laid out.
						viewTo.post(new Runnable() {
						     public void run() {
						    	 viewTo.scrollTo(0, scrollToY); // restore the previous scroll position
						    }
						});					
					}
				}
				
			}
			
		} else {

			// Captures the first visible row and its pixel offset before the adapter is replaced,
			// so setSelectionFromTop can restore them.
			int index = eventsList.getFirstVisiblePosition();
			View v = eventsList.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();

			Cursor cursor;

			ConventionEventDAO dao = new ConventionEventDAO(this);
			cursor = dao.getFilteredEventsAtDay(getConvention(), getTypes(),
					getDateFormater(), getCurrentDate(), getSearchFilter()
							.getText(), getEventTypeFilter(), currentSorting);
			// Ties the cursor's lifecycle to the activity; the timetable branch instead closes its
			// cursor itself.
			startManagingCursor(cursor);

			SimpleCursorAdapter eventAdapter = new ConvetionEventsAdapter(
					this, cursor, getConvention(), true);
			eventsList.setAdapter(eventAdapter);
			
			if(lastDate == getCurrentDate()) {
				eventsList.setSelectionFromTop(index, top);		
			}
		}
		
		// Updated after both branches. Because the field starts at 0, the first load restores
		// nothing unless the current date is 0.
		lastDate = getCurrentDate();
	}
	
}
