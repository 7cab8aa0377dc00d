/*
 * Fetches the events of one convention from the data center as JSON, turns them into event
 * objects, saves them to the local database and tells the calling activity the data is ready.
 * doInBackground does the request and the parsing, and returns a list that is never null.
 * onPostExecute stores that list through the DAO and then calls confirmDataFinished. Any failure
 * is logged and leaves the list either empty or holding the events parsed before the failure, so
 * storing and confirming happen in every case.
 */
package com.evlavik.contimer.conventionevent.service;

import android.util.Log;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionevent.data.ConventionEventFactory;
import com.evlavik.contimer.conventionevent.data.ExtendedConventionEvent;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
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

/**
 * Downloader task for on-line retreiving the selected event.
 */
class DataPackageReceiver extends RemoteDataReceiver<Convention, Void, List<ExtendedConventionEvent>> {
	private static final String JSON_CONVENTION_ATTRIBUTE_NAME = "conventionEvent";
	/**
	 * A body starts with this prefix when the attribute holds a single event object, as in
	 * {"conventionEvent":{...}}. A body such as {"conventionEvent":[{...},{...}]} does not match,
	 * so it is read as an array. The check is made on the raw text, so whitespace after the
	 * opening brace would send a single object to the array branch, where it fails.
	 */
	private static final String JSON_CONVENTION_START_OF_STRING_IF_OBJECT = "{\"" + JSON_CONVENTION_ATTRIBUTE_NAME + "\":{";
	private static final String TAG = DataPackageReceiver.class.getSimpleName();
	
	private RemoteReceiverActivity context;
	
	/**
	 * Public constructor.
	 * 
	 * @param context activity from where the service is called. 
	 */
	public DataPackageReceiver(RemoteReceiverActivity context) {
		this.context = context;
	}
	
	/**
	 * Downloads and processes the events of the given convention.
	 */
	@Override
	protected List<ExtendedConventionEvent> doInBackground(final Convention... conventions) {
		List<ExtendedConventionEvent> result = new ArrayList<ExtendedConventionEvent>();
		Convention convention = conventions[0];
		HttpClient httpClient = new DefaultHttpClient();
	    // No separator is inserted, so the configured base URL must end with one; convention id 42
	    // gives the base followed by Event/42.
	    HttpGet httpGet = new HttpGet(new ContimerPreferences(context).getDataCenterUrl() + "Event/" + convention.getId());
	    httpGet.addHeader("Accept", "application/json");
	    try {
	      HttpResponse response = httpClient.execute(httpGet);

	      // A non-200 status or a missing body leaves the list empty, and that empty list is still
	      // stored and confirmed.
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
					  // Lines are joined without line breaks, which JSON only allows as whitespace
					  // between tokens, so the joined text still parses.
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
	    		  // A single event comes as an object, several events as an array
	    		  if (sb.toString().startsWith(JSON_CONVENTION_START_OF_STRING_IF_OBJECT)) {
	    			  result.add(ConventionEventFactory.createFromJSON(json.getJSONObject(JSON_CONVENTION_ATTRIBUTE_NAME), convention));
	    		  }
	    		  else {
	    			  JSONArray arr = json.getJSONArray(JSON_CONVENTION_ATTRIBUTE_NAME);
		    		  for (int i = 0; i < arr.length(); i++) {
			    			  result.add(ConventionEventFactory.createFromJSON(arr.getJSONObject(i), convention));
		    		  }
	    		  }
	    	  }
	      }
	    } catch(Exception e) {
	    	Log.e(TAG, e.getMessage(), e);
	    } finally {
	    	// Releases the connection whether the request succeeded, failed or returned early.
	    	httpGet.abort();
	    }
	    
	    return result;
	}
	
	/**
	 * Stores the event data received from remote to the local DB.
	 * Notifies the context instance activity that the data update is done.
	 */
	@Override
	protected void onPostExecute(final List<ExtendedConventionEvent> result) {
		super.onPostExecute(result);
		ConventionEventDAO dao = new ConventionEventDAO(context);
		dao.addExtendedConventionEvents(result);
		context.confirmDataFinished();
	}
}
