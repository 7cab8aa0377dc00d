/*
 * Configuration screen shown when a widget is added: the user picks how many upcoming events the
 * widget loads, from 5 to 20, starting from the saved preference. On save the count is stored in
 * ContimerPreferences, where WidgetContentProvider reads it as its query limit. The widget id is
 * then returned with RESULT_OK and an update broadcast makes ConTimerWidget reload.
 */
package com.evlavik.contimer.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;

import com.elratro.numberpicker.NumberPicker;
import com.evlavik.contimer.R;
import com.evlavik.contimer.activity.ConTimerActivity;
import com.evlavik.contimer.preferences.ContimerPreferences;

public class ConTimerWidgetConfiguration extends ConTimerActivity implements View.OnClickListener {
    private int awID;
    private AppWidgetManager awm;
    private Context context;
    private NumberPicker numberPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contimer_widget_config);

        Button save = (Button) findViewById(R.id.widget_config_save);
        save.setOnClickListener(this);

        context = this;

        numberPicker = (NumberPicker) findViewById(R.id.widget_number_picker);
        numberPicker.setRange(5, 20);

        ContimerPreferences preferences = new ContimerPreferences(context);
        numberPicker.setCurrent(preferences.getNumberOfEventsInWidget());

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // INVALID_APPWIDGET_ID is used when the launching intent has extras but no widget id.
            awID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            finish();
        }

        awm = AppWidgetManager.getInstance(context);
    }

    @Override
    public void onClick(View v) {
        // Save WidgetConfiguration
        ContimerPreferences preferences = new ContimerPreferences(context);
        preferences.setNumberOfEventsInWidget(numberPicker.getCurrent());

        // Push the widget layout to the configured widget
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.contimer_widget);
        // Pushes the bare widget layout; rows and click intents are filled in by the update
        // broadcast below.
        awm.updateAppWidget(awID, views);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, awID);
        setResult(RESULT_OK, resultValue);

        Intent intent = new Intent(context, ConTimerWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = {awID};
        // Carrying the id in EXTRA_APPWIDGET_IDS lets AppWidgetProvider.onReceive pass it on to
        // ConTimerWidget.onUpdate.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        finish();
    }
}
