/*
 * Looks up a convention's data package on the remote data center and hands the result to a
 * DataPackageView. getDataPackageForConvention reads the base URL from the preferences and starts
 * a DataPackageReceiver with the convention. In doInBackground the receiver issues up to three
 * HTTP GETs in sequence: the package by convention id, then the events count and the guests count
 * by package id. onPostExecute passes the package, or null on failure, to the view.
 */
package com.evlavik.contimer.datapackage.service;

import android.content.Context;
import android.util.Log;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.datapackage.activity.DataPackageView;
import com.evlavik.contimer.datapackage.data.ConventionDataPackage;
import com.evlavik.contimer.datapackage.data.DataPackageFactory;
import com.evlavik.contimer.preferences.ContimerPreferences;
import com.evlavik.contimer.util.remote.RemoteDataReceiver;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Service for requesting the data package of a convention from the remote
 * ConTimer data center.
 * 
 */
public class DataPackageService {

	private static final String TAG = DataPackageService.class.getSimpleName();

	private Context context;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            context of the activity that this service is created from
	 */
	public DataPackageService(Context context) {
		this.context = context;
	}

	/**
	 * Searches for the available data package for a given convention.
	 * 
	 * @param convention
	 *            Convention
	 * @param view
	 *            activity interface receiving the result
	 */
	public void getDataPackageForConvention(Convention convention,
			final DataPackageView view) {
		// The base URL is read from the preferences on every call, so a changed setting applies to
		// the next lookup.
		DataPackageReceiver receiver = new DataPackageReceiver(view,
				new ContimerPreferences(context).getDataCenterUrl());

		// Only the first convention passed to execute is used by doInBackground.
		receiver.execute(convention);
	}

	/**
	 * Keeps the view and the base URL from construction; the background step builds the package
	 * and the post-execute step delivers it.
	 */
	private static class DataPackageReceiver extends
			RemoteDataReceiver<Convention, Void, ConventionDataPackage> {

		private static final String TAG = DataPackageReceiver.class
				.getSimpleName();

		private DataPackageView view;

		private String dataCenterUrl;

		/**
		 * Constructor.
		 * 
		 * @param view
		 *            associated view and handler of the received data
		 * @param dataCenterUrl
		 *            base address of the data center
		 */
		public DataPackageReceiver(DataPackageView view, String dataCenterUrl) {
			this.view = view;
			this.dataCenterUrl = dataCenterUrl;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected ConventionDataPackage doInBackground(
				Convention... conventions) {
			// Stays null unless the response is 200 with a body that parses into a package.
			ConventionDataPackage dataPackage = null;

			Convention convention = conventions[0];

			HttpClient client = new DefaultHttpClient();
			// The path is appended directly, so the base URL must end in "/": a base B with
			// convention id 42 yields B + "GoogleStore/42".
			HttpGet get = new HttpGet(
					dataCenterUrl + "GoogleStore/"
							+ convention.getId());
			get.addHeader("Accept", "application/json");

			try {
				Log.i(TAG, "Before execute");
				HttpResponse response = client.execute(get);

				Log.i(TAG, response.getStatusLine().toString());

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();

					if (entity != null) {
						JSONObject jsonResult = readJSONResultObject(entity);
						dataPackage = DataPackageFactory.createFromJSON(
								convention, jsonResult);

						// The counts are requested only after the package is parsed because their
						// URLs use the package id; each count falls back to 0 on its own failure.
						dataPackage
								.setEventsCount(requestEventsCount(dataPackage));
						dataPackage
								.setGuestsCount(requestGuestsCount(dataPackage));

					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				// Runs whether the request succeeded or threw, releasing the connection either
				// way.
				get.abort();
			}

			return dataPackage;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(final ConventionDataPackage data) {
			Log.i(TAG, "onPostExecute");
			// Also delivers null; DataPackageActivity ignores a null package.
			view.showDataPackage(data);
		}

		/**
		 * Returns 0 on a non-200 status, a missing body or any exception, so a real count of 0 and
		 * a failed request look the same to the caller.
		 */
		private int requestEventsCount(ConventionDataPackage dataPackage) {
			int count = 0;

			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(
					dataCenterUrl + "GoogleStore/EventsCount/"
							+ dataPackage.getId());
			get.addHeader("Accept", "application/json");

			try {
				Log.i(TAG, "Before execute");
				HttpResponse response = client.execute(get);

				Log.i(TAG, response.getStatusLine().toString());

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();

					if (entity != null) {
						JSONObject jsonResult = readJSONResultObject(entity);
						// Expects a JSON object with an integer field "count"; a missing field
						// throws and is caught below, leaving 0.
						count = jsonResult.getInt("count");
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				get.abort();
			}

			return count;
		}

		/**
		 * Same request pattern as the events count, against the GuestsCount path; it also yields 0
		 * on any failure.
		 */
		private int requestGuestsCount(ConventionDataPackage dataPackage) {
			int count = 0;

			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(
					dataCenterUrl + "GoogleStore/GuestsCount/"
							+ dataPackage.getId());
			get.addHeader("Accept", "application/json");

			try {
				Log.i(TAG, "Before execute");
				HttpResponse response = client.execute(get);

				Log.i(TAG, response.getStatusLine().toString());

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();

					if (entity != null) {
						JSONObject jsonResult = readJSONResultObject(entity);
						count = jsonResult.getInt("count");
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				get.abort();
			}

			return count;
		}
	}
}
