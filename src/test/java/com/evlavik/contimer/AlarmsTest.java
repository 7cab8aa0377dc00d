/*
 * Robolectric tests of event alarms over data that TestData stores. Setup stores two conventions
 * and makes the later one current. The timetable tests open ConventionTimeTable, step to tomorrow
 * and click the status icons in the cells. They then check the stored alarm type, the icon, the
 * next alarm in the shadow AlarmManager and the notifications it posts. The DAO tests call the
 * scheduling rules directly with events placed minutes from now.
 */
package com.evlavik.contimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlavik.contimer.activity.ConventionTimeTable;
import com.evlavik.contimer.adapter.MyPagerAdapter;
import com.evlavik.contimer.application.ConTimerApplication;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.conventionevent.data.EventAlarm;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.evlavik.contimer.event.view.TimeTableEventView;
import com.evlavik.contimer.services.AlarmReceiver;
import com.evlavik.contimer.view.ObservableScrollView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Alarms of marked events: the status icon, the scheduler, the notification and stopping it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private Convention convention;
    private Convention earlier;
    private AlarmManager alarms;
    private NotificationManager notifications;

    /** Two stored conventions; only the later one gets alarms, tomorrow at 10:00 and 14:00. */
    @Before
    public void storeConventions() throws Exception {
        TestData.noNetwork();
        // TestData.at takes a day offset from today, an hour and a minute; the first convention
        // runs from today 00:00 to 23:00 two days on.
        earlier = TestData.storeConvention(40, "Ohne Alarm", TestData.at(0, 0, 0), TestData.at(2, 23, 0));
        // This event is never given an alarm, so every alarm the tests see belongs to convention
        // 41.
        TestData.storeEvent(earlier, 400, "Nie", "A", "TALK", TestData.at(1, 9, 0), 60, false);
        convention = TestData.storeConvention(41, "Mit Alarm", TestData.at(0, 1, 0), TestData.at(2, 23, 0));
        TestData.storeEvent(convention, 410, "Erster", "Saal", "TALK", TestData.at(1, 10, 0), 60, false);
        TestData.storeEvent(convention, 411, "Zweiter", "Saal", "SHOW", TestData.at(1, 14, 0), 60, false);
        ((ConTimerApplication) TestData.context()).setCurrentConvention(convention);
        alarms = (AlarmManager) TestData.context().getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) TestData.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static TimeTableEventView cell(ConventionTimeTable timetable, int index) {
        MyPagerAdapter adapter = (MyPagerAdapter) ((ViewPager) timetable.findViewById(R.id.convention_time_table)).getAdapter();
        // Walks the first page of the pager: child 1 is the scroll view, its only child the column
        // of cells, and index picks a child of that column.
        return (TimeTableEventView) ((LinearLayout) ((ObservableScrollView) adapter.getViews().get(0).getChildAt(1)).getChildAt(0)).getChildAt(index);
    }

    private ConventionTimeTable tomorrowsTimetable() {
        ConventionTimeTable timetable = Robolectric.buildActivity(ConventionTimeTable.class).setup().get();
        // The convention's events are all tomorrow, so the timetable steps one day forward before
        // cells are looked up.
        shadowOf(timetable).clickMenuItem(R.id.next_day_menu_item);
        return timetable;
    }

    private ShadowAlarmManager.ScheduledAlarm scheduled() {
        // Only the next alarm is checked; null means none is scheduled.
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    private void setAlarm(long eventId, String status) {
        new ConventionEventDAO(TestData.context()).setAlarmOfEventTo(convention, eventId, status);
    }

    /** Click cycles OFF, MARKED, VIBRATION, STANDARD; long click turns it OFF; stored, shown and scheduled. */
    @Test
    public void statusIconCyclesTheAlarmAndSchedulesIt() throws Exception {
        ConventionTimeTable timetable = tomorrowsTimetable();
        ImageView status = (ImageView) cell(timetable, 0).findViewById(R.id.event_status);
        // Expected status after each click, starting from OFF; the fifth click wraps past OFF back
        // to MARKED.
        String[] cycle = {ConventionEvent.MARKED_ALARM_STATUS, ConventionEvent.VIBRATION_ALARM_STATUS,
                ConventionEvent.STANDARD_ALARM_STATUS, ConventionEvent.OFF_ALARM_STATUS, ConventionEvent.MARKED_ALARM_STATUS};
        int[] icons = {R.drawable.ic_marked, R.drawable.ic_vibration, R.drawable.ic_alarm_call, R.drawable.ic_no_alarm, R.drawable.ic_marked};
        for (int i = 0; i < cycle.length; i++) {
            status.performClick();
            assertEquals(cycle[i], TestData.storedEvent(convention, 410).getAlarmType());
            // The drawable must be created from the matching resource, which Robolectric records.
            assertEquals(icons[i], shadowOf(status.getDrawable()).getCreatedFromResId());
        }
        // Runs the pending main-thread work, so the timetable's refresh and the scheduling are
        // done before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // the open timetable has drawn the stored status again
        assertEquals(ConventionEvent.MARKED_ALARM_STATUS, cell(timetable, 0).getEvent().getAlarmType());
        // The alarm is set 30 minutes before the 10:00 start, at 09:30 tomorrow, and its intent
        // carries the event id under EventId.
        assertEquals(TestData.at(1, 9, 30).getTimeInMillis(), scheduled().triggerAtTime);
        assertEquals(410, shadowOf(scheduled().operation).getSavedIntent().getLongExtra("EventId", -1));

        // A long click sets the event OFF from any status; with no other event marked, nothing
        // stays scheduled.
        status.performLongClick();
        assertEquals(ConventionEvent.OFF_ALARM_STATUS, TestData.storedEvent(convention, 410).getAlarmType());
        assertNull(scheduled());
    }

    /** The alarm the scheduler set posts the notification with title and room, and schedules the next. */
    @Test
    public void firedAlarmNotifiesAndSchedulesTheNext() throws Exception {
        ConventionTimeTable timetable = tomorrowsTimetable();
        ImageView first = (ImageView) cell(timetable, 0).findViewById(R.id.event_status);
        // Two clicks give the first event VIBRATION; the three clicks below give the other cell
        // STANDARD.
        first.performClick();
        first.performClick();
        ImageView second = (ImageView) cell(timetable, 2).findViewById(R.id.event_status);
        for (int i = 0; i < 3; i++) {
            second.performClick();
        }
        // Event 410's 09:30 alarm is next, and sending its PendingIntent delivers it as if the
        // alarm had gone off.
        PendingIntent fired = scheduled().operation;
        fired.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Notifications are tagged with the convention id as text and numbered with the event id.
        Notification note = shadowOf(notifications).getNotification("41", 410);
        assertEquals("Erster", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Saal", note.extras.getString(Notification.EXTRA_TEXT));
        // The VIBRATION status gives this pattern and no sound.
        assertArrayEquals(new long[] {0, 100, 200, 400, 200, 400}, note.vibrate);
        assertNull(note.sound);

        // the first event still comes first until its notification is stopped
        assertEquals(410, shadowOf(scheduled().operation).getSavedIntent().getLongExtra("EventId", -1));
    }

    /** The notification's intent, also after a later alarm's, stops the event's notifications, the timetable refreshes, the next alarm is set. */
    @Test
    public void stoppedNotificationMovesToTheNextAlarm() throws Exception {
        ConventionTimeTable timetable = tomorrowsTimetable();
        // The statuses are written directly through the DAO, not through the icons.
        setAlarm(410, ConventionEvent.VIBRATION_ALARM_STATUS);
        setAlarm(411, ConventionEvent.STANDARD_ALARM_STATUS);
        // Running the looper lets the open timetable pick up the stored statuses, so the next
        // click moves 410 from VIBRATION to STANDARD.
        shadowOf(Looper.getMainLooper()).idle();
        ((ImageView) cell(timetable, 0).findViewById(R.id.event_status)).performClick();
        scheduled().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification note = shadowOf(notifications).getNotification("41", 410);
        // STANDARD gives the notification a sound.
        assertNotNull(note.sound);
        // a second event's alarm fires before the first notification is dismissed
        Intent second = new Intent(shadowOf(scheduled().operation).getSavedIntent()).putExtra("EventId", 411L);
        TestData.context().sendBroadcast(second);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification("41", 411));

        // Dismissing 410's notification runs its delete intent; the next alarm is then 411 at
        // 13:30, 30 minutes before its 14:00 start.
        note.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(411, shadowOf(scheduled().operation).getSavedIntent().getLongExtra("EventId", -1));
        assertEquals(TestData.at(1, 13, 30).getTimeInMillis(), scheduled().triggerAtTime);

        // turning the alarm off in the open timetable cancels its notification
        ((ImageView) cell(timetable, 0).findViewById(R.id.event_status)).performLongClick();
        // Lets the cancellation that follows the long click run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification("41", 410));
    }

    /** The alarm time: 30 minutes before the start, or at the cutoff 5 minutes from now; nearer and stopped events are skipped. */
    @Test
    public void nextAlarmTimeRules() throws Exception {
        ConventionEventDAO dao = new ConventionEventDAO(TestData.context());
        // soon starts in 3 minutes, inside the 5-minute cutoff; near starts in 20 minutes, so its
        // 30-minute lead has already passed.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 3);
        Calendar near = Calendar.getInstance();
        near.add(Calendar.MINUTE, 20);
        near.set(Calendar.MILLISECOND, 0);
        Convention con = TestData.storeConvention(42, "Regeln", TestData.at(-1, 0, 0), TestData.at(3, 0, 0));
        TestData.storeEvent(con, 420, "Gleich", "A", "TALK", soon, 30, false);
        TestData.storeEvent(con, 421, "Bald", "A", "TALK", near, 30, false);
        TestData.storeEvent(con, 422, "Später", "A", "TALK", TestData.at(2, 10, 0), 30, false);
        for (long id = 420; id <= 422; id++) {
            dao.setAlarmOfEventTo(con, id, ConventionEvent.MARKED_ALARM_STATUS);
        }

        // 420 starts too soon and is skipped, and 421's lead time has passed, so it gets the
        // cutoff as a NOTIFICATION alarm; the 5-second margin allows for the test's run time.
        EventAlarm alarm = dao.getNextEventAlarmTime(con);
        assertEquals(421, alarm.getEventId());
        assertEquals(EventAlarm.EventAlarmType.NOTIFICATION, alarm.getType());
        long cutoff = System.currentTimeMillis() + 5 * 60 * 1000;
        assertTrue(Math.abs(alarm.getTime() - cutoff) < 5000);

        // Once 421's notifications are stopped it no longer counts, so 422, which starts at 10:00
        // two days on, gets its alarm at 09:30.
        dao.stopNotificationsForEventById(con, 421);
        alarm = dao.getNextEventAlarmTime(con);
        assertEquals(422, alarm.getEventId());
        assertEquals(TestData.at(2, 9, 30).getTimeInMillis(), alarm.getTime());

        dao.setAlarmOfEventTo(con, 422, ConventionEvent.OFF_ALARM_STATUS);
        // With 422 off and the other two skipped or stopped, a time of -1 stands for no alarm.
        assertEquals(-1, dao.getNextEventAlarmTime(con).getTime());
    }

    /** An alarm for an event no longer stored posts nothing. */
    @Test
    public void alarmForAMissingEventNotifiesNothing() throws Exception {
        setAlarm(410, ConventionEvent.MARKED_ALARM_STATUS);
        // Schedules 410's alarm so that its real intent can be reused.
        new com.evlavik.contimer.eventscheduler.EventScheduler().setUpNextEvent(TestData.context());
        android.content.Intent intent = shadowOf(scheduled().operation).getSavedIntent();
        // After the convention is removed, the receiver gets an intent that names an event no
        // longer stored.
        new com.evlavik.contimer.convention.data.doa.ConventionDAO(TestData.context()).removeConvention(convention);
        new AlarmReceiver().onReceive(TestData.context(), intent);
        // Not a single notification may be posted.
        assertEquals(0, shadowOf(notifications).size());
    }
}
