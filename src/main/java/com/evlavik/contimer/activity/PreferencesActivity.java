/*
 * Shows the preferences layout with the action bar home button enabled; pressing home starts
 * StartActivity, and any other item goes to the superclass.
 */
package com.evlavik.contimer.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.evlavik.contimer.R;
import com.evlavik.contimer.StartActivity;

public class PreferencesActivity extends ConTimerActivity 
{
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.preferences_activity);
		
		this.getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, StartActivity.class);
			startActivity(intent);
            return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
