/*
 * Drives a home-screen widget that shows two upcoming convention events at a time and lets the
 * user page through them with up and down arrows. Each redraw in onUpdate queries
 * WidgetContentProvider, copies the rows into events and clamps index. It then builds one
 * RemoteViews per widget id with the rows, arrow images and click intents. The arrows and the
 * refresh button broadcast back to this class with an "index" extra, and onReceive reads it into
 * index before calling onUpdate for every widget of this provider, so the position shown travels
 * in the intents from one broadcast to the next.
 */
package com.evlavik.contimer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.evlavik.contimer.R;
import com.evlavik.contimer.StartActivity;
import com.evlavik.contimer.conventionevent.data.ConventionEventFactory;

import java.util.ArrayList;
import java.util.List;

public class ConTimerWidget extends AppWidgetProvider {

    private static final String TAG = ConTimerWidget.class.getSimpleName();

    /**
     * Position in events of the first row shown; the second row, when there is one, is index + 1.
     */
    private int index;

    /**
     * Rows copied from the provider on every onUpdate, one String array per event.
     */
    private List<String[]> events = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs before the extra is read below, so any onUpdate it triggers for an
        // intent carrying EXTRA_APPWIDGET_IDS still sees the earlier value of index.
        super.onReceive(context, intent);
        // The arrow and refresh intents built in onUpdate carry no EXTRA_APPWIDGET_IDS, so this
        // explicit onUpdate over every id of this provider is what redraws the widgets after a
        // tap.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            Bundle b = intent.getExtras();
            index = b.getInt("index", 0);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, ConTimerWidget.class);
            onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
        } else if (intent.getAction().equals("com.evlavik.contimer.widget.EVENT_UP") || intent.getAction().equals("com.evlavik.contimer.widget.EVENT_DOWN")) {
            // The direction is already encoded in the extra (index - 1 for up, index + 1 for
            // down), so both paging actions share this handling.
            Bundle b = intent.getExtras();
            index = b.getInt("index");
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, ConTimerWidget.class);
            onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int WIDGET_ELEMENTS = appWidgetIds.length;
        // The list is rebuilt from scratch on each update, so rows from an earlier call never
        // linger.
        events.clear();

        Cursor cursor = context.getContentResolver().query(WidgetContentProvider.CONTENT_URI, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                // Column 0 is the provider's _id and is skipped; columns 1 to 5 are title, time,
                // room, list icon path and type.
                String[] r = new String[]{cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)};
                events.add(r);
            }
        } finally {
            cursor.close();
        }

        // Resets a position that no longer fits the freshly read list: index 5 with 3 events
        // becomes 0, and with no events size - 1 is -1, so index also ends at 0.
        if (index > events.size() - 1) {
            index = 0;
        }

        for (int i = 0; i < WIDGET_ELEMENTS; i++) {
            int widgetId = appWidgetIds[i];

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.contimer_widget);

            remoteViews.removeAllViews(R.id.widget_current_event_list);
            // The empty view is shown only when the provider returned no rows; otherwise
            // addEventView fills the list container.
            if (!events.isEmpty()) {
                remoteViews.setViewVisibility(R.id.widget_current_event_list_empty_view, View.GONE);
                addEventView(context, remoteViews);
            } else {
                remoteViews.setViewVisibility(R.id.widget_current_event_list_empty_view, View.VISIBLE);
            }

            // Launch App on Click ConTimer Logo
            Intent launchAppIntent = new Intent(context, StartActivity.class);
            PendingIntent launchAppPendingIntent = PendingIntent.getActivity(context, 0, launchAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_contimer_icon, launchAppPendingIntent);

            // Show events UP
            if (index == 0) {
                // At the first event there is nothing above, so the arrow is drawn inactive.
                remoteViews.setImageViewResource(R.id.widget_events_up, R.drawable.ic_arrow_up_inactive);

                // Inactive arrow only re-sends the current index
                Intent iup = new Intent(context, ConTimerWidget.class);
                iup.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                iup.putExtra("index", index);
                // Request code 0 is shared by the arrows' PendingIntents. They stay distinct
                // because their actions differ. The two inactive arrows share an action, and
                // FLAG_UPDATE_CURRENT makes them one PendingIntent, but both carry the same index;
                // the refresh has a request code of its own, so its index 0 does not replace it.
                PendingIntent piup = PendingIntent.getBroadcast(context, 0, iup,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // attach an on-click listener to the icon
                remoteViews.setOnClickPendingIntent(R.id.widget_events_up, piup);
            } else {
                remoteViews.setImageViewResource(R.id.widget_events_up, R.drawable.ic_arrow_up);

                Intent iup = new Intent(context, ConTimerWidget.class);
                iup.setAction("com.evlavik.contimer.widget.EVENT_UP");
                // Tapping up asks for a window starting one event earlier.
                iup.putExtra("index", index - 1);
                PendingIntent piup = PendingIntent.getBroadcast(context, 0, iup,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // attach an on-click listener to the icon
                remoteViews.setOnClickPendingIntent(R.id.widget_events_up, piup);

            }

            // Show events DOWN
            if (index >= events.size() - 2) {
                // Two rows are shown, so the last window starts at size - 2: with 5 events, index
                // 3 shows events 3 and 4 and this arrow goes inactive, while index 2 still sends
                // 3. With 0 or 1 events the bound is negative and the arrow is always inactive.
                remoteViews.setImageViewResource(R.id.widget_events_down, R.drawable.ic_arrow_down_inactive);

                // Inactive arrow only re-sends the current index
                Intent idown = new Intent(context, ConTimerWidget.class);
                idown.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                idown.putExtra("index", index);
                PendingIntent pidown = PendingIntent.getBroadcast(context, 0, idown,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // attach an on-click listener to the icon
                remoteViews.setOnClickPendingIntent(R.id.widget_events_down, pidown);
            } else {
                remoteViews.setImageViewResource(R.id.widget_events_down, R.drawable.ic_arrow_down);
                Intent idown = new Intent(context, ConTimerWidget.class);
                idown.setAction("com.evlavik.contimer.widget.EVENT_DOWN");
                // The check above guarantees index + 1 is still a valid row.
                idown.putExtra("index", index + 1);
                PendingIntent pidown = PendingIntent.getBroadcast(context, 0, idown,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // attach an on-click listener to the icon
                remoteViews.setOnClickPendingIntent(R.id.widget_events_down, pidown);

            }

            // Refresh
            Intent refreshIntent = new Intent(context, ConTimerWidget.class);
            refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Refresh re-reads the provider and jumps back to the first upcoming event.
            refreshIntent.putExtra("index", 0);
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 1, refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_contimer_refresh, refreshPendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Shows a short toast when widgets of this provider are removed.
        Toast.makeText(context, "Bye bye", Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds at most two rows to the list container: the event at index and, if it exists, the one
     * after it. The icon returned by ConventionEventFactory must be a BitmapDrawable, since it is
     * cast to take its bitmap for the RemoteViews.
     */
    private void addEventView(Context context, RemoteViews remoteViews) {
        if (index < events.size()) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.contimer_widget_event_row);
            String[] event = events.get(index);
            row.setTextViewText(R.id.widget_event_title, event[0]);
            row.setTextViewText(R.id.widget_event_time, event[1]);
            row.setTextViewText(R.id.widget_event_room, event[2]);
            row.setImageViewBitmap(R.id.widget_event_type,
                    ((BitmapDrawable) ConventionEventFactory.getListIconResourceToType(context, event[3], event[4])).getBitmap());
            remoteViews.addView(R.id.widget_current_event_list, row);

            if (index < events.size() - 1) {
                RemoteViews row2 = new RemoteViews(context.getPackageName(), R.layout.contimer_widget_event_row);
                String[] event2 = events.get(index + 1);
                row2.setTextViewText(R.id.widget_event_title, event2[0]);
                row2.setTextViewText(R.id.widget_event_time, event2[1]);
                row2.setTextViewText(R.id.widget_event_room, event2[2]);
                row2.setImageViewBitmap(R.id.widget_event_type,
                        ((BitmapDrawable) ConventionEventFactory.getListIconResourceToType(context, event2[3], event2[4])).getBitmap());
                remoteViews.addView(R.id.widget_current_event_list, row2);
            }
        }
    }
}
