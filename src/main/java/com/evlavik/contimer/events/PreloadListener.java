package com.evlavik.contimer.events;

/**
 * Callback for when preloading has finished.
 */
public interface PreloadListener {
	/**
	 * Called when preload is ready.
	 */
	void OnPreloadReady();
}
