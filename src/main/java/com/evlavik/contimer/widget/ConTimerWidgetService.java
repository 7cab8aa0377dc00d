/*
 * Hands the widget framework a WidgetEventViewsFactory built with the application context and the
 * intent that asked for it.
 */
package com.evlavik.contimer.widget;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class ConTimerWidgetService extends RemoteViewsService {

    private static final String TAG = ConTimerWidgetService.class.getSimpleName();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.i(TAG, "onGetViewFactory");
        return new WidgetEventViewsFactory(this.getApplicationContext(), intent);
    }
}
