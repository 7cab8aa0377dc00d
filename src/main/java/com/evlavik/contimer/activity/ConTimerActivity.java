package com.evlavik.contimer.activity;

import com.actionbarsherlock.app.SherlockActivity;
import com.evlavik.contimer.application.ConTimerApplication;

/**
 * Base of every screen of the app: a Sherlock activity with access to the application object.
 */
public abstract class ConTimerActivity extends SherlockActivity {

	/**
	 * Throws ClassCastException unless the application object is a ConTimerApplication.
	 */
	public ConTimerApplication getConTimerApplication() {
		return (ConTimerApplication) getApplication();
	}
}
