/*
 * Read-only content provider that supplies the widget with upcoming convention events. query
 * ignores its URI, projection, selection and sort arguments. It selects the events starting after
 * now, ordered by start time and limited to the count saved in ContimerPreferences, attaches each
 * event's convention, and copies the result into an in-memory MatrixCursor. ConTimerWidget reads
 * columns 1 to 5 of that cursor by position, so the column order declared in query is part of its
 * contract.
 */
package com.evlavik.contimer.widget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.conventionevent.data.ConventionEventFactory;
import com.evlavik.contimer.conventionevent.data.ExtendedConventionEvent;
import com.evlavik.contimer.database.ConTimerDatabaseHelper;
import com.evlavik.contimer.preferences.ContimerPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WidgetContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.evlavik.contimer.widget.widgetcontentprovider");
    public static final String MULTIPLE_RECORD_MIME_TYPE = "vnd.android.cursor.dir/vnd.evlavik.contimer.mevent";
    public static final String SINGLE_RECORD_MIME_TYPE = "vnd.android.cursor.item/vnd.evlavik.contimer.event";

    private static final String TAG = WidgetContentProvider.class.getSimpleName();

    /**
     * Created in onCreate and used by every query to open the database.
     */
    ConTimerDatabaseHelper conventionDatabaseHelper;

    public static final String ID = "_id";
    public static final String TITLE = "TITLE";
    public static final String TIME = "TIME";
    public static final String ROOM = "ROOM";
    public static final String LIST_ICON_PATH = "LIST_ICON_PATH";
    public static final String TYPE = "TYPE";

    @Override
    public boolean onCreate() {
        conventionDatabaseHelper = new ConTimerDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ExtendedConventionEvent> conventionEvents = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();
        // Queries may run at the same time on other threads and share the helper's database, so
        // each holds a reference of its own, which the close below releases.
        db.acquireReference();
        HashMap<Long, Convention> convHash = new HashMap<>();

        try {
            // Start times are compared as text, which orders correctly because this pattern writes
            // every field zero-padded from year down to second; the comparison assumes START_TIME
            // holds the same text form.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ContimerPreferences preferences = new ContimerPreferences(getContext());

            // The preference is passed as the SQL limit, so the widget gets no more rows than the
            // number chosen on the configuration screen.
            cursor = db.query(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, null, "START_TIME > ?",
                    new String[]{simpleDateFormat.format(new Date())},
                    null,
                    null,
                    ConventionEventFactory.START_TIME_COLUMN,
                    Integer.toString(preferences.getNumberOfEventsInWidget()));

            ConventionDAO conventionDAO = new ConventionDAO(getContext());
            while (cursor.moveToNext()) {
                long conID = cursor.getLong(cursor.getColumnIndex(ConventionEventFactory.CONVENTION_ID_COLUMN));
                // Each convention is loaded once per query and reused for all its events.
                if (!convHash.containsKey(conID)) {
                    convHash.put(conID, conventionDAO.getConventionById(db, conID));
                }
                conventionEvents.add(new ExtendedConventionEvent(ConventionEventFactory.createFromCursor(cursor), convHash.get(conID)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Conventions are read with this same db inside the loop, so its reference is
            // released only after the loop.
            db.close();
        }

        // Built after the database is closed, from values already read, so the returned cursor
        // does not depend on it.
        MatrixCursor mc = new MatrixCursor(new String[]{ID, TITLE, TIME, ROOM, LIST_ICON_PATH, TYPE}, conventionEvents.size());

        for (ExtendedConventionEvent conventionEvent : conventionEvents) {
            // TIME is the start and end as 24-hour times of day joined by " - ", and
            // LIST_ICON_PATH comes from the event's convention.
            mc.addRow(new Object[]{
                    conventionEvent.getId(),
                    conventionEvent.getTitle(),
                    DateUtils.formatDateTime(getContext(), conventionEvent.getStartDate().getTime().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR) + " - " +
                            DateUtils.formatDateTime(getContext(), conventionEvent.getEndDate().getTime().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR),
                    conventionEvent.getRoom(),
                    conventionEvent.getConvention().getListLogoPath(),
                    conventionEvent.getType()});
        }

        return mc;
    }

    /**
     * A last segment that parses as a long of 0 or more means one record. CONTENT_URI itself has
     * no path segment, gives -1 and so the directory type, and a segment such as -5 also counts as
     * multiple.
     */
    @Override
    public String getType(Uri uri) {
        // Return a string that identifies the MIME type
        // for a Content Provider URI
        if (getId(uri) < 0) {
            return MULTIPLE_RECORD_MIME_TYPE;
        } else {
            return SINGLE_RECORD_MIME_TYPE;
        }
    }

    /**
     * Only reads are served; insert, delete and update all throw UnsupportedOperationException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // unsupported
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // unsupported
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // unsupported
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns -1 when there is no last segment or it is not a number; the parse failure is only
     * logged at debug level.
     */
    private long getId(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null) {
            try {
                return Long.parseLong(lastPathSegment);
            } catch (NumberFormatException e) {
                Log.d(TAG, e.getMessage(), e);
            }
        }

        return -1;
    }
}
