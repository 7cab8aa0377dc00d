/*
 * Robolectric tests that drive the start screen, the new-convention search screen, the dashboard
 * and the preferences screen through menus, context menus and key events. Before each test, a
 * local HTTP server is started and two conventions are stored: id 60 with a logo image and id 61
 * without. After each test, the server is stopped. The tests check adapter counts, rows in the
 * DAOs, files on disk and the intents each screen starts. Context menus are built by
 * TestData.contextMenu for a given list position, and items are chosen by id: 0 opens the
 * convention, 1 is the data package or web site entry, and 2 removes it.
 */
package com.evlavik.contimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evlavik.contimer.activity.MainConventionActivity;
import com.evlavik.contimer.activity.PreferencesActivity;
import com.evlavik.contimer.application.ConTimerApplication;
import com.evlavik.contimer.convention.activity.SearchNewConventions;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.RemoteConvention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.conventionguest.RemoteConventionGuest;
import com.evlavik.contimer.conventionguest.data.dao.ConventionGuestDAO;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start screen's menus, its context menu, the web site entries and the preferences screen. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /**
     * webSiteEntriesOpenTheConventionUrl replaces this server, so stopServer stops whichever
     * instance the field holds at the end.
     */
    private HttpServer server;
    /**
     * Kept so tests can attach events and guests to it and find its logo folder; id 60 is the
     * convention the removal test deletes.
     */
    private RemoteConvention drachen;

    /** The start screen checks for updates when it opens: the data center is a server here that knows nothing. */
    @Before
    public void storeConventions() throws Exception {
        server = TestData.serve(new HashMap<String, String>());
        drachen = TestData.convention(60, "Drachen Con", TestData.at(3, 0, 0), TestData.at(4, 0, 0));
        // The logo is set before storing, which is why removeConvention finds an existing image
        // folder under the logo path.
        drachen.setLogoImage(Base64.decode(TestData.PNG, Base64.DEFAULT));
        new ConventionDAO(TestData.context()).addConvention(drachen);
        TestData.storeConvention(61, "Elfen Treffen", TestData.at(9, 0, 0), TestData.at(10, 0, 0));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.conventionList);
    }

    private static String next(Activity activity) {
        // Robolectric's getNextStartedActivity takes the intent off the shadow's queue, so
        // successive calls return successive starts; moreSubmenuAndPreferences relies on this.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The search item shows the field, Enter applies it to the titles, an empty filter lists all. */
    @Test
    public void titleFilter() throws Exception {
        StartActivity activity = start();
        TextView filter = (TextView) activity.findViewById(R.id.search_filter);
        assertEquals(View.GONE, filter.getVisibility());
        // The search menu item is read from the activity's field and handed straight to
        // onOptionsItemSelected, since it is an ActionBarSherlock item rather than one the shadow
        // can click.
        activity.onOptionsItemSelected((com.actionbarsherlock.view.MenuItem) TestData.field(activity, "searchMenuItem"));
        assertEquals(View.VISIBLE, filter.getVisibility());

        // Lower case with a trailing space still matches "Elfen Treffen" and not "Drachen Con", so
        // matching ignores case.
        filter.setText("elfen ");
        filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.GONE, filter.getVisibility());
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Elfen Treffen", ((Convention) list(activity).getAdapter().getItem(0)).getTitle());

        // An empty filter on Enter brings both stored conventions back, count 2.
        filter.setText("");
        filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    /** The help item shows the help over the list; back hides it and back again leaves; a long press hides it too. */
    @Test
    public void helpOverlay() {
        StartActivity activity = start();
        View help = activity.findViewById(R.id.start_layout_overlay_help);
        shadowOf(activity).clickMenuItem(R.id.help_menu_item);
        assertEquals(View.VISIBLE, help.getVisibility());
        // The first back press only hides the overlay; the activity is not finishing.
        activity.onBackPressed();
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.help_menu_item);
        // the WebView's own long press handling is not emulated here: its listener gets the press
        shadowOf(help).getOnLongClickListener().onLongClick(help);
        assertEquals(View.GONE, help.getVisibility());
        // With the overlay already hidden, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Remove takes the convention, its events, guests and image folder; the list updates. */
    @Test
    public void removeConvention() throws Exception {
        // An event (600) and a guest (601) are attached to convention 60, so removal is checked
        // across the event and guest tables too.
        TestData.storeEvent(drachen, 600, "Event", "A", "TALK", TestData.at(3, 10, 0), 60, false);
        RemoteConventionGuest guest = new RemoteConventionGuest();
        guest.setConvention(drachen);
        guest.setId(601);
        guest.setName("Gast");
        guest.setDescription("d");
        new ConventionGuestDAO(TestData.context()).addConventionGuests(Collections.singletonList(guest));
        File folder = new File(drachen.getLogoPath()).getParentFile();
        assertTrue(folder.exists());

        StartActivity activity = start();
        // Position 0 is Drachen Con because the list is ordered by start, so item 2 removes
        // convention 60 and leaves one row.
        ContextMenuBuilder menu = TestData.contextMenu(activity, list(activity), 0);
        activity.onContextItemSelected(menu.findItem(2));

        assertEquals(1, list(activity).getAdapter().getCount());
        assertNull(new ConventionDAO(activity).getConventionById(60));
        assertFalse(new ConventionEventDAO(activity).hasConventionEvents(drachen));
        assertFalse(new ConventionEventDAO(activity).hasGuests(drachen));
        assertFalse(folder.exists());
    }

    /** Open goes to the dashboard; the data package entry needs network and no stored events. */
    @Test
    public void contextMenuOpenAndDataPackageEntry() throws Exception {
        TestData.storeEvent(drachen, 600, "Event", "A", "TALK", TestData.at(3, 10, 0), 60, false);
        StartActivity activity = start();
        // Position 0 has a stored event, so its data package entry is disabled; position 1 has
        // none and is enabled until the network is turned off.
        assertFalse(TestData.contextMenu(activity, list(activity), 0).findItem(1).isEnabled());
        assertTrue(TestData.contextMenu(activity, list(activity), 1).findItem(1).isEnabled());
        TestData.noNetwork();
        assertFalse(TestData.contextMenu(activity, list(activity), 1).findItem(1).isEnabled());

        // Opening position 1 both starts the dashboard and makes convention 61 the application's
        // current convention.
        activity.onContextItemSelected(TestData.contextMenu(activity, list(activity), 1).findItem(0));
        assertEquals(MainConventionActivity.class.getName(), next(activity));
        assertEquals(61, ((ConTimerApplication) TestData.context()).getCurrentConvention().getId());
    }

    /** The web site from the search screen's context menu and from the dashboard's homepage button. */
    @Test
    public void webSiteEntriesOpenTheConventionUrl() throws Exception {
        // A new server answers the future-convention filter path with one convention whose url is
        // set, for the search screen to load.
        server.stop(0);
        server = TestData.serve(Collections.singletonMap("/Convention/Future/Filter/",
                "{\"convention\":{\"id\":62,\"title\":\"Web Con\",\"description\":\"D\",\"url\":\"http://127.0.0.1/web\","
                        + "\"beginDate\":\"2099-01-01T00:00:00+02:00\",\"endDate\":\"2099-01-02T00:00:00+02:00\","
                        + "\"changeDate\":\"2020-01-01T00:00:00+02:00\",\"newsType\":\"NONE\"}}"));
        final SearchNewConventions search = Robolectric.buildActivity(SearchNewConventions.class).setup().get();
        final ListView found = (ListView) search.findViewById(R.id.new_conventions_list);
        // The search loads in the background, so the main looper is idled until the adapter exists
        // and holds that one row.
        TestData.idleUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        ContextMenuBuilder menu = TestData.contextMenu(search, found, 0);
        assertTrue(menu.findItem(1).isEnabled());
        // Item 1 on the search screen's context menu is the web site entry; it starts an
        // ACTION_VIEW intent on the convention's url.
        search.onContextItemSelected(menu.findItem(1));
        Intent web = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1/web", web.getDataString());

        ((ConTimerApplication) TestData.context()).setCurrentConvention(new ConventionDAO(TestData.context()).getConventionById(60));
        MainConventionActivity dashboard = Robolectric.buildActivity(MainConventionActivity.class).setup().get();
        dashboard.findViewById(R.id.convention_homepage_activity).performClick();
        web = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1/60", web.getDataString());
    }

    /** The "more" submenu opens the preferences and the search; home on the preferences goes to the start screen. */
    @Test
    public void moreSubmenuAndPreferences() throws Exception {
        StartActivity activity = start();
        // Ids 0 and 1 of the "more" submenu start the search screen and the preferences, checked
        // in that order through the started-activity queue.
        shadowOf(activity).clickMenuItem(0);
        assertEquals(SearchNewConventions.class.getName(), next(activity));
        shadowOf(activity).clickMenuItem(1);
        assertEquals(PreferencesActivity.class.getName(), next(activity));

        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // android.R.id.home is the action bar's up button; on the preferences screen it starts
        // StartActivity.
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertEquals(StartActivity.class.getName(), next(preferences));
    }
}
