/*
 * Defines and migrates the app's SQLite schema of three tables (conventions, events and guests),
 * built on Android's SQLiteOpenHelper. Android calls onCreate for a new database file and
 * onUpgrade when the stored version is below DB_VERSION. Both paths run the same shared SQL
 * constants, so a fresh install and an upgraded install end with the same columns and indexes.
 * Multi-statement scripts go through splitAndExecute, because execSQL runs a single statement per
 * call.
 */
package com.evlavik.contimer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConTimerDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Pattern for date-time text in the TEXT columns such as START_TIME and CHANGE_TIME; it
     * matches the form of the timestamp that onUpgrade writes.
     */
    public static final String DATABASE_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String CONVENTIONS_TABLE_NAME = "conventions";
    public static final String EVENTS_TABLE_NAME = "events";
    public static final String GUESTS_TABLE_NAME = "guests";
    /**
     * Raising this value makes Android call onUpgrade with the old stored version on the next
     * open, so each change must be reflected in the onUpgrade branches below.
     */
    private static final int DB_VERSION = 21;
    private static final String TAG = ConTimerDatabaseHelper.class.getSimpleName();
    private static final String DBNAME = "conventions";
    private static final String DROP_CONVENTIONS_COMMAND = "DROP TABLE IF EXISTS " + CONVENTIONS_TABLE_NAME + ";";
    private static final String DROP_EVENTS_COMMAND = "DROP TABLE IF EXISTS " + EVENTS_TABLE_NAME + ";";
    private static final String DROP_GUESTS_COMMAND = "DROP TABLE IF EXISTS " + GUESTS_TABLE_NAME + ";";
    private static final String SQL_CREATE_CONVENTIONS = "CREATE TABLE " + CONVENTIONS_TABLE_NAME + " (_ID INTEGER PRIMARY KEY, TITLE TEXT, DESCRIPTION TEXT, START_TIME TEXT, END_TIME TEXT, CHANGE_TIME TEXT, HOME_PAGE_URL TEXT, LOGO_RESOURCE TEXT, LIST_LOGO_RESOURCE TEXT, COPYRIGHT_INFO TEXT);";
    private static final String SQL_CREATE_CONVENTION_EVENTS = "CREATE TABLE " + EVENTS_TABLE_NAME + " ( _ID INTEGER PRIMARY KEY, SHORT_TITLE TEXT, DESCRIPTION TEXT, ALARM_TIME INTEGER, ALARM_TYPE TEXT, EVENT_FLOOR TEXT, EVENT_ROOM TEXT, EVENT_ROOM_SORT_ORDER INTEGER, EVENT_TYPE TEXT,EVENT_TYPE_SORT_ORDER INTEGER, START_TIME TEXT, END_TIME TEXT, IS_HIGH_LIGHT INTEGER, CONVENTION_ID INTEGER, NOTIFICATION INTEGER);";
    private static final String SQL_CREATE_GUESTS = "CREATE TABLE "
            + GUESTS_TABLE_NAME
            + " (_id INTEGER PRIMARY KEY, GUEST_NAME TEXT, GUEST_DESCRIPTION TEXT, GUEST_PHOTO TEXT, CONVENTION_ID INTEGER);";
    private static final String GUEST_NAME_COLUMN = "GUEST_NAME";
    private static final String GUEST_DESCRIPTION_COLUMN = "GUEST_DESCRIPTION";
    private static final String GUEST_PHOTO_COLUMN = "GUEST_PHOTO";
    private static final String GUEST_CONVENTION_ID_COLUMN = "CONVENTION_ID";
    private static final String SQL_CREATE_EVENT_TYPE_INDEX = "CREATE  INDEX \"main\".\"idx_event_type\" ON \"" + EVENTS_TABLE_NAME +
            "\" (\"EVENT_TYPE\" ASC)";
    private static final String SQL_CREATE_EVENT_START_TIME_INDEX = "CREATE  INDEX \"main\".\"idx_event_start_time\" ON \"" + EVENTS_TABLE_NAME +
            "\" (\"START_TIME\" ASC)";
    private static final String SQL_CREATE_EVENT_CONVENTION_ID_INDEX = "CREATE  INDEX \"main\".\"idx_event_convention_id\" ON \"" + EVENTS_TABLE_NAME +
            "\" (\"CONVENTION_ID\" ASC)";
    private static final String SQL_CREATE_GUEST_CONVENTION_ID_INDEX = "CREATE  INDEX \"main\".\"idx_guest_convention_id\" ON \"" + GUESTS_TABLE_NAME +
            "\" (\"CONVENTION_ID\" ASC)";
    private static final String SQL_CONVENTION_ADD_NEWS_URL_COLUMN = "ALTER TABLE " + CONVENTIONS_TABLE_NAME + " ADD COLUMN NEWS_URL TEXT";
    private static final String SQL_CONVENTION_ADD_BACKGROUND_IMAGE_COLUMN = "ALTER TABLE " + CONVENTIONS_TABLE_NAME + " ADD COLUMN BACKGROUND_IMAGE_RESOURCE TEXT;";
    private static final String SQL_CONVENTION_ADD_NEWS_TYPE_COLUMN = "ALTER TABLE " + CONVENTIONS_TABLE_NAME + " ADD COLUMN NEWS_TYPE TEXT;";
    private static final String SQL_CONVENTION_SET_NEWS_TYPE_COLUMNS = "UPDATE " + CONVENTIONS_TABLE_NAME + " SET NEWS_TYPE = \"NONE\"";
    // Rebuilds the events table so that its primary key column is named "_id"
    private static final String SQL_CONVENTION_EVEN_ID_RENAME = "ALTER TABLE " + EVENTS_TABLE_NAME + " RENAME TO " + EVENTS_TABLE_NAME + "_old;" +
            SQL_CREATE_CONVENTION_EVENTS.replace("_ID INTEGER PRIMARY KEY", "_id INTEGER PRIMARY KEY") +
            " INSERT INTO " + EVENTS_TABLE_NAME + "(_id, SHORT_TITLE,DESCRIPTION, ALARM_TIME, ALARM_TYPE," +
            "EVENT_FLOOR, EVENT_ROOM, EVENT_ROOM_SORT_ORDER, EVENT_TYPE," +
            "EVENT_TYPE_SORT_ORDER, START_TIME, END_TIME, IS_HIGH_LIGHT, CONVENTION_ID, NOTIFICATION) " +
            "SELECT _ID, SHORT_TITLE,DESCRIPTION, ALARM_TIME, ALARM_TYPE TEXT," +
            "EVENT_FLOOR, EVENT_ROOM, EVENT_ROOM_SORT_ORDER, EVENT_TYPE," +
            "EVENT_TYPE_SORT_ORDER, START_TIME, END_TIME, IS_HIGH_LIGHT, CONVENTION_ID, NOTIFICATION" +
            " FROM " + EVENTS_TABLE_NAME + "_old;DROP TABLE " + EVENTS_TABLE_NAME + "_old";
    /**
     * Sets every convention's CHANGE_TIME to the same early fixed timestamp, so any stored change
     * time compares as older than newer data.
     */
    private static final String SQL_RESET_CHANGE_DATE_OF_ALL_CONVENTIONS = " UPDATE " + CONVENTIONS_TABLE_NAME + " SET CHANGE_TIME = \"2000-01-01 00:00:00\"";
    private final Context context;

    public ConTimerDatabaseHelper(Context context) {
        super(context, DBNAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are built in their first form, then altered by the same steps an upgrade would
        // apply, so both paths produce the same final schema.
        db.execSQL(SQL_CREATE_CONVENTIONS);
        db.execSQL(SQL_CREATE_CONVENTION_EVENTS);
        db.execSQL(SQL_CREATE_GUESTS);
        db.execSQL(SQL_CREATE_EVENT_TYPE_INDEX);
        db.execSQL(SQL_CREATE_EVENT_START_TIME_INDEX);
        db.execSQL(SQL_CREATE_EVENT_CONVENTION_ID_INDEX);
        db.execSQL(SQL_CREATE_GUEST_CONVENTION_ID_INDEX);
        db.execSQL(SQL_CONVENTION_ADD_BACKGROUND_IMAGE_COLUMN);
        db.execSQL(SQL_CONVENTION_ADD_NEWS_TYPE_COLUMN);
        db.execSQL(SQL_CONVENTION_ADD_NEWS_URL_COLUMN);
        db.execSQL(SQL_CONVENTION_SET_NEWS_TYPE_COLUMNS);
        // This must run after the index statements above; the rebuilt events table carries no
        // indexes on those columns.
        splitAndExecute(db, SQL_CONVENTION_EVEN_ID_RENAME);
    }

    @Override
    public void onUpgrade(
            SQLiteDatabase db,
            int oldVersion,
            int newVersion) {


        // Only one branch of this else-if chain runs, and each branch takes its starting version
        // straight to the current schema. For example, oldVersion 16 matches "< 17": NEWS_TYPE is
        // set, the events table is rebuilt, and the guests table is recreated.
        if (oldVersion < 14) {
            //drop all tables and reinitialize
            db.execSQL(DROP_GUESTS_COMMAND);
            db.execSQL(DROP_EVENTS_COMMAND);
            db.execSQL(DROP_CONVENTIONS_COMMAND);

            onCreate(db);


        } else if (oldVersion < 15) {
            db.execSQL(SQL_CONVENTION_ADD_BACKGROUND_IMAGE_COLUMN);
            db.execSQL(SQL_CONVENTION_ADD_NEWS_TYPE_COLUMN);
            db.execSQL(SQL_CONVENTION_ADD_NEWS_URL_COLUMN);
            db.execSQL(SQL_CONVENTION_SET_NEWS_TYPE_COLUMNS);
            splitAndExecute(db, SQL_CONVENTION_EVEN_ID_RENAME);
            // From version 14 upward, every branch drops and recreates the guests table, so
            // existing guest rows are deleted and not migrated.
            db.execSQL(DROP_GUESTS_COMMAND);
            db.execSQL(SQL_CREATE_GUESTS);

        } else if (oldVersion < 16) {

            // Compared with the branch above, the background image column is skipped here, because
            // a version-15 schema already has it.
            db.execSQL(SQL_CONVENTION_ADD_NEWS_TYPE_COLUMN);
            db.execSQL(SQL_CONVENTION_ADD_NEWS_URL_COLUMN);
            db.execSQL(SQL_CONVENTION_SET_NEWS_TYPE_COLUMNS);
            splitAndExecute(db, SQL_CONVENTION_EVEN_ID_RENAME);
            db.execSQL(DROP_GUESTS_COMMAND);
            db.execSQL(SQL_CREATE_GUESTS);
        } else if (oldVersion < 17) {

            db.execSQL(SQL_CONVENTION_SET_NEWS_TYPE_COLUMNS);
            splitAndExecute(db, SQL_CONVENTION_EVEN_ID_RENAME);
            db.execSQL(DROP_GUESTS_COMMAND);
            db.execSQL(SQL_CREATE_GUESTS);
        } else if (oldVersion < 19) {

            splitAndExecute(db, SQL_CONVENTION_EVEN_ID_RENAME);
            db.execSQL(DROP_GUESTS_COMMAND);
            db.execSQL(SQL_CREATE_GUESTS);
        } else if (oldVersion < 21) {

            // Versions 19 and 20 keep conventions and events as they are and only rebuild the
            // guests table.
            db.execSQL(DROP_GUESTS_COMMAND);
            db.execSQL(SQL_CREATE_GUESTS);
        }
        // Runs after every branch, including the full rebuild, where it updates the freshly
        // created and still empty conventions table.
        db.execSQL(SQL_RESET_CHANGE_DATE_OF_ALL_CONVENTIONS);

    }

    /**
     * Splits on every semicolon, so the input must not contain a semicolon inside a string literal
     * or quoted name. Java's split discards trailing empty pieces, so a final semicolon does not
     * produce an empty execSQL call.
     */
    private void splitAndExecute(SQLiteDatabase db, String sql) {
        for (String sqlSplit : sql.split(";")) {
            db.execSQL(sqlSplit);
        }
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {

        // Opening here can trigger onCreate or onUpgrade, because the base class checks the stored
        // version on first open.
        SQLiteDatabase db = super.getReadableDatabase();


        return db;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The base class also runs any pending onCreate or onUpgrade on this call; the
        // synchronized modifier stops two threads from entering either getter on this helper at
        // the same time.
        SQLiteDatabase db = super.getWritableDatabase();


        return db;
    }

}
