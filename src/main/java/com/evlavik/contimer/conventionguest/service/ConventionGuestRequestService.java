/*
 * Downloads a convention's guest list from the data-center server and stores it locally.
 * getConventionGuests starts a DataPackageReceiver with the convention. Its doInBackground sends
 * an HTTP GET that asks for JSON, reads the body into one string and turns it into
 * RemoteConventionGuest objects through the factory. onPostExecute receives that list, saves it
 * through the DAO and then tells the calling activity that the data is finished.
 */
package com.evlavik.contimer.conventionguest.service;

import android.util.Log;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionguest.RemoteConventionGuest;
import com.evlavik.contimer.conventionguest.data.ConventionGuestFactory;
import com.evlavik.contimer.conventionguest.data.dao.ConventionGuestDAO;
import com.evlavik.contimer.datapackage.activity.RemoteReceiverActivity;
import com.evlavik.contimer.preferences.ContimerPreferences;
import com.evlavik.contimer.util.remote.RemoteDataReceiver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConventionGuestRequestService {

    public void getConventionGuests(RemoteReceiverActivity context, Convention convention) {

        DataPackageReceiver rec = new DataPackageReceiver(context);
        rec.execute(convention);
    }

    private static class DataPackageReceiver extends RemoteDataReceiver<Convention, Void, List<RemoteConventionGuest>> {

        private static final String TAG = DataPackageReceiver.class.getSimpleName();
        /**
         * Marks a response that holds a single guest object under the guest key. The check runs on
         * the raw body text, so the body must begin with exactly these characters for the object
         * branch to run.
         */
        private static final String JSON_CONVENTION_START_OF_STRING_IF_OBJECT = "{\"guest\":{";
        private static final String JSON_CONVENTION_ATTRIBUTE_NAME = "guest";
        private RemoteReceiverActivity context;

        public DataPackageReceiver(RemoteReceiverActivity context) {
            this.context = context;
        }

        @Override
        protected List<RemoteConventionGuest> doInBackground(Convention... conventions) {
            List<RemoteConventionGuest> result = new ArrayList<RemoteConventionGuest>();
            // Only the first convention passed to execute is used.
            Convention convention = conventions[0];
            HttpClient httpClient = new DefaultHttpClient();
            // The URL is the stored preference value joined directly with Guest/ and the id, with
            // no separator added; for example, id 7 ends in Guest/7.
            HttpGet httpGet = new HttpGet(new ContimerPreferences(context).getDataCenterUrl() + "Guest/" + convention.getId());
            httpGet.addHeader("Accept","application/json");

            try {
                HttpResponse response = httpClient.execute(httpGet);
                // Any status other than 200, or a response without an entity, leaves the list
                // empty. That empty list is still stored and confirmed afterwards.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        StringBuilder sb = new StringBuilder();
                        InputStream instream = null;
                        BufferedReader reader = null;
                        try {
                            instream = entity.getContent();
                            reader = new BufferedReader(new InputStreamReader(instream));

                            String line = null;
                            // readLine drops the line breaks, so the body is joined into one line,
                            // which the JSON parser accepts.
                            while ((line = reader.readLine()) != null)
                                sb.append(line);

                        } finally {
                            if (instream != null)
                                instream.close();
                            if (reader != null)
                                reader.close();
                        }

                        // a single guest arrives as an object, several as an array
                        JSONObject json = new JSONObject(sb.toString());
                        if(sb.toString().startsWith(JSON_CONVENTION_START_OF_STRING_IF_OBJECT)) {
                            result.add(ConventionGuestFactory.createFromJSON(json.getJSONObject(JSON_CONVENTION_ATTRIBUTE_NAME), convention));
                        } else {
                            JSONArray arr =  json.getJSONArray(JSON_CONVENTION_ATTRIBUTE_NAME);
                            for(int i = 0; i < arr.length(); i++) {
                                result.add(ConventionGuestFactory.createFromJSON(arr.getJSONObject(i), convention));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Network, I/O and JSON errors are only logged; guests parsed before the error
                // stay in the returned list.
                Log.e(TAG, e.getMessage(), e);
            } finally {
                // abort releases the connection in every case, including after a successful read.
                httpGet.abort();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<RemoteConventionGuest> result) {
            // Storing comes before confirmDataFinished, so the activity is notified only after the
            // rows and photo files exist. This runs even for an empty list.
            ConventionGuestDAO dao = new ConventionGuestDAO(context);
            dao.addConventionGuests(result);
            context.confirmDataFinished();
        }
    }
}
