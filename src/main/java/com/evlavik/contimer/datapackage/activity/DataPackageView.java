package com.evlavik.contimer.datapackage.activity;

import com.evlavik.contimer.datapackage.data.ConventionDataPackage;

/**
 * Interface of the data package activity.
 * 
 */
public interface DataPackageView {

	/**
	 * Called by the Networking inner class to notify the activity about the
	 * data package found.
	 * 
	 * @param dataPackage
	 *            data package found
	 */

	void showDataPackage(ConventionDataPackage dataPackage);
}
