/*
 * Drives the convention screens through Robolectric as a user would: the start screen, the
 * dashboard, timetable and timeline, event and guest details, news, and highlights. Before each
 * test, one convention with events over three days is stored and made current, and a local server
 * is started for its news feed and description images; it is stopped after each test. A screen
 * started by a click is usually read back as the next started intent and built from it. Tests that
 * need no network call TestData.noNetwork first.
 */
package com.evlavik.contimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.evlavik.contimer.activity.ConventionGuestsActivity;
import com.evlavik.contimer.activity.ConventionHighlightsActivity;
import com.evlavik.contimer.activity.ConventionTimeTable;
import com.evlavik.contimer.activity.MainConventionActivity;
import com.evlavik.contimer.adapter.MyPagerAdapter;
import com.evlavik.contimer.application.ConTimerApplication;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.RemoteConvention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.conventionevent.data.ExtendedConventionEvent;
import com.evlavik.contimer.conventionevent.utils.DescriptionParser;
import com.evlavik.contimer.conventionguest.RemoteConventionGuest;
import com.evlavik.contimer.conventionguest.activity.GuestDetailsActivity;
import com.evlavik.contimer.conventionguest.data.dao.ConventionGuestDAO;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.evlavik.contimer.datapackage.activity.DataPackageActivity;
import com.evlavik.contimer.event.view.TimeTableEventView;
import com.evlavik.contimer.news.data.NewsItem;
import com.evlavik.contimer.view.ObservableScrollView;
import com.evlavik.contimer.view.SwitchImageView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The convention screens, opened from the start screen and the dashboard as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Maps each request path to the response body for the local server; tests add news and image
     * routes.
     */
    private final Map<String, String> routes = new HashMap<>();
    private HttpServer server;
    /**
     * Convention 10, stored in storeConvention and set as the current convention the screens show.
     */
    private RemoteConvention convention;

    /** A convention from yesterday to tomorrow, with events on each day, guests and an RSS feed. */
    @Before
    public void storeConvention() throws Exception {
        server = TestData.serve(routes);
        convention = TestData.convention(10, "Screen Con", TestData.at(-1, 0, 0), TestData.at(1, 23, 0));
        // The decoded TestData.PNG is used as the logo, which the dashboard test expects to see
        // drawn.
        convention.setLogoImage(Base64.decode(TestData.PNG, Base64.DEFAULT));
        convention.setNewsType(Convention.NEWS_TYPE.RSS);
        // The feed URL points at this server, so news tests answer it through the news.xml route.
        convention.setNewsUrl(TestData.base(server) + "news.xml");
        new ConventionDAO(TestData.context()).addConvention(convention);
        // Events by day: 100 is yesterday, 101 to 104 are today, and 105 is tomorrow. Durations
        // are in minutes, so 104 runs 13:01 to 13:30. Events 101 and 105 carry the true flag and
        // are the two the highlights test lists.
        TestData.storeEvent(convention, 100, "Gestern", "A", "TALK", TestData.at(-1, 10, 0), 60, false);
        TestData.storeEvent(convention, 101, "Auftakt", "A", "TALK", TestData.at(0, 10, 0), 60, true);
        TestData.storeEvent(convention, 102, "Mittag", "A", "SHOW", TestData.at(0, 12, 0), 60, false);
        // Room B holds only this event, from 10:30 to 11:00, so the timetable fills the rest of
        // that room's day with gaps.
        TestData.storeEvent(convention, 103, "Basteln", "B", "WORKSHOP", TestData.at(0, 10, 30), 30, false);
        TestData.storeEvent(convention, 104, "Kurz", "A", "FILM", TestData.at(0, 13, 1), 29, false);
        TestData.storeEvent(convention, 105, "Morgen", "A", "FILM", TestData.at(1, 10, 0), 60, true);
        app().setCurrentConvention(convention);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static ConTimerApplication app() {
        return (ConTimerApplication) TestData.context();
    }

    private static Intent next(Activity activity) {
        // Each call takes the next started intent off the queue, so a second call returns the
        // following one, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int shownResource(ImageView view) {
        // Returns the resource the drawable was made from, which tells active and inactive
        // dashboard images apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private MainConventionActivity dashboardFromStartScreen(long conventionId) {
        // No network, so the start screen shows its stored list without a server answer.
        TestData.noNetwork();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView list = (ListView) start.findViewById(R.id.conventionList);
        // Finds the row of the wanted convention and clicks it. The click starts the dashboard,
        // whose intent is built into the activity below.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == i && ((Convention) list.getAdapter().getItem(i)).getId() == conventionId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return Robolectric.buildActivity(MainConventionActivity.class, next(start)).setup().get();
    }

    /** Logo, and the buttons active or grey by what data is stored; the copyright item shows a toast. */
    @Test
    public void dashboardShowsWhatDataExists() throws Exception {
        List<RemoteConventionGuest> guests = new ArrayList<>();
        RemoteConventionGuest guest = new RemoteConventionGuest();
        guest.setConvention(convention);
        guest.setId(7);
        guest.setName("Gast");
        guest.setDescription("d");
        guests.add(guest);
        new ConventionGuestDAO(TestData.context()).addConventionGuests(guests);

        MainConventionActivity full = dashboardFromStartScreen(10);
        assertNotNull(((ImageView) full.findViewById(R.id.convention_logo)).getDrawable());
        SwitchImageView timetable = (SwitchImageView) full.findViewById(R.id.convention_time_table_activity);
        assertEquals(R.drawable.dashboard_timetable, shownResource(timetable));
        int[] buttons = {R.id.convention_time_table_activity, R.id.convention_news_activity, R.id.convention_guests_activity,
                R.id.convention_highlights_activity};
        Class<?>[] screens = {ConventionTimeTable.class, ConventionNewsActivity.class, ConventionGuestsActivity.class,
                ConventionHighlightsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            full.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), next(full).getComponent().getClassName());
        }
        shadowOf(full).clickMenuItem(R.id.convention_copyright_menu_item);
        assertEquals("Copyright: (c) Screen Con", ShadowToast.getTextOfLatestToast());

        TestData.storeConvention(11, "Leer Con", TestData.at(5, 0, 0), TestData.at(6, 0, 0));
        MainConventionActivity empty = dashboardFromStartScreen(11);
        SwitchImageView emptyTimetable = (SwitchImageView) empty.findViewById(R.id.convention_time_table_activity);
        assertEquals(R.drawable.dashboard_timetable_inactive, shownResource(emptyTimetable));
        assertEquals(R.drawable.dashboard_news_inactive, shownResource((ImageView) empty.findViewById(R.id.convention_news_activity)));
        // With no highlights, the button is hidden rather than greyed out.
        assertEquals(View.GONE, empty.findViewById(R.id.convention_highlights_activity).getVisibility());
        emptyTimetable.performClick();
        // The inactive timetable button leads to the data package screen instead.
        assertEquals(DataPackageActivity.class.getName(), next(empty).getComponent().getClassName());
        empty.findViewById(R.id.convention_news_activity).performClick();
        assertEquals("Keine Daten vorhanden", ShadowToast.getTextOfLatestToast());
    }

    /** The open dashboard, resumed after another convention was chosen, shows that convention's buttons. */
    @Test
    public void dashboardResumedForAnotherConventionShowsItsButtons() throws Exception {
        RemoteConvention bare = TestData.storeConvention(11, "Leer Con", TestData.at(5, 0, 0), TestData.at(6, 0, 0));
        app().setCurrentConvention(bare);
        // The controller keeps the activity, so it can be paused and resumed with a different
        // current convention.
        ActivityController<MainConventionActivity> controller = Robolectric.buildActivity(MainConventionActivity.class).setup();
        MainConventionActivity dashboard = controller.get();
        assertEquals(View.GONE, dashboard.findViewById(R.id.convention_highlights_activity).getVisibility());

        // Pause and resume stand for leaving the dashboard and coming back; the buttons must
        // follow the current convention set in between.
        controller.pause();
        app().setCurrentConvention(convention);
        controller.resume();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.convention_highlights_activity).getVisibility());
        assertEquals(R.drawable.dashboard_news, shownResource((ImageView) dashboard.findViewById(R.id.convention_news_activity)));
        dashboard.findViewById(R.id.convention_homepage_activity).performClick();
        // The homepage button starts an intent carrying the convention's URL as its data.
        assertEquals("http://127.0.0.1/10", next(dashboard).getDataString());

        controller.pause();
        // With no URL, the homepage button starts nothing and shows the no-data toast instead.
        bare.setUrl(null);
        app().setCurrentConvention(bare);
        controller.resume();
        dashboard.findViewById(R.id.convention_homepage_activity).performClick();
        assertNull(next(dashboard));
        assertEquals("Keine Daten vorhanden", ShadowToast.getTextOfLatestToast());
    }

    private static LinearLayout column(MyPagerAdapter adapter, int page) {
        // Each page holds the scroll view at child 1, and that view's first child is the column of
        // event views.
        return (LinearLayout) ((ObservableScrollView) adapter.getViews().get(page).getChildAt(1)).getChildAt(0);
    }

    private static List<String> titles(LinearLayout column) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            // Gap fillers are event views too, and their title is empty, as the expected lists
            // with "" show.
            result.add(((TimeTableEventView) column.getChildAt(i)).getEvent().getTitle());
        }
        return result;
    }

    private static MyPagerAdapter pager(Activity activity) {
        return (MyPagerAdapter) ((ViewPager) activity.findViewById(R.id.convention_time_table)).getAdapter();
    }

    /** Today's page per room in room order, gaps over a minute filled, pages scrolling together. */
    @Test
    @Config(qualifiers = "h200dp")
    public void timetableShowsTodayOnePagePerRoomWithGapsFilled() throws Exception {
        // Built at 200dp screen height per the qualifier. Today's rooms are A and B, so there are
        // two pages.
        ConventionTimeTable activity = Robolectric.buildActivity(ConventionTimeTable.class).setup().get();
        MyPagerAdapter adapter = pager(activity);
        assertEquals(2, adapter.getCount());
        assertEquals("A", adapter.getPageTitle(0));
        // 11:00-12:00 is filled; 13:00-13:01 is not more than a minute
        assertEquals(Arrays.asList("Auftakt", "", "Mittag", "Kurz"), titles(column(adapter, 0)));
        // before 10:30 from the day's first start, and after 11:00 to the day's last end
        assertEquals(Arrays.asList("", "Basteln", ""), titles(column(adapter, 1)));

        for (LinearLayout page : adapter.getViews()) {
            // Pages are measured and laid out at 480x100, so each scroll view is shorter than its
            // content and can scroll.
            page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            page.layout(0, 0, 480, 100);
        }
        // Scrolling room A's page moves room B's page to the same 40 pixels.
        adapter.getViews().get(0).getChildAt(1).scrollTo(0, 40);
        assertEquals(40, adapter.getViews().get(1).getChildAt(1).getScrollY());
        // back on the first page, a refresh of the same day keeps its scroll position
        ViewPager switcher = (ViewPager) activity.findViewById(R.id.convention_time_table);
        switcher.setCurrentItem(1);
        switcher.setCurrentItem(0);
        // Enter on the search field reloads the same day while page 0 is shown.
        activity.getSearchFilter().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, adapter.getViews().get(0).getChildAt(1).getScrollY());

        // Child 2 of room A is Mittag, after Auftakt and the filled gap.
        column(adapter, 0).getChildAt(2).performClick();
        Intent details = next(activity);
        assertEquals(EventDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Mittag", ((TextView) Robolectric.buildActivity(EventDetailActivity.class, details).setup().get()
                .findViewById(R.id.event_details_title)).getText().toString());
    }

    /** The menu switches to the day's events as a list and back; a row opens the details. */
    @Test
    public void timelineListsTheDayAndSwitchesBack() throws Exception {
        ConventionTimeTable activity = Robolectric.buildActivity(ConventionTimeTable.class).setup().get();
        // The menu item is read from the activity's private field because the test calls
        // onOptionsItemSelected with it directly.
        activity.onOptionsItemSelected((MenuItem) TestData.field(activity, "switchToTimeline"));
        ListView list = (ListView) activity.findViewById(R.id.convention_events);
        // Four rows: today's events 101 to 104 across both rooms, with no gap fillers.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Auftakt", ((TextView) row.findViewById(R.id.event_title)).getText().toString());
        // Auftakt was stored with the highlight flag set.
        assertEquals(View.VISIBLE, row.findViewById(R.id.event_high_light).getVisibility());
        // the highlighted row reused for the next event loses the marker
        assertEquals(View.GONE, list.getAdapter().getView(1, row, list).findViewById(R.id.event_high_light).getVisibility());
        row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        assertEquals(EventDetailActivity.class.getName(), next(activity).getComponent().getClassName());

        activity.onOptionsItemSelected((MenuItem) TestData.field(activity, "switchToTimetable"));
        // Back on the timetable, there is again one page per room.
        assertEquals(2, pager(activity).getCount());
    }

    /** Previous and next day stay within the convention; search, event types and only-selected filter. */
    @Test
    public void dayAndFiltersChangeWhatIsShown() throws Exception {
        ConventionTimeTable activity = Robolectric.buildActivity(ConventionTimeTable.class).setup().get();
        // The next day after today is tomorrow, the convention's last day, so a second step
        // forward stays there.
        shadowOf(activity).clickMenuItem(R.id.next_day_menu_item);
        assertEquals(Arrays.asList("Morgen"), titles(column(pager(activity), 0)));
        shadowOf(activity).clickMenuItem(R.id.next_day_menu_item);
        assertEquals(Arrays.asList("Morgen"), titles(column(pager(activity), 0)));
        shadowOf(activity).clickMenuItem(R.id.previous_day_menu_item);
        // From tomorrow, two steps back reach yesterday, the first day, and the third step stays
        // there.
        shadowOf(activity).clickMenuItem(R.id.previous_day_menu_item);
        shadowOf(activity).clickMenuItem(R.id.previous_day_menu_item);
        assertEquals(Arrays.asList("Gestern"), titles(column(pager(activity), 0)));
        // Back to today for the filter checks.
        shadowOf(activity).clickMenuItem(R.id.next_day_menu_item);

        shadowOf(activity).clickMenuItem(R.id.day_search_menu_item);
        TextView search = activity.getSearchFilter();
        assertEquals(View.VISIBLE, search.getVisibility());
        // Lowercase "bastel" finds Basteln, so only room B keeps a page.
        search.setText("bastel");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, pager(activity).getCount());
        assertEquals("B", pager(activity).getPageTitle(0));
        // An empty search clears the text filter.
        search.setText("");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        shadowOf(activity).clickMenuItem(R.id.event_types_menu_item);
        ListView types = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Clicks the TALK row in the type dialog; with all types shown, this removes Auftakt.
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if ("TALK".equals(types.getAdapter().getItem(i))) {
                types.performItemClick(types.getAdapter().getView(i, null, types), i, i);
            }
        }
        // Room A now starts with a gap, then shows Mittag and Kurz.
        assertEquals(Arrays.asList("", "Mittag", "Kurz"), titles(column(pager(activity), 0)));

        // Marks event 102 directly in the database, so the only-selected filter leaves one room,
        // holding Mittag.
        new ConventionEventDAO(activity).setAlarmOfEventTo(convention, 102, ConventionEvent.MARKED_ALARM_STATUS);
        shadowOf(activity).clickMenuItem(R.id.only_selected_menu_item);
        assertEquals(1, pager(activity).getCount());
        assertEquals(Arrays.asList("Mittag"), titles(column(pager(activity), 0)));
    }

    /** The details with the description's image stored once in the app's files and shown. */
    @Test
    public void eventDetailsStoreAndShowTheDescriptionImages() throws Exception {
        routes.put("/img/bild.png", TestData.PNG);
        String url = TestData.base(server) + "img/bild.png";
        // an image whose download breaks off after its first bytes
        server.createContext("/img/kaputt.png", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            throw new java.io.IOException("connection lost");
        });
        String broken = TestData.base(server) + "img/kaputt.png";
        ExtendedConventionEvent event = TestData.event(convention, 110, "Bildvortrag", "Saal", "TALK", TestData.at(0, 18, 0), 60, false);
        // The description holds text, a link, and two images: one complete and one broken.
        event.setDescription("<p>Mit Bild <a href=\"http://127.0.0.1/x\">Link</a></p><img src=\"" + url + "\"/><img src=\"" + broken + "\"/>");
        new ConventionEventDAO(TestData.context()).addExtendedConventionEvent(event);

        ConventionTimeTable timetable = Robolectric.buildActivity(ConventionTimeTable.class).setup().get();
        // Saal comes after rooms A and B, so its page has index 2.
        assertEquals("Saal", pager(timetable).getPageTitle(2));
        List<String> saal = titles(column(pager(timetable), 2));
        // indexOf finds the event even if gap fillers come before it in the column.
        column(pager(timetable), 2).getChildAt(saal.indexOf("Bildvortrag")).performClick();
        final EventDetailActivity details = Robolectric.buildActivity(EventDetailActivity.class, next(timetable)).setup().get();
        final TextView description = (TextView) details.findViewById(R.id.event_details_description);
        // The description becomes visible once image loading has finished.
        TestData.idleUntil(() -> description.getVisibility() == View.VISIBLE);

        // The working image is stored under the name fileNameFromURL gives for its URL, while the
        // broken one leaves no file.
        assertTrue(new File(details.getFilesDir(), DescriptionParser.fileNameFromURL(url)).length() > 0);
        assertFalse(new File(details.getFilesDir(), DescriptionParser.fileNameFromURL(broken)).exists());
        Spanned text = (Spanned) description.getText();
        // Both img tags become image spans, the broken one included.
        assertEquals(2, text.getSpans(0, text.length(), ImageSpan.class).length);
        assertNotNull(((ImageSpan) text.getSpans(0, text.length(), ImageSpan.class)[0]).getDrawable());
        assertTrue(text.toString().contains("Mit Bild"));
        assertEquals("Saal", ((TextView) details.findViewById(R.id.event_details_place)).getText().toString());
        // TALK events show the talk icon.
        assertEquals(R.drawable.custom_talk_icon, shownResource((ImageView) details.findViewById(R.id.event_type)));
    }

    /** Without network the text shows at once, with the toast. */
    @Test
    public void eventDetailsWithoutNetworkShowTextAtOnce() throws Exception {
        ConventionTimeTable timetable = Robolectric.buildActivity(ConventionTimeTable.class).setup().get();
        column(pager(timetable), 0).getChildAt(0).performClick();
        // The network is switched off after the click, so only the details screen sees no network.
        TestData.noNetwork();
        EventDetailActivity details = Robolectric.buildActivity(EventDetailActivity.class, next(timetable)).setup().get();
        assertEquals(View.VISIBLE, details.findViewById(R.id.event_details_description).getVisibility());
        assertEquals("Keine Internetverbindung oder keine News vorhanden", ShadowToast.getTextOfLatestToast());
    }

    /** The RSS feed listed with title, date and text; a title opens its link. */
    @Test
    public void newsListTheFeedAndOpenLinks() throws Exception {
        // Two items: the first has a valid RFC 822 date, and the second has text that is not a
        // date.
        routes.put("/news.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Con</title>"
                + "<item><title>Programm</title><link>http://127.0.0.1/programm</link><description>Ist online</description>"
                + "<pubDate>Thu, 01 Jan 2015 00:00:00 GMT</pubDate></item>"
                + "<item><title>Zweite</title><link>http://127.0.0.1/zwei</link><description>Mehr</description>"
                + "<pubDate>kein Datum</pubDate></item></channel></rss>");
        final ConventionNewsActivity activity = Robolectric.buildActivity(ConventionNewsActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.convention_news_list);
        // The list becomes visible once the feed has loaded.
        TestData.idleUntil(() -> list.getVisibility() == View.VISIBLE);

        assertEquals(2, list.getAdapter().getCount());
        NewsItem first = (NewsItem) list.getAdapter().getItem(0);
        assertEquals("Ist online", first.getDescription());
        // The GMT publication date, as milliseconds since the epoch.
        assertEquals(1420070400000L, first.getPublishDate());
        // A date that cannot be parsed gives 0.
        assertEquals(0L, ((NewsItem) list.getAdapter().getItem(1)).getPublishDate());
        View row = list.getAdapter().getView(0, null, list);
        // The title view itself, not the row, opens the item's link.
        row.findViewById(R.id.convention_news_item_title).performClick();
        Intent open = next(activity);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1/programm", open.getDataString());
    }

    /** Without network, or with news type NONE, the message shows. */
    @Test
    public void newsWithoutNetworkShowsTheMessage() throws Exception {
        TestData.noNetwork();
        ConventionNewsActivity activity = Robolectric.buildActivity(ConventionNewsActivity.class).setup().get();
        // The progress bar is hidden, so nothing waits for the feed.
        assertEquals(View.GONE, activity.findViewById(R.id.news_progress_bar).getVisibility());
        assertEquals("Keine Internetverbindung oder keine News vorhanden",
                ((TextView) activity.findViewById(R.id.status_message_bar)).getText().toString());
    }

    /** The highlights; a row opens the event's details. */
    @Test
    public void highlightsListAndOpenDetails() throws Exception {
        ConventionHighlightsActivity activity = Robolectric.buildActivity(ConventionHighlightsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.convention_events);
        // Two rows: events 101 and 105, stored with the highlight flag, with 105 second.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Morgen", ((TextView) row.findViewById(R.id.event_title)).getText().toString());
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        Intent details = next(activity);
        assertEquals("Morgen", ((TextView) Robolectric.buildActivity(EventDetailActivity.class, details).setup().get()
                .findViewById(R.id.event_details_title)).getText().toString());
    }

    /** The guests by name; a row opens the guest's name, stored photo and HTML description. */
    @Test
    public void guestsListAndDetails() throws Exception {
        List<RemoteConventionGuest> guests = new ArrayList<>();
        for (String name : new String[] {"Zora", "Anton"}) {
            RemoteConventionGuest guest = new RemoteConventionGuest();
            guest.setConvention(convention);
            // The ids come from the name length: 40 for Zora and 50 for Anton.
            guest.setId(name.length() * 10);
            guest.setName(name);
            guest.setDescription("<b>" + name + "</b> erzählt");
            guest.setPhotoData(Base64.decode(TestData.PNG, Base64.DEFAULT));
            guests.add(guest);
        }
        new ConventionGuestDAO(TestData.context()).addConventionGuests(guests);

        ConventionGuestsActivity activity = Robolectric.buildActivity(ConventionGuestsActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View row = list.getAdapter().getView(0, null, list);
        // Anton is first although added second, so the list is ordered by name.
        assertEquals("Anton", ((TextView) row.findViewById(R.id.guest_name)).getText().toString());
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));

        GuestDetailsActivity details = Robolectric.buildActivity(GuestDetailsActivity.class, next(activity)).setup().get();
        assertEquals("Anton", ((TextView) details.findViewById(R.id.guest_name)).getText().toString());
        ImageView photo = (ImageView) details.findViewById(R.id.guest_photo);
        // The photo is shown as a bitmap with the width of the decoded TestData.PNG, which is 1.
        assertEquals(1, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        WebView description = (WebView) details.findViewById(R.id.guest_details_description);
        // The HTML description reaches the WebView unchanged.
        assertEquals("<b>Anton</b> erzählt", shadowOf(description).getLastLoadDataWithBaseURL().data);
    }
}
