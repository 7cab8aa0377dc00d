/*
 * Tests the screens and background checks that fetch convention data over HTTP. Tests fill the
 * shared routes map with request paths and the JSON bodies to answer, then call start() before the
 * activity under test is built, so its first requests find the server. The JSON helpers build
 * convention and event bodies from TestData.at arguments and a change time, formatted by stamp.
 * Background work is awaited in one of two ways: by polling a visible condition with
 * TestData.idleUntil, or, where nothing observable changes, by sleeping and then draining the main
 * looper. The server is stopped after each test.
 */
package com.evlavik.contimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evlavik.contimer.application.ConTimerApplication;
import com.evlavik.contimer.convention.activity.SearchNewConventions;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.conventionguest.data.dao.ConventionGuestDAO;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.evlavik.contimer.datapackage.activity.DataPackageActivity;
import com.evlavik.contimer.preferences.ContimerPreferences;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens and services that talk to the data center, each against a small server on 127.0.0.1 inside the test. */
@RunWith(RobolectricTestRunner.class)
public class DataCenterTest {

    /**
     * Maps each request path to the response body for the test server and is handed to
     * TestData.serve. Some tests add or remove entries after the server has started and expect the
     * change to take effect.
     */
    private final Map<String, String> routes = new HashMap<>();
    private HttpServer server;

