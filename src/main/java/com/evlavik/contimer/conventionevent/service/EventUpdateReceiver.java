/*
 * Keeps the local events of one convention in step with the data center. It fetches the
 * convention's events as JSON, then inserts or updates each one through the DAO and collects its
 * id. Only after every event is handled does it ask the DAO to remove the convention's events
 * whose ids were not received. A failed request, non-200 status or parse error is logged and ends
 * the run before that deletion, so events already saved stay saved and nothing is removed.
 */
package com.evlavik.contimer.conventionevent.service;

import android.content.Context;
import android.util.Log;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionevent.data.ConventionEventFactory;
import com.evlavik.contimer.conventionevent.data.ExtendedConventionEvent;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloader task for on-line download.
 */
class EventUpdateReceiver extends RemoteDataReceiver<Convention, Void, Void> {
	private static final String JSON_CONVENTION_ATTRIBUTE_NAME = "conventionEvent";
	private static final String JSON_CONVENTION_START_OF_STRING_IF_OBJECT = "{\"" + JSON_CONVENTION_ATTRIBUTE_NAME + "\":{";
	private Context context;
	/**
	 * Created in doInBackground once the status is 200; processEvent and deleteObsoleteEvents rely
	 * on it being set before they run.
	 */
	private ConventionEventDAO eventDAO;
	private static final String TAG = EventUpdateReceiver.class.getSimpleName();
	
	/**
	 * Public constructor.
	 * 
	 * @param context activity from where the service is called. 
	 */
	public EventUpdateReceiver(Context context) {
		this.context = context;
	}
	
	/**
	 * Downloads and processes the events and stores them in the local database.
	 */
	@Override
	protected Void doInBackground(final Convention... conventions) {
		Convention convention = conventions[0];
		HttpClient httpClient = new DefaultHttpClient();
	    // As with the other receiver, the base URL must end with its own separator, because
	    // nothing is inserted before Event/ and the id.
	    HttpGet httpGet = new HttpGet(new ContimerPreferences(context).getDataCenterUrl() + "Event/" + convention.getId());
	    httpGet.addHeader("Accept", "application/json");
	    try {
	      HttpResponse response = httpClient.execute(httpGet);

	      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	    	  HttpEntity entity = response.getEntity();
	    	  eventDAO = new ConventionEventDAO(context);
	    	  if (entity != null) {
	    		  StringBuilder sb = new StringBuilder();
	    		  InputStream instream = null;
	    		  BufferedReader reader = null;
	    		  try {
	    			  instream = entity.getContent();
	    			  reader = new BufferedReader(new InputStreamReader(instream));
	    		  
					  String line = null;
					  while ((line = reader.readLine()) != null) {
					      sb.append(line);
					  }
	    		  } finally {
	    			  if (instream != null)
	    				  instream.close();
	    			  if (reader != null)
	    				  reader.close();
	    		  }
	    	  
	    		  JSONObject json = new JSONObject(sb.toString());
	    		  List<Long> receivedIds = new ArrayList<Long>();
	    		  // A single event comes as an object, several events as an array
	    		  if (sb.toString().startsWith(JSON_CONVENTION_START_OF_STRING_IF_OBJECT)) {
	    			  processEvent(json.getJSONObject(JSON_CONVENTION_ATTRIBUTE_NAME), convention, receivedIds);
	    		  }
	    		  else {
	    			  JSONArray arr = json.getJSONArray(JSON_CONVENTION_ATTRIBUTE_NAME);
		    		  for (int i = 0; i < arr.length(); i++) {
		    			  processEvent(arr.getJSONObject(i), convention, receivedIds);
		    		  }
	    		  }
	    		  // Reached only when every event was parsed and saved, so a partial download
	    		  // never removes events; an empty array reaches it with an empty id list.
	    		  deleteObsoleteEvents(convention, receivedIds);
	    	  }
	      }
	    } catch(Exception e) {
	    	Log.e(TAG, e.getMessage(), e);
	    } finally {
	    	httpGet.abort();
	    }
	    
	    return null;
	}
	
	
	/**
	 * Saves one event and records its id so that the later deletion keeps that event.
	 */
	private void processEvent(JSONObject arr, Convention convention, List<Long> receivedIds) throws JSONException {
		ExtendedConventionEvent event = ConventionEventFactory.createFromJSON(arr, convention);
		eventDAO.insertOrUpdate(event);
		receivedIds.add(event.getId());
	}
	
	private void deleteObsoleteEvents(Convention convention, List<Long> receivedIds) {
		eventDAO.deleteNotContained(convention, receivedIds);
	}
}
