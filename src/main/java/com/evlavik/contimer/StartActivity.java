/*
 * Serves as the launcher screen, listing stored conventions filtered by the search text. Each
 * onResume clears the application's current convention and reloads the list. Choosing a
 * convention, by tap or through the context menu, stores it as the current convention before the
 * next activity starts, because the intents carry no extras. A WebView help overlay sits above the
 * list; back presses and most menu actions close it. The options menu holds search, more options
 * and help items. The context menu offers open, data package and remove for one convention, and
 * convention updates are checked on create when the network is available.
 */
package com.evlavik.contimer;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.evlavik.contimer.activity.ConTimerActivity;
import com.evlavik.contimer.activity.MainConventionActivity;
import com.evlavik.contimer.activity.PreferencesActivity;
import com.evlavik.contimer.adapter.ConventionListAdapter;
import com.evlavik.contimer.convention.activity.SearchNewConventions;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.database.dao.ConventionEventDAO;
import com.evlavik.contimer.datapackage.activity.DataPackageActivity;
import com.evlavik.contimer.services.ConventionDataUpdater;

import java.util.List;

public class StartActivity extends ConTimerActivity {

	private final String TAG = StartActivity.class.getSimpleName();

	/**
	 * Set when a context menu opens and cleared when it closes. The context-item handlers act on
	 * this convention.
	 */
	private Convention contextMenuConvention;

	private ListView conventionList;

	/**
	 * Always replaced together with the list adapter, so a context-menu position indexes the same
	 * list the user sees.
	 */
	private List<Convention> conventions;

	private WebView helpView;

	private TextView searchFilter;

	private MenuItem getDataPackageMenuItem;

	private com.actionbarsherlock.view.MenuItem helpOptionsMenu;

	private com.actionbarsherlock.view.MenuItem moreOptionsMenu;

	private com.actionbarsherlock.view.MenuItem searchForNewDataMenuItem;

	private MenuItem openContectMenuItem;

	private com.actionbarsherlock.view.MenuItem refreshDataMenuItem;

	private com.actionbarsherlock.view.MenuItem searchMenuItem;

	private MenuItem removeConventionMenuItem;	

