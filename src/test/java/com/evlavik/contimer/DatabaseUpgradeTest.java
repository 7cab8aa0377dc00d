/*
 * Checks that ConTimerDatabaseHelper turns older databases into the same three tables a new
 * database gets. makeOldDatabase writes the file the helper opens, "conventions", with the columns
 * and schema version of an older install, then closes it. The helper opened afterwards upgrades
 * from that version. tables and single read the results back for comparison and for checking kept
 * rows.
 */
package com.evlavik.contimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.database.ConTimerDatabaseHelper;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new database, and older ones upgraded through each branch to the same tables. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /**
     * Left without its closing parenthesis, so makeOldDatabase can append the columns later
     * versions added before closing the statement.
     */
    private static final String OLD_CONVENTIONS = "CREATE TABLE conventions (_ID INTEGER PRIMARY KEY, TITLE TEXT, DESCRIPTION TEXT, "
            + "START_TIME TEXT, END_TIME TEXT, CHANGE_TIME TEXT, HOME_PAGE_URL TEXT, LOGO_RESOURCE TEXT, LIST_LOGO_RESOURCE TEXT, COPYRIGHT_INFO TEXT";
    /**
     * Keys events by "_ID"; versions from 19 on get "_id" instead.
     */
    private static final String OLD_EVENTS = "CREATE TABLE events ( _ID INTEGER PRIMARY KEY, SHORT_TITLE TEXT, DESCRIPTION TEXT, ALARM_TIME INTEGER, "
            + "ALARM_TYPE TEXT, EVENT_FLOOR TEXT, EVENT_ROOM TEXT, EVENT_ROOM_SORT_ORDER INTEGER, EVENT_TYPE TEXT,EVENT_TYPE_SORT_ORDER INTEGER, "
            + "START_TIME TEXT, END_TIME TEXT, IS_HIGH_LIGHT INTEGER, CONVENTION_ID INTEGER, NOTIFICATION INTEGER)";

    private static Map<String, TreeSet<String>> tables(SQLiteDatabase db) {
        // TreeMap and TreeSet keep tables and columns sorted, so the comparison ignores the order
        // in which an upgrade added columns.
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        for (String table : new String[] {"conventions", "events", "guests"}) {
            TreeSet<String> columns = new TreeSet<>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndex("name")));
            }
            c.close();
            tables.put(table, columns);
        }
        return tables;
    }

    private static String single(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        // Reads the first column of the first row; every query given here returns at least one
        // row.
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /** Makes the database as an older version left it: its conventions columns, events keyed by "_ID", an old guests table. */
    private static void makeOldDatabase(int version) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(TestData.context().getDatabasePath("conventions"), null);
        // Version 15 adds the background image column and 16 the news columns, so versions 13 and
        // 14 have neither.
        db.execSQL(OLD_CONVENTIONS + (version >= 15 ? ", BACKGROUND_IMAGE_RESOURCE TEXT" : "")
                + (version >= 16 ? ", NEWS_TYPE TEXT, NEWS_URL TEXT" : "") + ")");
        db.execSQL(version >= 19 ? OLD_EVENTS.replace("_ID INTEGER PRIMARY KEY", "_id INTEGER PRIMARY KEY") : OLD_EVENTS);
        db.execSQL("CREATE TABLE guests (_id INTEGER PRIMARY KEY, NAME TEXT)");
        db.execSQL("INSERT INTO conventions (_ID, TITLE, START_TIME, END_TIME, CHANGE_TIME, HOME_PAGE_URL) VALUES "
                + "(1, 'Alt', '2030-05-01 10:00:00', '2030-05-02 18:00:00', '2029-01-01 00:00:00', 'http://127.0.0.1/alt')"
);
        // Version 16 leaves NEWS_TYPE null, and the test expects the upgrade to set it to NONE.
        if (version >= 17) {
            db.execSQL("UPDATE conventions SET NEWS_TYPE = 'NONE'");
        }
        db.execSQL("INSERT INTO events (_ID, SHORT_TITLE, ALARM_TYPE, START_TIME, END_TIME, IS_HIGH_LIGHT, CONVENTION_ID, NOTIFICATION) VALUES "
                + "(5, 'Vortrag', 'MARKED', '2030-05-01 11:00:00', '2030-05-01 12:00:00', 0, 1, 1)");
        // The stored version is what makes the helper upgrade from this version on the next open.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void everyUpgradeBranchGivesTheTablesOfANewDatabase() throws Exception {
        // The helper builds a new database from nothing, which gives the expected tables.
        SQLiteDatabase fresh = new ConTimerDatabaseHelper(TestData.context()).getReadableDatabase();
        Map<String, TreeSet<String>> expected = tables(fresh);
        fresh.close();
        assertTrue(expected.get("events").contains("_id"));

        // One old version per upgrade branch: before and after the background and news columns,
        // the NEWS_TYPE fill, and the "_id" rename.
        for (int version : new int[] {13, 14, 15, 16, 18, 20}) {
            // Each round starts with no file, so the old schema is made from scratch.
            TestData.context().deleteDatabase("conventions");
            makeOldDatabase(version);

            SQLiteDatabase db = new ConTimerDatabaseHelper(TestData.context()).getReadableDatabase();
            assertEquals("version " + version, expected, tables(db));
            if (version >= 14) {
                assertEquals("NONE", single(db, "SELECT NEWS_TYPE FROM conventions"));
                // The upgrade sets CHANGE_TIME to this fixed value, replacing the one inserted in
                // makeOldDatabase.
                assertEquals("2000-01-01 00:00:00", single(db, "SELECT CHANGE_TIME FROM conventions"));
                assertEquals("Vortrag", single(db, "SELECT SHORT_TITLE FROM events WHERE _id = 5"));
            } else {
                // From version 13, the conventions are dropped rather than kept.
                assertEquals("0", single(db, "SELECT count(*) FROM conventions"));
            }
            db.close();

            if (version >= 14) {
                // Also reads through the app's DAOs, so the kept rows must fit what those classes
                // query.
                Convention kept = new ConventionDAO(TestData.context()).getConventionById(1);
                assertEquals("Alt", kept.getTitle());
                assertEquals("Vortrag", TestData.storedEvent(kept, 5).getTitle());
            }
        }
    }
}
