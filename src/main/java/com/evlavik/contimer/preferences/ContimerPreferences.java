/*
 * Wraps the app's default SharedPreferences to read and write four stored values: the time of the
 * last convention data check, a widget event count, a widget today-only flag, and the data center
 * base address. Each getter and setter opens the default preferences from the stored context on
 * every call, so the values are shared with any other code that reads the same keys. Setters write
 * through commit, which saves synchronously before returning.
 */
package com.evlavik.contimer.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.GregorianCalendar;

public class ContimerPreferences {
    private static final String LAST_CONVENTION_DATA_UPDATE_TIME = "last_convention_data_update_time";
    private static final String NUMBER_OF_EVENTS_IN_WIDGET = "number_of_events_in_widget";
    private static final String ONLY_TODAY_EVENTS_IN_WIDGET = "only_today_events_in_widget";
    private static final String DATA_CENTER_URL = "data_center_url";
    /** Base address of the ConTimer data center's resources. */
    private static final String DEFAULT_DATA_CENTER_URL = "http://203.0.113.10:8080/ConTimerDataCenter/resources/";
    /**
     * Used only to find the default preferences; the object keeps it for its whole lifetime.
     */
    private Context context;
    
    public ContimerPreferences(Context context) {
        this.context = context;
    }

    /**
     * When nothing was stored, the default of 0 gives a calendar set to the epoch, so the first
     * update check sends 0 as its since-time.
     */
    public GregorianCalendar getLastConventionDataUpdateTime() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        long lastTime = settings.getLong(LAST_CONVENTION_DATA_UPDATE_TIME, 0);
        
        GregorianCalendar result = new GregorianCalendar();
        result.setTimeInMillis(lastTime);
        
        return result;
    }

    /**
     * Only the instant in milliseconds is kept; the calendar's time zone is lost, and the getter
     * rebuilds the instant in the default zone.
     */
    public void setLastConventionDataUpdateTime(GregorianCalendar cal) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong(LAST_CONVENTION_DATA_UPDATE_TIME, cal.getTimeInMillis());
        
        editor.commit();
    }

    /**
     * Falls back to 10 when no value was ever saved; no range is checked on read or write.
     */
    public int getNumberOfEventsInWidget() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getInt(NUMBER_OF_EVENTS_IN_WIDGET, 10);
    }
    
    public void setNumberOfEventsInWidget(int numberOfEvents) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(NUMBER_OF_EVENTS_IN_WIDGET, numberOfEvents);
        
        editor.commit();
    }


    /**
     * Defaults to false when the flag was never set.
     */
    public boolean getOnlyTodayEventsInWidget() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getBoolean(ONLY_TODAY_EVENTS_IN_WIDGET, false);
    }

    
    public void setOnlyTodayEventsInWidget(boolean onlyToday) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(ONLY_TODAY_EVENTS_IN_WIDGET, onlyToday);
        
        editor.commit();
    }

    /**
     * Returns the saved base address, or the default when none was saved; ConventionDataUpdater
     * appends resource paths straight onto it, so it needs to end with a slash.
     */
    public String getDataCenterUrl() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getString(DATA_CENTER_URL, DEFAULT_DATA_CENTER_URL);
    }

    /**
     * The new address takes effect on the next update check, because each check reads it again.
     */
    public void setDataCenterUrl(String url) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(DATA_CENTER_URL, url);

        editor.commit();
    }
    
}
