/*
 * Feeds the home screen widget's list. onCreate and each onDataSetChanged reload the next events
 * from the DAO, limited to the count set in the preferences. getViewAt builds one row per event
 * with the title, the start and end times, the room and the type icon. getCount, getViewAt and
 * getItemId all read the same events list, so a reload changes all three together.
 */
package com.evlavik.contimer.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evlavik.contimer.R;
import com.evlavik.contimer.conventionevent.data.ConventionEventFactory;
import com.evlavik.contimer.conventionevent.data.ExtendedConventionEvent;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.evlavik.contimer.preferences.ContimerPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the widget's event list: the next events, as many as the widget configuration says.
 */
public class WidgetEventViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private List<ExtendedConventionEvent> events = new ArrayList<ExtendedConventionEvent>();

    public WidgetEventViewsFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        // Loads the data at once, so the first getCount already sees it.
        onDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
        int numberOfEvents = new ContimerPreferences(context).getNumberOfEventsInWidget();
        // Replaces the list as a whole instead of filling it in place.
        events = new ConventionEventDAO(context).getNextEvents(numberOfEvents);
    }

    @Override
    public void onDestroy() {
        // Empties the loaded list; a later reload replaces it.
        events.clear();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        ExtendedConventionEvent event = events.get(position);
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.contimer_widget_event_row);
        row.setTextViewText(R.id.widget_event_title, event.getTitle());
        // Start and end clock times joined by a dash, for example 10:00 - 11:00.
        row.setTextViewText(R.id.widget_event_time,
                DateUtils.formatDateTime(context, event.getStartDate().getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR) + " - "
                        + DateUtils.formatDateTime(context, event.getEndDate().getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));
        row.setTextViewText(R.id.widget_event_room, event.getRoom());
        // The cast assumes the type icon is a bitmap; a null icon leaves the row's image view as
        // the layout sets it.
        BitmapDrawable icon = (BitmapDrawable) ConventionEventFactory.getListIconResourceToType(context, event.getConvention(), event.getType());
        if (icon != null) {
            row.setImageViewBitmap(R.id.widget_event_type, icon.getBitmap());
        }
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the widget show its default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // All rows share one layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return events.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the events' own ids, so rows keep their identity across reloads.
        return true;
    }
}