	private com.actionbarsherlock.view.MenuItem preferencesMenuItem;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);

		//Check For Updates
		checkForUpdates();		

		helpView = (WebView) findViewById(R.id.start_layout_overlay_help);
		helpView.setLongClickable(true);
		helpView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				helpView.setVisibility(View.GONE);
				return true;
			}
		});
		// The help HTML comes from a string resource. It is loaded as UTF-8 with no base URL, so
		// relative links inside it have nothing to resolve against.
		helpView.getSettings().setDefaultTextEncodingName("utf-8"); 
		helpView.loadDataWithBaseURL(null, getString(R.string.help_text_start_page),  "text/html", "utf-8", null);

		searchFilter = (TextView) findViewById(R.id.search_filter);
		searchFilter.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				boolean handled = false;

				// Only the key-down of Enter is consumed. The filter text is trimmed in place so
				// the box shows what was searched, the list reloads, and the box closes.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					helpView.setVisibility(View.GONE);
					searchFilter.setText(searchFilter.getText().toString().trim());
					getConventions();
					searchFilter.setVisibility(View.GONE);
					handled= true;
				}
				return handled;
			}
		});

		conventionList = (ListView) findViewById(R.id.conventionList);

		// The ListView shows this view whenever the adapter is empty, so a tap on it opens the
		// search for new conventions.
		RelativeLayout emptyView = (RelativeLayout) findViewById(R.id.empty_list_view);
		emptyView.setClickable(true);
		emptyView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				Intent searchForConventionsIntent = new Intent(StartActivity.this, SearchNewConventions.class);
				StartActivity.this.startActivity(searchForConventionsIntent);
			}
		});

		conventionList.setEmptyView(emptyView);
		// Registering the list sends a long press to onCreateContextMenu.
		registerForContextMenu(conventionList);
		conventionList.setClickable(true);

		conventionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Convention myConvention = (Convention) conventionList.getItemAtPosition(position);

				startConvetionActivity(myConvention);
			}

		});
	}

	@Override
	public void onBackPressed() {

		// When the help overlay is visible, the first back press only hides it. The activity
		// closes on the next back press.
		if (helpView.getVisibility() == View.GONE)
			super.onBackPressed();
		else {
			helpView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clearing the current convention means that returning from a convention screen leaves
		// none selected. The reload shows conventions added or removed elsewhere.
		this.getConTimerApplication().setCurrentConvention(null);

		getConventions();	
	}

	/**
	 * Start convention main activity.
	 * 
	 * @param myConvention - convention object 
	 */
	private void startConvetionActivity(Convention myConvention) {

		// The intent has no extras, so the convention reaches the next screen only through the
		// application's current-convention value.
		this.getConTimerApplication().setCurrentConvention(myConvention);

		Intent myIntent = new Intent(this, MainConventionActivity.class);
		startActivity(myIntent);
	}

	/**
	 * The trimmed filter text goes to the DAO. Both the conventions field and the adapter are
	 * rebuilt from its result.
	 */
	private void getConventions() {

		ConventionDAO conventionService = new ConventionDAO(this);			

		String filter = searchFilter.getText().toString().trim();

		conventions = conventionService.getFilteredConventions(filter);

		conventionList.setAdapter(new ConventionListAdapter(this, conventions));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.submenu_item, menu);		

		// Items are taken by position 0, 1 and 2 in the inflated menu resource, so reordering that
		// resource changes which field holds which item.
		searchMenuItem = menu.getItem(0);

		moreOptionsMenu = menu.getItem(1);

		helpOptionsMenu = menu.getItem(2);		

		SubMenu moreSubMenu = moreOptionsMenu.getSubMenu();		

		moreSubMenu.clear();

		refreshDataMenuItem = moreSubMenu.add(R.string.ic_menu_refresh_data_label); 

		refreshDataMenuItem.setIcon(android.R.drawable.ic_popup_sync);

		refreshDataMenuItem.setEnabled(false);

		// The search and refresh items are matched by identity in onOptionsItemSelected before the
		// id comparisons. Those checks must stay ahead, because ids 0 and 1 are what the later
		// comparisons rely on.
		searchForNewDataMenuItem = moreSubMenu.add(0, 0, 0, R.string.ic_menu_search_new_convention_label); 

		searchForNewDataMenuItem.setIcon(android.R.drawable.ic_menu_add); 

		preferencesMenuItem = moreSubMenu.add(0, 1, 1, R.string.ic_menu_preferences_label);

		preferencesMenuItem.setIcon(android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
	{
		boolean result = true;		

		if (item == searchMenuItem) 
		{
			// The search item toggles the filter box, and opening the box also hides the help
			// overlay.
			if (searchFilter.getVisibility() == View.GONE) 
			{
				searchFilter.setVisibility(View.VISIBLE);
				helpView.setVisibility(View.GONE);
			} 
			else 
				searchFilter.setVisibility(View.GONE);
		} 
		else if (item == refreshDataMenuItem) 
		{
			checkForUpdates();
		} 
		else if ( item.getItemId() == searchForNewDataMenuItem.getItemId()) 
		{	            
			Intent searchForConventionsIntent = new Intent(this, SearchNewConventions.class);
			startActivity(searchForConventionsIntent);
			helpView.setVisibility(View.GONE);
		} 
		else if (item.getItemId() == preferencesMenuItem.getItemId()) 
		{            
			Intent settingsActivity = new Intent(this, PreferencesActivity.class);
			startActivity(settingsActivity);
			helpView.setVisibility(View.GONE);
		} 
		else if (item.getItemId() == helpOptionsMenu.getItemId()) 
		{
			// bringToFront makes the overlay draw above the list and the other siblings.
			helpView.setVisibility(View.VISIBLE);
			helpView.bringToFront();
		} 
		else 
			result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
	{
		if (view.getId() == R.id.conventionList) 
		{			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// info.position indexes the conventions field, which backs the list adapter.
			contextMenuConvention = conventions.get(info.position);
			menu.setHeaderTitle(contextMenuConvention.getTitle());

			openContectMenuItem = menu.add(0, 0, 0, getResources().getString(R.string.menu_open_convention));

			ConventionEventDAO conventionEventService = new ConventionEventDAO(this);	

			getDataPackageMenuItem = menu.add(0, 1, 1, getResources().getString(R.string.menu_convention_data_package));
			// The data-package item is enabled only with a network connection and only when the
			// convention has no stored events yet.
			getDataPackageMenuItem.setEnabled(getConTimerApplication().isNetworkAvailable() && (!conventionEventService.hasConventionEvents(contextMenuConvention)));

			removeConventionMenuItem = menu.add(0, 2, 2,  getResources().getString(R.string.menu_remove_convention_data));
		} 
		else 
			super.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) 
	{
		// Ids 2, 0 and 1 are the ones assigned in onCreateContextMenu. An id that matches none of
		// them returns false, so the selection is not handled here.
		boolean result = true;

		if (menuItem.getItemId() == removeConventionMenuItem.getItemId()) 
		{
			ConventionDAO conventionService = new ConventionDAO(this);

			conventionService.removeConvention(contextMenuConvention);

			getConventions();
		} 
		else if (menuItem.getItemId() == openContectMenuItem.getItemId()) 
		{
			startConvetionActivity(contextMenuConvention);
		} 
		else if (menuItem.getItemId() == getDataPackageMenuItem.getItemId()) 
		{
			this.getConTimerApplication().setCurrentConvention(contextMenuConvention);

			Intent dataPackage = new Intent(this, DataPackageActivity.class);
			startActivity(dataPackage);
		} 
		else 
			result = false;

		return result;
	}

	@Override
	public void onContextMenuClosed(android.view.Menu menu) 
	{
		// The reference is dropped once the menu closes, so no stale convention is kept between
		// menus.
		contextMenuConvention = null;
		super.onContextMenuClosed(menu);
	}

	private void checkForUpdates() 
	{
		// Without a network connection nothing is checked. The updater does all the work of the
		// check.
		if (getConTimerApplication().isNetworkAvailable()) 
		{
			ConventionDataUpdater conventionDataUpdater = new ConventionDataUpdater(this);
			conventionDataUpdater.checkForUpdates();
		}
	}
}
