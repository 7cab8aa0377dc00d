package com.evlavik.contimer.datapackage.data;

import com.evlavik.contimer.convention.data.Convention;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory for convention data package objects.
 * 
 */
public class DataPackageFactory {

	/**
	 * Creates a new convention data package from the json result.
	 * 
	 * @param convention
	 *            convention
	 * @param jsonResult
	 *            json result of the data package request
	 * @return convention data package, or null if the json result is invalid
	 */
	public static ConventionDataPackage createFromJSON(Convention convention,
			JSONObject jsonResult) {
		// The counts are not set here; the service fills them in afterwards.
		ConventionDataPackage dataPackage = new ConventionDataPackage();

		// All eight keys are required. A missing or wrongly typed key throws, and the whole
		// package becomes null rather than half filled.
		try {
			dataPackage.setId(jsonResult.getLong("id"));
			dataPackage.setActive(jsonResult.getBoolean("active"));
			dataPackage.setConvention(convention);
			dataPackage.setDescription(jsonResult.getString("description"));
			dataPackage.setTitle(jsonResult.getString("title"));
			dataPackage.setEvents(jsonResult.getBoolean("events"));
			dataPackage.setGuests(jsonResult.getBoolean("guests"));
			dataPackage.setPrice(jsonResult.getString("price"));
		} catch (JSONException ex) {
			Logger.getLogger(DataPackageFactory.class.getName()).log(
					Level.SEVERE, null, ex);
			dataPackage = null;
		}

		return dataPackage;
	}
}
