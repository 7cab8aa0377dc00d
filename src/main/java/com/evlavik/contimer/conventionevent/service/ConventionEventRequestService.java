package com.evlavik.contimer.conventionevent.service;

import android.content.Context;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.datapackage.activity.RemoteReceiverActivity;

/**
 * Manager for downloading based on the selected convention. 
 * Updater task for the whole event list and retreiver for 
 * on-line events. 
 */
public class ConventionEventRequestService {
	
	/** 
	 * Creates and starts the downloader task.
	 * 
	 * @param context activity from where the service is called.
	 * @param convention selected convention for the events.
	 */
	public void updateConventionEvents(final Context context, final Convention convention) {
		EventUpdateReceiver rec = new EventUpdateReceiver(context);			
		rec.execute(convention);
	}
	
	/**
	 * Downloads the events of the convention without syncing them. The receiver stores them and
	 * then calls confirmDataFinished on the activity.
	 */
	public void getConventionEvents(final RemoteReceiverActivity context, final Convention convention) {
		DataPackageReceiver res = new DataPackageReceiver(context);
		res.execute(convention);
	}
}
