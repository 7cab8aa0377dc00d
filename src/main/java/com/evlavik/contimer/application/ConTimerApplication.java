/*
 * Keeps a static reference to the one Application object, set by its constructor, so code without
 * a Context can reach it through getInstance, which returns null until Android has constructed it.
 * The object also holds the currently chosen Convention in memory and offers a connectivity check.
 */
package com.evlavik.contimer.application;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evlavik.contimer.convention.data.Convention;

public class ConTimerApplication extends Application {
	
	private static final String TAG = ConTimerApplication.class.getSimpleName();
	private static ConTimerApplication instance;
	private Convention currentConvention;
	
	public ConTimerApplication(){
		super();
		instance = this;
	}

	public static ConTimerApplication getInstance() {
		return instance;
	}
	
	public Convention getCurrentConvention() {
		return currentConvention;
	}
	public void setCurrentConvention(Convention currentConvention) {
		this.currentConvention = currentConvention;
	}
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = 
	          (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // A device with no active network yields null, which counts the same as a network that
	    // exists but is not connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