    @After
    public void stopServer() {
        // Guards the case where a test failed before start() assigned the server.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The offset is quoted literal text, so every stamp claims +02:00 whatever the JVM's zone is.
     * Only the clock fields come from the calendar: a calendar at 10:00 local gives
     * ...T10:00:00+02:00.
     */
    private static String stamp(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+02:00'").format(c.getTime());
    }

    /**
     * The begin is TestData.at(beginDays, 0, 0) and the end is two days later at 23:00. For
     * example, beginDays 5 gives at(5, 0, 0) to at(7, 23, 0), the same span stored for convention
     * 1 in searchWithResults. All three image fields carry TestData.PNG, which the save test
     * expects to find as files.
     */
    private static String conventionJson(long id, String title, int beginDays, Calendar changed) {
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"description\":\"D\",\"url\":\"http://127.0.0.1/" + id + "\","
                + "\"beginDate\":\"" + stamp(TestData.at(beginDays, 0, 0)) + "\",\"endDate\":\"" + stamp(TestData.at(beginDays + 2, 23, 0))
                + "\",\"changeDate\":\"" + stamp(changed) + "\",\"newsType\":\"NONE\",\"logo\":\"" + TestData.PNG + "\",\"listLogo\":\"" + TestData.PNG
                + "\",\"backgroundImage\":\"" + TestData.PNG + "\"}";
    }

    private static String eventJson(long id, String title, String room, Calendar start) {
        // Cloned because Calendar.add changes the instance it is called on. Without the copy, the
        // caller's start would also move an hour, and both stamps would be equal.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"description\":\"x\",\"floor\":\"EG\",\"room\":\"" + room
                + "\",\"type\":\"TALK\",\"highlight\":false,\"startDate\":\"" + stamp(start) + "\",\"endDate\":\"" + stamp(end) + "\"}";
    }

    private void start() throws Exception {
        server = TestData.serve(routes);
    }

    private SearchNewConventions searchWithResults() throws Exception {
        // The empty filter offers conventions 1 and 2. Convention 1 is then stored locally with
        // the same id, so only convention 2 should be listed.
        routes.put("/Convention/Future/Filter/", "{\"convention\":[" + conventionJson(1, "Alte Con", 5, TestData.at(-1, 0, 0)) + ","
                + conventionJson(2, "Neue Con", 9, TestData.at(-1, 0, 0)) + "]}");
        start();
        // Stored before the activity is built, so its first load already knows convention 1.
        TestData.storeConvention(1, "Alte Con", TestData.at(5, 0, 0), TestData.at(7, 0, 0));
        final SearchNewConventions activity = Robolectric.buildActivity(SearchNewConventions.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.new_conventions_list);
        // Polls until the list has an adapter, which the test uses as the sign that the first
        // search answered.
        TestData.idleUntil(() -> list.getAdapter() != null);
        return activity;
    }

    /** The future conventions of the data center, without the ones already stored. */
    @Test
    public void searchListsFutureConventionsNotYetStored() throws Exception {
        SearchNewConventions activity = searchWithResults();
        ListView list = (ListView) activity.findViewById(R.id.new_conventions_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Neue Con", ((Convention) list.getAdapter().getItem(0)).getTitle());
        // The status text is hidden once results are shown.
        assertEquals(View.GONE, activity.findViewById(R.id.status_text).getVisibility());
    }

    /** The search text goes to the data center, which answers one result as an object. */
    @Test
    public void searchTextAsksTheDataCenterAndReadsASingleResult() throws Exception {
        SearchNewConventions activity = searchWithResults();
        // The field gets " Neue Con " with outer spaces, so this path expects the trimmed text
        // with its inner space encoded as %20. The convention value here is a single object rather
        // than the array used in searchWithResults.
        routes.put("/Convention/Future/Filter/Neue%20Con", "{\"convention\":" + conventionJson(2, "Neue Con", 9, TestData.at(-1, 0, 0)) + "}");
        EditText field = (EditText) activity.findViewById(R.id.search_filter_text);
        field.setText(" Neue Con ");
        // With the empty-filter route removed, a request without the text finds nothing, so a list
        // shown after Enter must come from the text query.
        routes.remove("/Convention/Future/Filter/");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        final ListView list = (ListView) activity.findViewById(R.id.new_conventions_list);
        TestData.idleUntil(() -> list.getAdapter().getCount() == 1 && ((Convention) list.getAdapter().getItem(0)).getId() == 2);
        // After Enter, the search field is hidden.
        assertEquals(View.GONE, field.getVisibility());
    }

    /** Saving a found convention stores it with its images, then the start screen opens. */
    @Test
    public void saveFoundConventionStoresItWithItsImages() throws Exception {
        SearchNewConventions activity = searchWithResults();
        ListView list = (ListView) activity.findViewById(R.id.new_conventions_list);
        // Opens the context menu of row 0, which is convention 2, and picks item 0; the assertions
        // below show that item saves the convention.
        ContextMenuBuilder menu = TestData.contextMenu(activity, list, 0);
        activity.onContextItemSelected(menu.findItem(0));

        Convention stored = new ConventionDAO(activity).getConventionById(2);
        assertEquals("Neue Con", stored.getTitle());
        // A length above zero shows the decoded logo was written, not just an empty file created.
        assertTrue(new File(stored.getLogoPath()).length() > 0);
        assertTrue(new File(stored.getListLogoPath()).exists());
        assertTrue(new File(stored.getBackgroudImagePath()).exists());
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private DataPackageActivity dataPackage(String price) throws Exception {
        // Stored with id 7, so the store route is keyed to it. The store answer names package id
        // 70: the count routes use 70, while the events and guest routes use 7.
        Convention convention = TestData.storeConvention(7, "Paket Con", TestData.at(3, 0, 0), TestData.at(5, 0, 0));
        routes.put("/GoogleStore/7", "{\"id\":70,\"title\":\"Programm\",\"description\":\"Alles\",\"active\":true,\"events\":true,"
                + "\"guests\":true,\"price\":\"" + price + "\"}");
        routes.put("/GoogleStore/EventsCount/70", "{\"count\":2}");
        routes.put("/GoogleStore/GuestsCount/70", "{\"count\":1}");
        // Two events, 71 and 72, each an hour long, matching the count of 2 above.
        routes.put("/Event/7", "{\"conventionEvent\":[" + eventJson(71, "Eins", "A", TestData.at(3, 10, 0)) + ","
                + eventJson(72, "Zwei", "B", TestData.at(4, 10, 0)) + "]}");
        // The guest comes as a single object, not an array.
        routes.put("/Guest/7", "{\"guest\":{\"id\":75,\"name\":\"Gast\",\"description\":\"<b>G</b>\",\"photo\":\"" + TestData.PNG + "\"}}");
        start();
        ((ConTimerApplication) TestData.context()).setCurrentConvention(convention);
        final DataPackageActivity activity = Robolectric.buildActivity(DataPackageActivity.class).setup().get();
        // The status text is hidden once loading has finished;
        // dataPackageErrorStatusShowsNoPackage shows it stays visible on failure.
        TestData.idleUntil(() -> activity.findViewById(R.id.status_text).getVisibility() == View.GONE);
        return activity;
    }

    /** Package info and counts; a free package downloads events and guests, then the start screen opens. */
    @Test
    public void freeDataPackageDownloadsEventsAndGuests() throws Exception {
        // The price uses a decimal comma: "0,00€" is treated as free here, while "1,99€" in the
        // next test is not.
        final DataPackageActivity activity = dataPackage("0,00€");
        assertEquals("Programm", ((TextView) activity.findViewById(R.id.data_package_title)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.data_package_events_count)).getText().toString().contains("2"));
        assertTrue(((TextView) activity.findViewById(R.id.data_package_guests_count)).getText().toString().contains("1"));

        // Clears activities started during setup, so the wait below only sees the one the download
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.get_data_package_request_view).performClick();
        TestData.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Convention convention = new ConventionDAO(activity).getConventionById(7);
        // Event 72 stored under convention 7 shows the event list was read and kept.
        assertEquals("Zwei", TestData.storedEvent(convention, 72).getTitle());
        // Guest 75 being stored shows the single-object guest answer was read.
        assertNotNull(new ConventionGuestDAO(activity).getConventionGuestById(75, convention));
    }

    /** The price check stays: a package that is not free downloads nothing. */
    @Test
    public void dataPackageThatIsNotFreeDownloadsNothing() throws Exception {
        DataPackageActivity activity = dataPackage("1,99€");
        activity.findViewById(R.id.get_data_package_request_view).performClick();
        // Nothing visible marks the end of a skipped download. The test therefore sleeps briefly
        // and drains the main looper before checking that no events were stored.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(new ConventionEventDAO(activity).hasConventionEvents(new ConventionDAO(activity).getConventionById(7)));
    }

    /** A data center answering an error status shows no package. */
    @Test
    public void dataPackageErrorStatusShowsNoPackage() throws Exception {
        // No routes are put, so the package request for convention 8 finds no entry in the map.
        start();
        Convention convention = TestData.storeConvention(8, "Fehler Con", TestData.at(3, 0, 0), TestData.at(5, 0, 0));
        ((ConTimerApplication) TestData.context()).setCurrentConvention(convention);
        DataPackageActivity activity = Robolectric.buildActivity(DataPackageActivity.class).setup().get();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The status text stays visible and the title stays empty.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.status_text).getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.data_package_title)).getText().toString());
    }

    private List<Notification> checkUpdatesFromStartScreen(String changedJson) throws Exception {
        // This is the only route the helper puts.
        routes.put("/Convention/Changed/0", changedJson);
        start();
        // The activity is only built; the start screen's own setup runs the update check.
        Robolectric.buildActivity(StartActivity.class).setup();
        final NotificationManager nm = (NotificationManager) TestData.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for exactly two notifications, so both callers pass two conventions.
        TestData.idleUntil(() -> shadowOf(nm).size() == 2);
        return shadowOf(nm).getAllNotifications();
    }

    /** The start screen checks what changed since the last check: new and changed conventions are notified. */
    @Test
    public void updateCheckNotifiesNewAndChangedConventions() throws Exception {
        // Stored under id 3 with the old title. The answer renames it, so it counts as changed,
        // while convention 4 is unknown and counts as new.
        TestData.storeConvention(3, "Gespeichert", TestData.at(4, 0, 0), TestData.at(5, 0, 0));
        // Taken before the check, so the recorded check time can be compared with it.
        long before = System.currentTimeMillis();
        List<Notification> notes = checkUpdatesFromStartScreen("{\"convention\":[" + conventionJson(3, "Gespeichert neu", 4, TestData.at(-1, 0, 0))
                + "," + conventionJson(4, "Ganz neu", 8, TestData.at(-1, 0, 0)) + "]}");
        // Both texts are joined because the test does not fix the order of the two notifications.
        String texts = notes.get(0).extras.getString(Notification.EXTRA_TEXT) + notes.get(1).extras.getString(Notification.EXTRA_TEXT);
        assertTrue(texts.contains("Gespeichert neu") && texts.contains("Ganz neu"));
        // Allows a second of slack below the time taken before the check.
        assertTrue(new ContimerPreferences(TestData.context()).getLastConventionDataUpdateTime().getTimeInMillis() >= before - 1000);
    }

    /** A failed check is not recorded, so the next one asks for the same changes. */
    @Test
    public void failedUpdateCheckIsNotRecorded() throws Exception {
        // No route exists for the change query, so the check fails. The test sleeps, drains the
        // looper, and expects the recorded time still at 0.
        start();
        Robolectric.buildActivity(StartActivity.class).setup();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, new ContimerPreferences(TestData.context()).getLastConventionDataUpdateTime().getTimeInMillis());
    }

    /** The change notification replaces the stored convention and brings its events up to date. */
    @Test
    public void updateFromNotificationReplacesConventionAndItsEvents() throws Exception {
        // Convention 5 gets three events: 51 will be renamed, 52 kept, and 53 is missing from the
        // answer.
        Convention stored = TestData.storeConvention(5, "Con", TestData.at(4, 0, 0), TestData.at(6, 0, 0));
        TestData.storeEvent(stored, 51, "Alt", "A", "TALK", TestData.at(4, 10, 0), 60, false);
        TestData.storeEvent(stored, 52, "Bleibt", "A", "TALK", TestData.at(4, 12, 0), 60, false);
        TestData.storeEvent(stored, 53, "Entfällt", "B", "TALK", TestData.at(5, 10, 0), 60, false);
        // Event 61 belongs to convention 6 and shares room and time with 51; it must survive the
        // update of convention 5.
        Convention other = TestData.storeConvention(6, "Andere", TestData.at(4, 0, 0), TestData.at(6, 0, 0));
        TestData.storeEvent(other, 61, "Fremd", "A", "TALK", TestData.at(4, 10, 0), 60, false);
        // The events answer for convention 5: 51 with a new title, 52 unchanged, and 54 new.
        routes.put("/Event/5", "{\"conventionEvent\":[" + eventJson(51, "Neu betitelt", "A", TestData.at(4, 10, 0)) + ","
                + eventJson(52, "Bleibt", "A", TestData.at(4, 12, 0)) + "," + eventJson(54, "Dazu", "C", TestData.at(5, 14, 0)) + "]}");

        // Convention 9 is included only so the helper's wait for two notifications ends. The
        // notification for convention 5 is picked by its text.
        Notification note = checkUpdatesFromStartScreen("{\"convention\":[" + conventionJson(5, "Con 2027", 4, TestData.at(-1, 0, 0))
                + "," + conventionJson(9, "Noch eine", 8, TestData.at(-1, 0, 0)) + "]}").stream()
                .filter(n -> n.extras.getString(Notification.EXTRA_TEXT).contains("Con 2027")).findFirst().get();
        // Sending the notification's PendingIntent starts the update of convention 5.
        note.contentIntent.send();
        // A bare convention carrying only id 5, used as the lookup key while the stored convention
        // is replaced.
        final Convention con = new Convention();
        con.setId(5);
        // Event 54 appearing is the sign that the update finished.
        TestData.idleUntil(() -> TestData.storedEvent(con, 54) != null);

        Convention replaced = new ConventionDAO(TestData.context()).getConventionById(5);
        assertEquals("Con 2027", replaced.getTitle());
        assertTrue(new File(replaced.getLogoPath()).exists());
        assertEquals("Neu betitelt", TestData.storedEvent(con, 51).getTitle());
        assertNotNull(TestData.storedEvent(con, 52));
        // Event 53 was absent from the answer, so it is removed.
        assertNull(TestData.storedEvent(con, 53));
        assertNotNull(TestData.storedEvent(other, 61));
    }
}
