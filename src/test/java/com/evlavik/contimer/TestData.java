/*
 * Builds conventions and events for the tests and stores them with the app's own DAOs against the
 * Robolectric application context, so every write and read goes through the same database the code
 * under test uses. The `at` helper gives times relative to now, which `convention` and `event`
 * turn into records and `storeConvention` and `storeEvent` then write. `serve` starts a local HTTP
 * server and saves its base URL as the data center URL in the preferences. `idleUntil` pumps the
 * main looper while background work finishes on real threads.
 */
package com.evlavik.contimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.RemoteConvention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.conventionevent.data.ExtendedConventionEvent;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.evlavik.contimer.preferences.ContimerPreferences;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Test data stored through the app's own DAOs, and a small HTTP server on 127.0.0.1. */
public final class TestData {

    /** A 1x1 PNG, Base64 as the data center sends images. */
    public static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /**
     * Every helper below takes its context from here, so the DAOs and preferences all share the
     * one Robolectric application.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts from the current time, so dates move with the day the test runs; for example at(1,
     * 10, 0) is tomorrow at 10:00:00.000.
     */
    public static Calendar at(int daysFromToday, int hour, int minute) {
        Calendar c = new GregorianCalendar();
        // Adding to the day of month rolls over month and year ends, and a negative offset gives
        // an earlier day.
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are cleared so two calls with the same arguments give equal
        // times.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Fills each field set here with a value derived from the id or title; the change date is the
     * epoch and the URL points at the loopback address.
     */
    public static RemoteConvention convention(long id, String title, Calendar begin, Calendar end) throws Exception {
        RemoteConvention c = new RemoteConvention();
        c.setId(id);
        c.setTitle(title);
        c.setDescription("Beschreibung " + title);
        c.setBegin(begin.getTime());
        c.setEnd(end.getTime());
        c.setChange(new Date(0));
        c.setUrl(new URL("http://127.0.0.1/" + id));
        c.setCoprightInfo("(c) " + title);
        c.setNewsType(Convention.NEWS_TYPE.NONE);
        return c;
    }

    /**
     * Writes the convention through ConventionDAO and returns the same object, which the event
     * helpers then take as the event's convention.
     */
    public static RemoteConvention storeConvention(long id, String title, Calendar begin, Calendar end) throws Exception {
        RemoteConvention c = convention(id, title, begin, end);
        new ConventionDAO(context()).addConvention(c);
        return c;
    }

    /**
     * The end is the start plus the given minutes; for example a start at 10:00 with 60 minutes
     * ends at 11:00.
     */
    public static ExtendedConventionEvent event(Convention c, long id, String title, String room, String type,
            Calendar start, int minutes, boolean highlight) {
        ExtendedConventionEvent e = new ExtendedConventionEvent();
        e.setConvention(c);
        e.setId(id);
        e.setTitle(title);
        e.setDescription("Text " + title);
        e.setRoom(room);
        e.setFloor("");
        e.setType(type);
        e.setHighlight(highlight);
        // The start is cloned so the event never shares the caller's Calendar, and the end is a
        // second clone so adding the duration leaves both the caller's Calendar and the start
        // untouched.
        e.setStartDate((Calendar) start.clone());
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, minutes);
        e.setEndDate(end);
        return e;
    }

    public static ExtendedConventionEvent storeEvent(Convention c, long id, String title, String room, String type,
            Calendar start, int minutes, boolean highlight) {
        ExtendedConventionEvent e = event(c, id, title, room, type, start, minutes, highlight);
        new ConventionEventDAO(context()).addExtendedConventionEvent(e);
        return e;
    }

    /**
     * Reads an event back by its convention and id through the DAO, for checking what was stored.
     */
    public static ConventionEvent storedEvent(Convention c, long id) {
        return new ConventionEventDAO(context()).getConventionEventById(c, id);
    }

    /** The context menu of a list row, made the way the framework makes it. */
    public static ContextMenuBuilder contextMenu(Activity activity, ListView list, int position) {
        // Builds the row view from the list's adapter and passes the position as both position and
        // id in the menu info, which is the form the activity's onCreateContextMenu receives.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        View row = list.getAdapter().getView(position, null, list);
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, position, position));
        return menu;
    }

    /** A private field of an activity, such as a menu item it compares by identity. */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses, so the field
        // must be declared there.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Sets the active network to null on the ConnectivityManager shadow, so code that asks for the
     * active network finds none.
     */
    public static void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Serves each path's body (JSON, RSS for .xml, Base64 of an image for .png), and points the app at it. */
    public static HttpServer serve(Map<String, String> routes) throws Exception {
        // Port 0 lets the system pick a free port, which base() reads back from the server's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            // Paths are looked up raw, without decoding; a path with no route gets a 404 and no
            // body.
            String body = routes.get(path);
            byte[] bytes = body == null ? new byte[0]
                    : path.endsWith(".png") ? Base64.getDecoder().decode(body) : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".xml") ? "application/rss+xml" : path.endsWith(".png") ? "image/png" : "application/json");
            // A length of -1 tells HttpServer that no body follows, which covers both the 404 and
            // a route with an empty body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Saving the base URL as the data center URL is what makes the app's requests reach this
        // server.
        new ContimerPreferences(context()).setDataCenterUrl(base(server));
        return server;
    }

    public static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Runs the main looper until the condition holds (tasks run their background part on real threads). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Waits at most 200 rounds of 20 ms, about four seconds, idling the main looper after each
        // sleep so results posted back from background threads get delivered.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the last round, so a result delivered by the
        // final idle still counts.
        if (!condition.call()) {
            throw new AssertionError("condition not reached");
        }
    }
}
