/*
 * Reads and writes convention events, and checks for guests, in the SQLite tables opened through
 * ConTimerDatabaseHelper. Most methods open a database handle, run one query or one write, and
 * close both the cursor and the handle in a finally block before returning. The three methods that
 * return a Cursor store their handle in currentDatabase and leave it open, so callers must close
 * the cursor first and then call closeDatabase. The two methods that change an event's alarm state
 * broadcast EVENT_ALARM_TYPE_CHANGED_INTENT, restricted to receivers holding the permission named
 * by RECEIVE_EVENT_DATA_CHANGED_NOTIFICATIONS.
 */
package com.evlavik.contimer.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.conventionevent.data.ConventionEventFactory;
import com.evlavik.contimer.conventionevent.data.EventAlarm;
import com.evlavik.contimer.conventionevent.data.EventTypeFilter;
import com.evlavik.contimer.conventionevent.data.ExtendedConventionEvent;
import com.evlavik.contimer.conventionevent.data.SelectableEventType;
import com.evlavik.contimer.conventionguest.data.ConventionGuestFactory;
import com.evlavik.contimer.database.ConTimerDatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ConventionEventDAO {
    private static final String TAG = ConventionEventDAO.class.getSimpleName();
    /**
     * Values stored in the ALARM_TYPE column; OFF must stay equal to the literal 'OFF' written
     * directly into the SQL of the filter and alarm queries below.
     */
    public static String OFF_ALARM_STATUS = "OFF";
    public static String MARKED_ALARM_STATUS = "MARKED";
    public static String VIBRATION_ALARM_STATUS = "VIBRATION";
    public static String STANDARD_ALARM_STATUS = "STANDARD";

    /**
     * Passed as the receiver permission to sendBroadcast, so only receivers holding this
     * permission get the alarm-change intents.
     */
    public static final String RECEIVE_EVENT_DATA_CHANGED_NOTIFICATIONS = "com.evlavik.contimer.RECEIVE_EVENT_DATA_CHANGED_NOTIFICATIONS";
    public static final String EVENT_ALARM_TYPE_CHANGED_INTENT = "EVENT_ALARM_TYPE_CHANGED";
    public static final String NEW_EVENT_ALARM_TYPE = "new_event_alarm_type";
    public static final String CONVENTION_ID = "ConventionId";
    public static final String EVENT_ID = "EventId";


    private ConTimerDatabaseHelper conventionDatabaseHelper;
    /**
     * Holds the handle behind the most recently returned Cursor; each cursor-returning call
     * overwrites it, so closeDatabase only reaches the latest one.
     */
    private SQLiteDatabase currentDatabase;
    private Context context;

    /**
     * Each DAO creates its own helper; handles are obtained from it per call rather than kept
     * open, except for the cursor-returning queries.
     */
    public ConventionEventDAO(final Context context) {
        this.context = context;
        this.conventionDatabaseHelper = new ConTimerDatabaseHelper(context);
    }
    
    /**
     * True when at least one highlighted event exists for the convention; the finally block still
     * closes the cursor and the handle after the return value is computed.
     */
    public boolean hasHighlights(Convention convention) {
        final SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, null, ConventionEventFactory.IS_HIGH_LIGHT_COLUMN
                    + " = 1 AND " + ConventionEventFactory.CONVENTION_ID_COLUMN + " = ?",
                    new String[]{Long.toString(convention.getId())}, null, null, null);

            return null != cursor && cursor.moveToFirst();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Builds a WHERE clause from the selected types, the day, the convention, an optional text
     * search and the alarm filter, then returns a Cursor over all columns; the handle stays open
     * for closeDatabase.
     */
    public Cursor getTimeTableData(Convention convention, List<SelectableEventType> selectedEventTypes, SimpleDateFormat dateFormater, long currentDate, CharSequence searchFilter, EventTypeFilter selectedEventTypeFilter, String sortParam) {
        StringBuilder query = new StringBuilder();
        List<String> queryArgs = new ArrayList<>();
        // Example: with types A and B selected, the clause starts "(EVENT_TYPE = ? OR EVENT_TYPE =
        // ?" and the arguments are [A, B]; the parenthesis is closed when the date condition is
        // appended.
        for (SelectableEventType type : selectedEventTypes) {
            if (type.isSelected()) {
                if (query.length() == 0) {
                    query.append("(EVENT_TYPE = ?");
                } else {
                    query.append(" OR EVENT_TYPE = ?");
                }
                queryArgs.add(String.valueOf(type.getName()));
            }
        }
        if (query.length() == 0) {
            // No event type selected: only match events without a type
            query.append("(EVENT_TYPE IS NULL");
        }
        // SQLite's date() yields "YYYY-MM-DD", so dateFormater must produce exactly that pattern,
        // or no row matches.
        query.append(") AND date(START_TIME) = '").append(dateFormater.format(currentDate)).append('\'');
        query.append(" AND CONVENTION_ID = ").append(convention.getId());

        // The search arguments are added after the type arguments because the placeholders appear
        // in that order in the clause.
        if (searchFilter.length() > 0) {
            // search the names and the descriptions
            query.append(" AND (LOWER(SHORT_TITLE) LIKE LOWER(?)");
            query.append(" OR LOWER(DESCRIPTION) LIKE LOWER(?))");
            // The same pattern is bound twice, once for each LIKE placeholder; a filter of "con"
            // becomes "%con%" and matches the text anywhere, case-insensitively.
            queryArgs.add("%" + searchFilter + "%");
            queryArgs.add("%" + searchFilter + "%");
        }

        // in case we have to filter by notifications references only the notification entries
        if (selectedEventTypeFilter == EventTypeFilter.SELECTED) {
            // Rows whose ALARM_TYPE is NULL are also excluded, since a comparison with NULL is
            // never true in SQL.
            query.append(" AND ALARM_TYPE <> 'OFF'");
        }

        this.currentDatabase = this.conventionDatabaseHelper.getReadableDatabase();
        // sortParam is passed as the ORDER BY clause; null leaves the order unspecified.
        return this.currentDatabase.query(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, null, query.toString(), queryArgs.toArray(new String[0]), null, null, sortParam);
    }

    /**
     * Uses the same WHERE clause as getTimeTableData but returns an explicit column list, which
     * includes the two sort-order columns that sortParam can refer to.
     */
    public Cursor getFilteredEventsAtDay(Convention convention, List<SelectableEventType> selectedEventTypes, SimpleDateFormat dateFormater, long currentDate, CharSequence searchFilter, EventTypeFilter selectedEventTypeFilter, String sortParam) {
        StringBuilder query = new StringBuilder();
        List<String> queryArgs = new ArrayList<>();
        for (SelectableEventType type : selectedEventTypes) {
            if (type.isSelected()) {
                if (query.length() == 0) {
                    query.append("(EVENT_TYPE = ?");
                } else {
                    query.append(" OR EVENT_TYPE = ?");
                }
                queryArgs.add(String.valueOf(type.getName()));
            }
        }
        if (query.length() == 0) {
            // No event type selected: only match events without a type
            query.append("(EVENT_TYPE IS NULL");
        }
        query.append(") AND date(START_TIME) = '").append(dateFormater.format(currentDate)).append('\'');
        query.append(" AND CONVENTION_ID = ").append(convention.getId());

        if (searchFilter.length() > 0) {
            // search the names and the descriptions
            query.append(" AND (LOWER(SHORT_TITLE) LIKE LOWER(?)");
            query.append(" OR LOWER(DESCRIPTION) LIKE LOWER(?))");
            queryArgs.add("%" + searchFilter + "%");
            queryArgs.add("%" + searchFilter + "%");
        }

        // in case we have to filter by notifications references only the notification entries
        if (selectedEventTypeFilter == EventTypeFilter.SELECTED) {
            query.append(" AND ALARM_TYPE <> 'OFF'");
        }

        // This handle is not closed here, because the returned cursor needs it open. It is kept
        // so that callers can close it with closeDatabase after the cursor.
        this.currentDatabase = this.conventionDatabaseHelper.getReadableDatabase();
        // sortParam is appended directly after ORDER BY, so here it must be a non-empty ordering
        // expression for the statement to parse.
        return this.currentDatabase.rawQuery("SELECT " +
            ConventionEventFactory.ID_COLUMN + ", " +
            ConventionEventFactory.TITLE_COLUMN + "," +
            ConventionEventFactory.DESCRIPTION_COLUMN + ", " +
            ConventionEventFactory.ALARM_TIME_COLUMN + ", " +
            ConventionEventFactory.ALARM_TYPE_COLUMN + "," +
            ConventionEventFactory.FLOOR_COLUMN + ", " +
            ConventionEventFactory.ROOM_COLUMN + ", " +
            "EVENT_ROOM_SORT_ORDER, " +
            ConventionEventFactory.TYPE_COLUMN + "," +
            "EVENT_TYPE_SORT_ORDER, " +
            ConventionEventFactory.START_TIME_COLUMN + ", " +
            ConventionEventFactory.END_TIME_COLUMN + ", " +
            ConventionEventFactory.IS_HIGH_LIGHT_COLUMN + ", " +
            ConventionEventFactory.CONVENTION_ID_COLUMN + ", " +
            "NOTIFICATION" +
            " FROM " + ConTimerDatabaseHelper.EVENTS_TABLE_NAME +
            " WHERE " + query +
            " ORDER BY " + sortParam, queryArgs.toArray(new String[0]));
    }

    /**
     * Finds the earliest event of the convention with notifications on and an alarm other than OFF
     * that starts more than five minutes from now, and derives the alarm time and type from it.
     */
    public EventAlarm getNextEventAlarmTime(Convention convention) {
        // The same pattern formats the bound comparison time and parses START_TIME, so stored
        // start times must use this layout for the parse to succeed.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // only consider events starting more than 5 minutes from now
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 5);
        final Date current = new Date(c.getTimeInMillis());

        // When no event qualifies, or parsing fails, the result carries only the convention id.
        EventAlarm result = new EventAlarm();
        result.setConventionId(convention.getId());

        Cursor cursor = null;
        final SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();

        try {

            // NOTIFICATION is set to 0 by stopNotificationsForEventById and to 1 by
            // setAlarmOfEventTo, which takes events out of this query or puts them back; ordering
            // by START_TIME makes the first row the earliest.
            cursor = db.query(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, null, ConventionEventFactory.CONVENTION_ID_COLUMN
                            + " = ? AND NOTIFICATION <> 0 AND " + ConventionEventFactory.ALARM_TYPE_COLUMN
                            + " <> 'OFF' AND strftime('%s', " + ConventionEventFactory.START_TIME_COLUMN + ") > strftime('%s',?)",
                    new String[]{Long.toString(convention.getId()), sdf.format(current)}, null, null,
                    ConventionEventFactory.START_TIME_COLUMN);

            if (null != cursor && cursor.moveToFirst()) {
                try {
                    final Date startDate = sdf.parse(cursor.getString(cursor
                            .getColumnIndex(ConventionEventFactory.START_TIME_COLUMN)));
                    // The alarm fires up to 30 minutes before the start but never before current:
                    // a start at 12:00 with current at 11:10 gives 11:30, while current at 11:45
                    // gives a difference of 15 minutes and an alarm at 11:45.
                    result.setTime(startDate.getTime() -
                            Math.min(30*60*1000, startDate.getTime() - current.getTime()));
                    result.setEventId(cursor.getLong(cursor.getColumnIndex(ConventionEventFactory.ID_COLUMN)));
                    // set the type of alarm
                    EventAlarm.EventAlarmType type = EventAlarm.EventAlarmType.NO_ALARM;
                    String typeString = cursor.getString(cursor.getColumnIndex(ConventionEventFactory.ALARM_TYPE_COLUMN));
                    if (typeString.equals(MARKED_ALARM_STATUS)) {
                        type = EventAlarm.EventAlarmType.NOTIFICATION;
                    } else if(typeString.equals(VIBRATION_ALARM_STATUS)) {
                        type = EventAlarm.EventAlarmType.VIBRATION;
                    } else if(typeString.equals(STANDARD_ALARM_STATUS)) {
                        type = EventAlarm.EventAlarmType.ALARM;
                    }
                    result.setType(type);
                } catch (final ParseException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
            db.close();
        }

        return result;
    }

    /**
     * Returns null when no row has both the given id and the convention's id.
     */
    public ConventionEvent getConventionEventById(Convention convention, long eventId) {
        ConventionEvent result = null;
        Cursor c = null;
        final SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();

        try {

            c = db.query(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, null, "_ID = ? AND "
                            + ConventionEventFactory.CONVENTION_ID_COLUMN + " = ?",
                    new String[]{Long.toString(eventId), Long.toString(convention.getId())}, null, null, null);

            // If the cursor has one entry we can read the current one
            if (null != c && c.moveToFirst()) {
                result = ConventionEventFactory.createFromCursor(c);
            }

        } finally {
            if (null != c) {
                c.close();
            }
            db.close();
        }
        return result;
    }

    /**
     * Only NOTIFICATION is cleared and ALARM_TYPE is kept, so the event drops out of
     * getNextEventAlarmTime but still passes the ALARM_TYPE <> 'OFF' filter of the timetable
     * queries.
     */
    public void stopNotificationsForEventById(Convention convention, long eventId) {
        // Setting the notification to false will stop the notifications
        // for the current event
        final ContentValues newValues = new ContentValues(1);
        newValues.put("NOTIFICATION", 0);
        final SQLiteDatabase db = conventionDatabaseHelper.getWritableDatabase();

        try {

            // The number of updated rows is not checked, so the broadcast is sent even when no row
            // matched.
            db.update(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, newValues, "_ID = ? AND " + ConventionEventFactory.CONVENTION_ID_COLUMN + " = ?", new String[]{Long.toString(eventId), Long.toString(convention.getId())});

            // Send the broadcast to communicate to the app that we stopped receiving the
            // notifications for the event
            final Intent intent = new Intent(ConventionEventDAO.EVENT_ALARM_TYPE_CHANGED_INTENT);
            intent.putExtra(ConventionEventDAO.CONVENTION_ID, convention.getId());
            intent.putExtra(ConventionEventDAO.EVENT_ID, eventId);
            context.sendBroadcast(intent, ConventionEventDAO.RECEIVE_EVENT_DATA_CHANGED_NOTIFICATIONS);

        } finally {
            db.close();
        }
    }

    /**
     * Setting NOTIFICATION back to 1 lets an event previously stopped by
     * stopNotificationsForEventById be picked up again by getNextEventAlarmTime, unless
     * currentType is OFF.
     */
    public void setAlarmOfEventTo(Convention convention, long id, String currentType) {
        final ContentValues newValues = new ContentValues(2);
        newValues.put(ConventionEventFactory.ALARM_TYPE_COLUMN, currentType);
        newValues.put("NOTIFICATION", 1);

        final SQLiteDatabase db = conventionDatabaseHelper.getWritableDatabase();

        try {
            db.update(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, newValues, "_ID = ? AND " + ConventionEventFactory.CONVENTION_ID_COLUMN + " = ?", new String[]{Long.toString(id), Long.toString(convention.getId())});

            // Send the broadcast to communicate to the app that the alarm type
            // of the event changed
            final Intent intent = new Intent(ConventionEventDAO.EVENT_ALARM_TYPE_CHANGED_INTENT);
            intent.putExtra(CONVENTION_ID, convention.getId());
            intent.putExtra(EVENT_ID, id);
            intent.putExtra(ConventionEventDAO.NEW_EVENT_ALARM_TYPE, currentType);
            context.sendBroadcast(intent, ConventionEventDAO.RECEIVE_EVENT_DATA_CHANGED_NOTIFICATIONS);

        } finally {
            db.close();
        }
    }

    /**
     * Returns the convention's highlighted events ordered by start time; the caller closes the
     * cursor and then calls closeDatabase.
     */
    public Cursor getConventionHighlights(Convention convention) {
        // kept, like the other cursor queries, for closeDatabase
        this.currentDatabase = this.conventionDatabaseHelper.getReadableDatabase();

        return this.currentDatabase.query(
                ConTimerDatabaseHelper.EVENTS_TABLE_NAME,
                null,
                ConventionEventFactory.IS_HIGH_LIGHT_COLUMN + " = 1 AND " + ConventionEventFactory.CONVENTION_ID_COLUMN + " = ?",
                new String[]{Long.toString(convention.getId())},
                null,
                null,
                ConventionEventFactory.START_TIME_COLUMN);
    }

    /**
     * True when the convention has at least one event row, regardless of type or date.
     */
    public boolean hasConventionEvents(Convention convention) {

        final SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, null, ConventionEventFactory.CONVENTION_ID_COLUMN
                    + " = ?", new String[]{Long.toString(convention.getId())}, null, null, null);

            return null != cursor && cursor.moveToFirst();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * All inserts share one transaction and are committed together; SQLiteDatabase.insert reports
     * a failed row by returning -1 instead of throwing, so such a row is skipped and the others
     * are still committed.
     */
    public void addExtendedConventionEvents(final List<ExtendedConventionEvent> events) {
        final SQLiteDatabase db = conventionDatabaseHelper.getWritableDatabase();

        try {
            db.beginTransaction();

            for (final ExtendedConventionEvent ev : events) {

                final ContentValues val = ConventionEventFactory.getContentValues(ev);

                db.insert(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, null, val);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public void addExtendedConventionEvent(ExtendedConventionEvent ev) {
        final SQLiteDatabase db = conventionDatabaseHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            final ContentValues val = ConventionEventFactory.getContentValues(ev);
            db.insert(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, null, val);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Matches on the event id alone, unlike the alarm updates, which also require the convention
     * id.
     */
    public void updateConventionEvent(ExtendedConventionEvent event) {
        final SQLiteDatabase db = conventionDatabaseHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            final ContentValues val = ConventionEventFactory.getContentValues(event);
            db.update(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, val, ConventionEventFactory.ID_COLUMN + " = ?", new String[]{Long.toString(event.getId())});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Queries the guests table rather than the events table, using the guest factory's
     * convention-id column.
     */
    public boolean hasGuests(Convention convention) {
        final SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();

        Cursor cursor = null;
        try {

            cursor = db.query(ConTimerDatabaseHelper.GUESTS_TABLE_NAME, null, ConventionGuestFactory.GUEST_CONVENTION_ID_COLUMN + " = ?",
                    new String[]{Long.toString(convention.getId())}, null, null, null);

            return null != cursor && cursor.moveToFirst();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * The isOpen check makes repeated calls, or a call after no cursor query, harmless.
     */
    public void closeDatabase() {
        if(this.currentDatabase != null && this.currentDatabase.isOpen()) {
            this.currentDatabase.close();
        }
    }

    public List<String> getEventTypesOfConvention(Convention convention) {
        List<String> result = new ArrayList<>();
        Cursor c = null;

        final SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();

        try {
            // Grouping by the type column yields one row per distinct type; events without a type
            // form one group, whose value is added to the list as null.
            c = db.query(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, new String[]{ConventionEventFactory.TYPE_COLUMN}, ConventionEventFactory.CONVENTION_ID_COLUMN + " = ?", new String[]{Long.toString(convention.getId())}, ConventionEventFactory.TYPE_COLUMN, null, null);
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        } finally {
            if (null != c) {
                c.close();
            }
            db.close();
        }

        return result;
    }

    /**
     * Returns up to i events that start after the current time, across all conventions, ordered by
     * start time, each paired with its convention.
     */
    public List<ExtendedConventionEvent> getNextEvents(int i) {
        List<ExtendedConventionEvent> result = new ArrayList<>();
        Cursor c = null;

        final SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();
        HashMap<Long, Convention> conventions = new HashMap<>();

        try {
            // Start times are compared as strings; in this fixed-width pattern, string order
            // equals chronological order.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            c = db.query(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, null, ConventionEventFactory.START_TIME_COLUMN + " > ?", new String[]{sdf.format(new Date())}, null, null, ConventionEventFactory.START_TIME_COLUMN, Integer.toString(i));
            ConventionDAO dao = new ConventionDAO(context);
            while (c.moveToNext()) {
                // handle conventions cache
                long conID = c.getLong(c.getColumnIndex(ConventionEventFactory.CONVENTION_ID_COLUMN));
                // Caches conventions by id so that each one is loaded only once, through the same
                // open handle, however many of its events are returned.
                if(!conventions.containsKey(conID)) {
                    conventions.put(conID, dao.getConventionById(db, conID));
                }

                result.add(new ExtendedConventionEvent(ConventionEventFactory.createFromCursor(c), conventions.get(conID)));
            }
        } finally {
            if (null != c) {
                c.close();
            }
            db.close();
        }

        return result;
    }

    /**
     * Removes the events of the convention whose ids are not among the received ones.
     */
    public void deleteNotContained(Convention convention, List<Long> receivedIds) {
        // An empty receivedIds deletes every event of the convention; the deletes run inside the
        // transaction while the id cursor is still being read.
        final SQLiteDatabase db = conventionDatabaseHelper.getWritableDatabase();
        Cursor c = null;

        try {
            db.beginTransaction();
            c = db.query(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, new String[]{ConventionEventFactory.ID_COLUMN}, ConventionEventFactory.CONVENTION_ID_COLUMN + " = ?",
                    new String[]{Long.toString(convention.getId())}, null, null, null);
            while (c.moveToNext()) {
                // contains takes the boxed long, which equals a Long in the list with the same
                // value; each check scans the whole list.
                if (!receivedIds.contains(c.getLong(0))) {
                    db.delete(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, ConventionEventFactory.ID_COLUMN + " = ?", new String[]{Long.toString(c.getLong(0))});
                }
            }

            db.setTransactionSuccessful();
        } finally {
            if (null != c) {
                c.close();
            }
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Chooses insert or update by looking the id up within the event's own convention; the lookup
     * and the write each open and close their own database session.
     */
    public void insertOrUpdate(ExtendedConventionEvent event) {

        if(getConventionEventById(event.getConvention(), event.getId()) == null) {
            addExtendedConventionEvent(event);
        }
        else {
            updateConventionEvent(event);
        }
    }
}
