/*
 * Asks a remote data center for conventions changed since the last check and tells the user about
 * new or changed ones through notifications. checkForUpdates starts the CheckUpdates task only
 * when an active network exists. The task fetches and parses JSON in the background and records
 * the check time in ContimerPreferences when it succeeds. Back on the main thread, it compares
 * each returned convention with the local database. Tapping or dismissing a notification
 * broadcasts the convention to UpdateConventionReceiver, which writes it; this file itself stores
 * nothing in the database.
 */
package com.evlavik.contimer.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evlavik.contimer.R;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.ConventionFactory;
import com.evlavik.contimer.convention.data.RemoteConvention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.preferences.ContimerPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConventionDataUpdater {
    private final static String TAG = ConventionDataUpdater.class.getSimpleName();
    
    private Context context;

    public ConventionDataUpdater(Context context) {
        this.context = context;
    }

    /**
     * Returns as soon as the task is started; the fetch runs asynchronously, so its outcome shows
     * only as notifications and as the stored update time.
     */
    public boolean checkForUpdates() {
        boolean result = false;
        // --- if network is available ---
        if (isNetworkAvailable()) {
            Log.i(TAG, "Network available");
            new CheckUpdates(context).execute(new ContimerPreferences(context).getLastConventionDataUpdateTime());
        }

        return result;
    }

    public void updateConventionData() {

    }

    /**
     * Checks only that an active network exists, not that it is connected or that the data center
     * can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
    
    /**
     * A static nested class, so the task holds no reference to the outer updater and keeps its own
     * context instead. Its input is a calendar, and its result is the list of parsed remote
     * conventions.
     */
    private static class CheckUpdates extends AsyncTask<GregorianCalendar, Void, List<RemoteConvention>> {
        private final static String TAG = CheckUpdates.class.getSimpleName();
        
        private Context context;

        public CheckUpdates(Context context) {
            this.context = context;
        }
        
        /**
         * A response whose text begins with this prefix holds one convention object under the key;
         * any other response is read as an array under the same key. Example: {"convention":{...}}
         * yields one item, and {"convention":[{...},{...}]} yields two.
         */
        private final static String JSON_CONVENTION_START_OF_STRING_IF_OBJECT = "{\"convention\":{";
        private final static String JSON_CONVENTION_ATTRIBUTE_NAME = "convention";
        
        @Override
        protected List<RemoteConvention> doInBackground(GregorianCalendar... params) {
            List<RemoteConvention> result = new ArrayList<RemoteConvention>();

            HttpClient httpClient = new DefaultHttpClient();
            ContimerPreferences prefService = new ContimerPreferences(context);
            
            // The since-time is appended as epoch milliseconds, giving for example base +
            // "Convention/Changed/0" on the first run.
            String url = prefService.getDataCenterUrl() + "Convention/Changed/"+prefService.getLastConventionDataUpdateTime().getTimeInMillis();

            Log.i(TAG, url+" "+prefService.getLastConventionDataUpdateTime());
            HttpGet httpGet = new HttpGet(url);
            // taken before the request, so that no change made meanwhile is missed next time
            GregorianCalendar checkTime = new GregorianCalendar();

            httpGet.addHeader("Accept", "application/json");

            try {
                Log.i(TAG, "Before execute");
                // A failure anywhere in the request, the reading or the JSON parsing is caught
                // below and logged, and the stored update time stays as it was, so the next check
                // asks for the same range.
                HttpResponse response = httpClient.execute(httpGet);
                Log.i(TAG, response.getStatusLine().toString());
                
                // A non-200 status or a missing entity leaves the result empty and does not move
                // the update time forward.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();

                    if (entity != null) {
                        // A Simple JSON Response Read
                        StringBuilder sb = new StringBuilder();
                        InputStream instream = null;
                        BufferedReader reader = null;

                        try {
                            instream = entity.getContent();
                            reader = new BufferedReader(new InputStreamReader(instream));
                            String line;
                            // readLine drops the line breaks, so the body is joined into one
                            // string without them before parsing.
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                        } finally {
                            if (instream != null) {
                                instream.close();
                            }
                            if (reader != null) {
                                reader.close();
                            }
                        }

                        // Parsed before the shape test, so malformed text throws here and neither
                        // result items nor a new update time are produced.
                        JSONObject json = new JSONObject(sb.toString());
                        
                        if (sb.toString().startsWith(JSON_CONVENTION_START_OF_STRING_IF_OBJECT)) {
                            result.add(ConventionFactory.createFromJSON(json.getJSONObject(JSON_CONVENTION_ATTRIBUTE_NAME)));
                        } else {
                            JSONArray arr = json.getJSONArray(JSON_CONVENTION_ATTRIBUTE_NAME);
                            
                            for (int i = 0;i < arr.length();i++) {
                                result.add(ConventionFactory.createFromJSON(arr.getJSONObject(i)));
                            }
                        }
                        
                        Log.i(TAG, "Results "+result.size());
                        // Saved only after the whole body has parsed into conventions.
                        prefService.setLastConventionDataUpdateTime(checkTime);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                // Runs whether the request succeeded or failed, so the connection is released in
                // every case.
                httpGet.abort();
            }

            return result;
        }

        /**
         * Runs on the main thread after doInBackground; an empty list, such as after an error,
         * posts nothing.
         */
        @Override
        protected void onPostExecute(List<RemoteConvention> result) {
            ConventionDAO dao = new ConventionDAO(context);
            
            for (RemoteConvention con : result) {
                // A convention id that is not found locally marks a new convention; one that is
                // found goes to the change-time comparison.
                Convention c = dao.getConventionById(con.getId());
                // new convention
                if (c == null) {
                    Log.i(TAG, "send new notification");
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    
                    // The tag and the id both come from the convention id, so a later notification
                    // for the same convention replaces the earlier one.
                    Notification note = buildNewConventionNotification(context, con);
                    
                    // --- send the notification ---
                    mNotificationManager.notify(Long.toString(con.getId()), (int) con.getId(), note);
                    
                } else {
                    // A change notification is posted only when the remote change time is more
                    // than 10000 ms later than the stored one. Example: stored 1000 and remote
                    // 12000 gives 11000, so it is shown; remote 5000 gives 4000, so nothing is
                    // shown.
                    if (con.getChange().getTime()-c.getChange().getTime() > 10000l) {
                        
                        Log.i(TAG, "send change notification");
                        
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        
                        Notification note = buildChangeConventionNotification(context, con);
                        
                        // --- send the notification ---
                        mNotificationManager.notify(Long.toString(con.getId()), (int) con.getId(), note);
                        
                    }
                }
            }
        }
        
        /**
         * The request code is the convention id with FLAG_CANCEL_CURRENT, so a newer notification
         * for the same convention replaces the pending broadcast and the convention data bundled
         * in it. The content and delete intents are the same, so opening or dismissing the
         * notification sends the convention to UpdateConventionReceiver.
         */
        private Notification buildNewConventionNotification(Context context, RemoteConvention con) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            
            Intent intent = new Intent(context, UpdateConventionReceiver.class);

            Bundle newBundle = new Bundle();
            ConventionFactory.putInBundle(con, newBundle);

            intent.putExtras(newBundle);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context.getApplicationContext(), (int) con.getId(), intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            
            // The convention title is passed as a format argument into the text string resource.
            builder.setAutoCancel(true)
            .setContentTitle(context.getResources().getString(R.string.new_convention_notification_title))
            .setContentText(context.getResources().getString(R.string.new_convention_notification_content_text, con.getTitle()))
            .setSmallIcon(R.drawable.ic_menu_notification_icon).setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent).setDeleteIntent(pendingIntent);

            return builder.getNotification();
        }
        
        /**
         * Builds the same notification as the new-convention builder, but with the change title
         * and change text resources.
         */
        private Notification buildChangeConventionNotification(Context context, RemoteConvention con) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            
            Intent intent = new Intent(context, UpdateConventionReceiver.class);

            Bundle newBundle = new Bundle();
            ConventionFactory.putInBundle(con, newBundle);

            intent.putExtras(newBundle);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context.getApplicationContext(), (int) con.getId(), intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            
            builder.setAutoCancel(true)
            .setContentTitle(context.getResources().getString(R.string.change_convention_notification_title))
            .setContentText(context.getResources().getString(R.string.change_convention_notification_content_text, con.getTitle()))
            .setSmallIcon(R.drawable.ic_menu_notification_icon).setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent).setDeleteIntent(pendingIntent);

            return builder.getNotification();
        }
    }
}
