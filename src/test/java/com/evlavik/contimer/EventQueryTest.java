/*
 * Runs one table of filter cases against both ConventionEventDAO queries, the timetable and the
 * day's filtered events, on the same stored data. It compares the returned _id values in order.
 * The data are five events spread over two conventions, two days and three types, one event
 * without a type, and event 2 carries an alarm.
 */
package com.evlavik.contimer;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.conventionevent.data.EventType;
import com.evlavik.contimer.conventionevent.data.EventTypeFilter;
import com.evlavik.contimer.conventionevent.data.SelectableEventType;
import com.evlavik.contimer.database.dao.ConventionEventDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The filters of the timetable and timeline queries: day, types, none selected, search, only selected. */
@RunWith(RobolectricTestRunner.class)
public class EventQueryTest {

    private static List<SelectableEventType> types(boolean talk, boolean show) {
        // Two types, TALK and SHOW, each selected or not according to its flag.
        return Arrays.asList(new SelectableEventType(new EventType("TALK", 0), talk), new SelectableEventType(new EventType("SHOW", 0), show));
    }

    private static List<Long> ids(Cursor cursor) {
        List<Long> ids = new ArrayList<>();
        // Collects _id in cursor order, so the cases check order as well as membership, then
        // closes the cursor.
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void bothQueriesFilterByDayTypeSearchAndAlarm() throws Exception {
        Convention con = TestData.storeConvention(20, "Con", TestData.at(0, 0, 0), TestData.at(1, 23, 0));
        Convention other = TestData.storeConvention(21, "Andere", TestData.at(0, 0, 0), TestData.at(1, 23, 0));
        TestData.storeEvent(con, 1, "Vortrag Drachen", "A", "TALK", TestData.at(0, 10, 0), 60, false);
        TestData.storeEvent(con, 2, "Show", "B", "SHOW", TestData.at(0, 11, 0), 60, false);
        // Has no type; only the case with no type selected lists it.
        TestData.storeEvent(con, 3, "Ohne Art", "A", null, TestData.at(0, 12, 0), 60, false);
        TestData.storeEvent(con, 4, "Vortrag morgen", "A", "TALK", TestData.at(1, 10, 0), 60, false);
        // Belongs to the other convention at the same time as event 1, so no case may list it.
        TestData.storeEvent(other, 5, "Fremd", "A", "TALK", TestData.at(0, 10, 0), 60, false);
        ConventionEventDAO dao = new ConventionEventDAO(TestData.context());
        // The only event with an alarm, which the SELECTED case picks out.
        dao.setAlarmOfEventTo(con, 2, ConventionEvent.VIBRATION_ALARM_STATUS);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long today = TestData.at(0, 0, 0).getTimeInMillis();
        long tomorrow = TestData.at(1, 0, 0).getTimeInMillis();
        String sort = "EVENT_ROOM_SORT_ORDER, START_TIME";

        for (boolean timetable : new boolean[] {true, false}) {
            // Today with both types gives 1 and 2: event 3 has no type, 4 is tomorrow, and 5
            // belongs to convention 21. With no type selected, only the untyped event 3 remains.
            // The lowercase search "drachen" finds "Vortrag Drachen".
            Object[][] cases = {
                    {types(true, true), today, "", EventTypeFilter.ALL, Arrays.asList(1L, 2L)},
                    {types(true, true), tomorrow, "", EventTypeFilter.ALL, Arrays.asList(4L)},
                    {types(false, true), today, "", EventTypeFilter.ALL, Arrays.asList(2L)},
                    {types(false, false), today, "", EventTypeFilter.ALL, Arrays.asList(3L)},
                    {types(true, true), today, "drachen", EventTypeFilter.ALL, Arrays.asList(1L)},
                    {types(true, true), today, "", EventTypeFilter.SELECTED, Arrays.asList(2L)},
            };
            for (Object[] c : cases) {
                // Each case row holds mixed types, so the list is cast back unchecked.
                @SuppressWarnings("unchecked")
                List<SelectableEventType> selected = (List<SelectableEventType>) c[0];
                Cursor cursor = timetable
                        ? dao.getTimeTableData(con, selected, day, (Long) c[1], (String) c[2], (EventTypeFilter) c[3], sort)
                        : dao.getFilteredEventsAtDay(con, selected, day, (Long) c[1], (String) c[2], (EventTypeFilter) c[3], sort);
                assertEquals(c[4], ids(cursor));
            }
        }
    }
}
