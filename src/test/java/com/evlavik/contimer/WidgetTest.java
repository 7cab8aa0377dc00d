/*
 * Runs the widget under Robolectric against the events stored by storeEvents: the provider's
 * update broadcast, arrow, refresh and logo clicks on the rendered view, the configuration
 * activity that saves the number of events, the content provider's query with its limit and under
 * concurrent access, and the RemoteViews factory for list rows. Each test stores its data through
 * TestData and sets the widget's event count in the preferences where it matters. The two
 * rendering tests call TestData.noNetwork first so the update works from the local database.
 */
package com.evlavik.contimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.elratro.numberpicker.NumberPicker;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.preferences.ContimerPreferences;
import com.evlavik.contimer.widget.ConTimerWidget;
import com.evlavik.contimer.widget.ConTimerWidgetConfiguration;
import com.evlavik.contimer.widget.ConTimerWidgetService;
import com.evlavik.contimer.widget.WidgetContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget, its configuration and its list service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * One title per upcoming event; index i starts i + 1 days from today at 10:00, is stored with
     * id 501 + i in room "Raum i", and only "Vier" at index 3 has type OFFICIAL.
     */
    private static final String[] TITLES = {"Eins", "Zwei", "Drei", "Vier", "Fünf", "Sechs", "Sieben"};

    /** Seven upcoming events a day apart, one past event, two conventions. */
    private static void storeEvents() throws Exception {
        // Both conventions run from yesterday at midnight to eight days ahead, covering the past
        // event and all seven upcoming ones.
        Convention a = TestData.storeConvention(50, "A", TestData.at(-1, 0, 0), TestData.at(8, 0, 0));
        Convention b = TestData.storeConvention(51, "B", TestData.at(-1, 0, 0), TestData.at(8, 0, 0));
        // Started yesterday, so it is the one past event the widget and provider must leave out.
        TestData.storeEvent(a, 500, "Vorbei", "R", "TALK", TestData.at(-1, 10, 0), 60, false);
        // Stores in reverse, latest first, so an earliest-first order cannot come from insertion
        // order; even indexes go to convention A and odd ones to B.
        for (int i = TITLES.length - 1; i >= 0; i--) {
            TestData.storeEvent(i % 2 == 0 ? a : b, 501 + i, TITLES[i], "Raum " + i, i == 3 ? "OFFICIAL" : "TALK",
                    TestData.at(i + 1, 10, 0), 60, false);
        }
    }

    private static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(TestData.context());
    }

    private static ShadowAppWidgetManager shadowManager() {
        return shadowOf(manager());
    }

    /** The update the system sends to the widget's provider. */
    private static void sendUpdate(int id) {
        // Carries the widget id in an int array under EXTRA_APPWIDGET_IDS, the form the provider's
        // update receives.
        Intent update = new Intent(TestData.context(), ConTimerWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
        TestData.context().sendBroadcast(update);
        // Broadcasts are delivered on the main looper, so idling it runs the update before the
        // test looks at the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> shownTitles(View widget) {
        // Reads the rows currently inflated in the list view, in order; a list with no rows gives
        // an empty result.
        ViewGroup list = (ViewGroup) widget.findViewById(R.id.widget_current_event_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.widget_event_title)).getText().toString());
        }
        return titles;
    }

    private static int arrow(View widget, int id) {
        // Compares drawables by the resource they were created from, which is how the arrow's
        // active or inactive state shows.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(View widget, int id) {
        widget.findViewById(id).performClick();
        // Idling after the click lets any work the click posts run before the view is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two upcoming events, arrows that move and grey out at the ends, refresh back to the first, the logo opens the app. */
    @Test
    public void widgetShowsTwoUpcomingEventsAndMovesWithTheArrows() throws Exception {
        // With no network the update shows only what storeEvents put in the database.
        TestData.noNetwork();
        storeEvents();
        // Five events are allowed, but the list shows two rows at a time; the arrows move that
        // two-row window through the five.
        new ContimerPreferences(TestData.context()).setNumberOfEventsInWidget(5);
        int id = shadowManager().createWidget(ConTimerWidget.class, R.layout.contimer_widget);
        sendUpdate(id);
        View widget = shadowManager().getViewFor(id);
        // The past event "Vorbei" is left out, so the window starts at the first upcoming event,
        // and the room and type below belong to "Eins".
        assertEquals(Arrays.asList("Eins", "Zwei"), shownTitles(widget));
        assertEquals("Raum 0", ((TextView) widget.findViewById(R.id.widget_event_room)).getText().toString());
        assertNotNull(((ImageView) widget.findViewById(R.id.widget_event_type)).getDrawable());
        // At the first window the up arrow shows the inactive drawable.
        assertEquals(R.drawable.ic_arrow_up_inactive, arrow(widget, R.id.widget_events_up));

        // the fourth click is on the grey arrow at the end, which keeps the window
        for (int i = 0; i < 4; i++) {
            click(widget, R.id.widget_events_down);
        }
        // With five events the window can start at Eins, Zwei, Drei or Vier, so three clicks reach
        // Vier, Fünf and the fourth changes nothing.
        assertEquals(Arrays.asList("Vier", "Fünf"), shownTitles(widget));
        assertEquals(R.drawable.ic_arrow_down_inactive, arrow(widget, R.id.widget_events_down));
        assertEquals(R.drawable.ic_arrow_up, arrow(widget, R.id.widget_events_up));
        // One step up moves the window back by a single event.
        click(widget, R.id.widget_events_up);
        assertEquals(Arrays.asList("Drei", "Vier"), shownTitles(widget));

        // Refresh puts the window back at the start rather than reloading at the current position.
        click(widget, R.id.widget_contimer_refresh);
        assertEquals(Arrays.asList("Eins", "Zwei"), shownTitles(widget));

        // The logo's click is expected to start StartActivity, read from the started-activity
        // queue of the application shadow.
        widget.findViewById(R.id.widget_contimer_icon).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
    }

    /** With no upcoming events the empty view shows; it goes when events arrive, and their rows go once they are removed. */
    @Test
    public void widgetWithoutEventsShowsTheEmptyView() throws Exception {
        TestData.noNetwork();
        // No events are stored yet, so the first update has nothing to show.
        int id = shadowManager().createWidget(ConTimerWidget.class, R.layout.contimer_widget);
        sendUpdate(id);
        View widget = shadowManager().getViewFor(id);
        View empty = widget.findViewById(R.id.widget_current_event_list_empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Events stored after the widget was drawn appear only once refresh reloads them.
        storeEvents();
        click(widget, R.id.widget_contimer_refresh);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(Arrays.asList("Eins", "Zwei"), shownTitles(widget));

        // Removing every convention is expected to take their events out of the widget too, so
        // after the next refresh the rows are gone and the empty view is back.
        ConventionDAO dao = new ConventionDAO(TestData.context());
        for (Convention c : dao.getAllConventions()) {
            dao.removeConvention(c);
        }
        click(widget, R.id.widget_contimer_refresh);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(Collections.emptyList(), shownTitles(widget));
    }

    /** The picker starts at the saved number; Save stores the new one, updates the widget and returns its id. */
    @Test
    public void configurationSavesTheNumberOfEvents() throws Exception {
        storeEvents();
        // 12 lies inside the picker's range of 5 to 20, so the picker shows it unchanged.
        new ContimerPreferences(TestData.context()).setNumberOfEventsInWidget(12);
        int id = shadowManager().createWidget(ConTimerWidget.class, R.layout.contimer_widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The configure intent carries the widget id, which the activity must hand back in its
        // result intent.
        ActivityController<ConTimerWidgetConfiguration> controller = Robolectric.buildActivity(ConTimerWidgetConfiguration.class, configure).setup();
        ConTimerWidgetConfiguration activity = controller.get();
        NumberPicker picker = (NumberPicker) activity.findViewById(R.id.widget_number_picker);
        assertEquals(12, picker.getCurrent());
        assertEquals(5, picker.getMinValue());
        assertEquals(20, picker.getMaxValue());

        // 6 differs from the saved 12 and is below the seven upcoming events, so the provider's
        // count below shows the new limit.
        picker.setCurrent(6);
        ((Button) activity.findViewById(R.id.widget_config_save)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, new ContimerPreferences(activity).getNumberOfEventsInWidget());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Saving updates the widget, which still shows two rows whatever number is configured.
        assertEquals(Arrays.asList("Eins", "Zwei"), shownTitles(shadowManager().getViewFor(id)));
        Cursor cursor = activity.getContentResolver().query(WidgetContentProvider.CONTENT_URI, null, null, null, null);
        // Seven upcoming events are stored, so a count of 6 shows the query is cut at the new
        // setting.
        assertEquals(6, cursor.getCount());
        cursor.close();
    }

    /** The provider lists only future events, earliest first, as many as configured. */
    @Test
    public void providerListsFutureEventsEarliestFirstUpToTheLimit() throws Exception {
        storeEvents();
        new ContimerPreferences(TestData.context()).setNumberOfEventsInWidget(5);
        // Seven upcoming events and one past event are stored; with a limit of 5 the first five
        // upcoming titles come back.
        Cursor cursor = TestData.context().getContentResolver().query(WidgetContentProvider.CONTENT_URI, null, null, null, null);
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex(WidgetContentProvider.TITLE)));
        }
        cursor.close();
        assertEquals(Arrays.asList("Eins", "Zwei", "Drei", "Vier", "Fünf"), titles);

        // the widget and its list service may query at the same time
        List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        List<Thread> threads = new ArrayList<>();
        // Two threads make 50 queries each, every cursor closed right away.
        for (int t = 0; t < 2; t++) {
            threads.add(new Thread(() -> {
                for (int i = 0; i < 50; i++) {
                    try {
                        TestData.context().getContentResolver().query(WidgetContentProvider.CONTENT_URI, null, null, null, null).close();
                    } catch (Throwable e) {
                        failures.add(e);
                    }
                }
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(Collections.emptyList(), failures);
    }

    /** The list service hands out rows of the next events. */
    @Test
    public void listServiceRowsAreTheNextEvents() throws Exception {
        storeEvents();
        new ContimerPreferences(TestData.context()).setNumberOfEventsInWidget(5);
        // setupService creates the service and runs its onCreate before the factory is requested.
        ConTimerWidgetService service = Robolectric.setupService(ConTimerWidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent(TestData.context(), ConTimerWidgetService.class));
        // The factory's onCreate is called before counting rows, as the framework does; the count
        // is then the configured five.
        factory.onCreate();
        assertEquals(5, factory.getCount());
        // Position 1 is the second upcoming event, id 502, in room "Raum 1".
        RemoteViews row = factory.getViewAt(1);
        // Applying the RemoteViews inflates a real view so its text can be read.
        View view = row.apply(TestData.context(), null);
        assertEquals("Zwei", ((TextView) view.findViewById(R.id.widget_event_title)).getText().toString());
        assertEquals("Raum 1", ((TextView) view.findViewById(R.id.widget_event_room)).getText().toString());
        // The item id is the event's stored id.
        assertEquals(502, factory.getItemId(1));
    }
}
