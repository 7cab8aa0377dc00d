package com.evlavik.contimer.datapackage.activity;

import com.evlavik.contimer.activity.ConTimerActivity;

/**
 * Abstract class for all activities that receive data from the remote ConTimer
 * data center.
 * 
 */
public abstract class RemoteReceiverActivity extends ConTimerActivity {

	/**
	 * Each finished remote request reports here. DataPackageActivity waits for two such calls.
	 */
	abstract public void confirmDataFinished();
}
