/*
 * Shows conventions fetched from a remote data center that are not yet stored locally, and lets
 * the user save one or open its web site. Both onResume and pressing Enter in the filter field
 * start a ConventionListTask. Its background step downloads and parses the JSON list. Its
 * UI-thread step removes entries whose id matches a stored Convention and passes the rest to
 * showData. Tapping a row opens a context menu. The tapped entry is held in contextMenuConvention
 * from the moment the menu is built until it closes.
 */
package com.evlavik.contimer.convention.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.evlavik.contimer.R;
import com.evlavik.contimer.StartActivity;
import com.evlavik.contimer.activity.ConTimerActivity;
import com.evlavik.contimer.adapter.RemoteConventionListAdapter;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.ConventionFactory;
import com.evlavik.contimer.convention.data.RemoteConvention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.preferences.ContimerPreferences;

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

public class SearchNewConventions extends ConTimerActivity {
	
	private EditText searchFilter;
	private ListView searchList;
	private TextView statusText;
	private com.actionbarsherlock.view.MenuItem searchMenuItem;
	/**
	 * Set in onCreateContextMenu, read in onContextItemSelected and reset to null in
	 * onContextMenuClosed, so it is valid only while the menu is open.
	 */
	private RemoteConvention contextMenuConvention;
	private MenuItem saveMenuItem;
	private MenuItem openWebMenuItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.search_new_conventions);
	    getSupportActionBar().setHomeButtonEnabled(true);
		
	    statusText = (TextView) findViewById(R.id.status_text);
	    searchFilter = (EditText) findViewById(R.id.search_filter_text);
	    
	    searchFilter.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // If the event is a key-down event on the "enter" button
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
		            (keyCode == KeyEvent.KEYCODE_ENTER)) {
		          // Perform action on key press
		        	searchFilter.setText(searchFilter.getText().toString().trim());
		        	// The field is hidden after each submitted search, and the search menu item
		        	// toggles it back into view.
		        	searchFilter.setVisibility(View.GONE);
		        	// The search runs on the trimmed text, so "  spring " is sent as "spring".
		        	ConventionListTask listTask = new ConventionListTask(SearchNewConventions.this, searchFilter.getText().toString());
					listTask.execute();
		          
		          return true;
		        }
		        // Returning false for every other key lets the EditText handle normal typing.
		        return false;
		    }
		});
	    
	    searchList = (ListView) findViewById(R.id.new_conventions_list);
	    searchList.setClickable(true);
	    
	    searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A plain tap opens the same context menu as a long press, which works because the
				// list is registered for context menus below.
				view.showContextMenu();
			}
			
		});
	    
	    registerForContextMenu(searchList);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshConventionList();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		searchMenuItem = menu.add(R.string.search_label);
		searchMenuItem.setIcon(android.R.drawable.ic_menu_search);
		searchMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM
				| com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
		if (item.getItemId() == android.R.id.home) {
			startActivity(new Intent(this, StartActivity.class)); 
		} else if (item == searchMenuItem) {
			if (searchFilter.getVisibility() == View.GONE) {
				searchFilter.setVisibility(View.VISIBLE);	
			} else {
				searchFilter.setVisibility(View.GONE);
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
			
		return result;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		if (v.getId() == R.id.new_conventions_list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The row position indexes straight into the adapter's list, which is the filtered
			// result last given to showData.
			contextMenuConvention = ((RemoteConventionListAdapter) searchList.getAdapter()).getItems().get(info.position);
			menu.setHeaderTitle(contextMenuConvention.getTitle());
			saveMenuItem = menu.add(0, 0, 0, getResources().getString(R.string.menu_save_convention_data));
			openWebMenuItem = menu.add(0, 1, 1, getResources().getString(R.string.menu_open_web_site_convention_data));
			// Opening the web site is disabled when the entry has no URL or no network is active.
			openWebMenuItem.setEnabled(contextMenuConvention.getUrl() != null && getConTimerApplication().isNetworkAvailable());
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		
		// Items are matched by id, 0 for save and 1 for web. The null checks cover a selection
		// made before any context menu was built.
		if (openWebMenuItem != null && item.getItemId() == openWebMenuItem.getItemId()) {
			Uri uri = Uri.parse(contextMenuConvention.getUrl().toString());
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(intent);
		} else if (saveMenuItem != null && item.getItemId() == saveMenuItem.getItemId()) {
			ConventionDAO dao = new ConventionDAO(this);
			dao.addConvention(contextMenuConvention);
			// After a save the user returns to the start screen. On the next refresh the saved
			// entry is filtered out because its id now matches a stored convention.
			Intent intent = new Intent(this, StartActivity.class);
			startActivity(intent);			
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onContextMenuClosed(android.view.Menu menu) {
		contextMenuConvention = null;
		super.onContextMenuClosed(menu);
	}
	
	private void showData(List<RemoteConvention> result) {
		// A new adapter is built on every refresh and replaces the previous list outright.
		searchList.setAdapter(new RemoteConventionListAdapter(this, result));
		statusText.setVisibility(View.GONE);
	}
	
	private void refreshConventionList() {
		// The status text stays visible until showData hides it once the task finishes.
		statusText.setVisibility(View.VISIBLE);
		ConventionListTask listTask = new ConventionListTask(this, searchFilter.getText().toString());
		listTask.execute();
	}
	
	/**
	 * Being static, the task reaches the screen only through its activity field, which
	 * onPostExecute uses to show the result.
	 */
	private static class ConventionListTask extends AsyncTask<Void, Void, List<RemoteConvention>> {
        
		private static final String TAG = ConventionListTask.class.getSimpleName();
		private String filterText;
		private SearchNewConventions activity;
		/**
		 * The body is tested against this exact prefix to choose between a single "convention"
		 * object and an array. Any leading whitespace or other key order sends parsing down the
		 * array branch.
		 */
		private static final String JSON_CONVENTION_START_OF_STRING_IF_OBJECT = "{\"" + "convention\":{";
	    private static final String JSON_CONVENTION_ATTRIBUTE_NAME = "convention";
		
		public ConventionListTask(SearchNewConventions activity, String filterText) {
			this.filterText = filterText;
			this.activity = activity;
		}
		
		@Override
		protected List<RemoteConvention> doInBackground(Void... params) {
			Log.i(TAG, "Requesting new conventions");
			List<RemoteConvention> result = new ArrayList<RemoteConvention>();
			
			HttpClient client = new DefaultHttpClient();
			HttpGet request;
			// The request URL is the data center URL, then "Convention/Future/Filter/", then the
			// encoded filter. For example, "spring con" becomes ".../Filter/spring%20con", and an
			// empty filter leaves the path ending in a slash.
			request = new HttpGet(new ContimerPreferences(activity).getDataCenterUrl() + "Convention/Future/Filter/" + Uri.encode(filterText));

			request.addHeader("Accept", "application/json");
			

			try
			{
				Log.i(TAG, "Before execute");
				HttpResponse getResponse = client.execute(request);
				Log.i(TAG, getResponse.getStatusLine().toString());

				final int statusCode = getResponse.getStatusLine().getStatusCode();

				// Only status 200 is parsed. Any other status returns an empty list, which the
				// screen shows as no results.
				switch(statusCode)
				{
				case HttpStatus.SC_OK: 

					HttpEntity getResponseEntity = getResponse.getEntity();
					if (getResponseEntity != null)
					{
						InputStream instream = null;
						BufferedReader reader = null;
						StringBuilder sb = new StringBuilder();
						try {
							instream = getResponseEntity.getContent();
							reader = new BufferedReader(new InputStreamReader(instream));
							// Lines are joined without separators, which leaves valid JSON intact
							// because a raw newline can only appear as whitespace between tokens.
							String line = reader.readLine();
							while(line != null){
								sb.append(line);
								line = reader.readLine();
							}
						} finally {
							if (instream != null) {
								instream.close();
							}
							if (reader != null) {
								reader.close();
							}
						}
						
						JSONObject jobj = new JSONObject(sb.toString());
						if (sb.toString().startsWith(JSON_CONVENTION_START_OF_STRING_IF_OBJECT)) {
							// With a lone object, the list holds exactly one convention.
							result.add(ConventionFactory.createFromJSON(jobj.getJSONObject(JSON_CONVENTION_ATTRIBUTE_NAME)));
						} else {
							JSONArray jsArray = jobj.getJSONArray(JSON_CONVENTION_ATTRIBUTE_NAME);
							final int n = jsArray.length();
							for (int i = 0; i < n; ++i) {
							    result.add(ConventionFactory.createFromJSON(jsArray.getJSONObject(i)));
							}
						}

					}

				}
			}
			catch (Exception e)
			{
				// Any failure, whether network, stream or JSON, is only logged. Whatever was added
				// to result before the failure is still returned, so a list can be partial.
				Log.e(TAG, e.getMessage(), e);
			}
			finally 
			{
				// Runs whether or not an exception was thrown.
				request.abort();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(List<RemoteConvention> result) {
			Log.i(TAG, "onPostExecute");
			// This runs on the UI thread, so the local database is read there.
			List<Convention> currentConventions = new ConventionDAO(activity).getAllConventions();
			for (Convention c : currentConventions) {
				for (int i = 0; i < result.size(); i++) {
					// Each stored convention removes at most the first remote entry with the same
					// id. For example, remote ids [3, 5, 7] with stored id 5 leave [3, 7].
					if (result.get(i).getId() == c.getId()) {
						result.remove(i);
						break;
					}
				}
			}
			// The filtered list replaces the list on screen and hides the status text.
			activity.showData(result);
		}
    }
}
