/*
 * Makes event descriptions show images from local storage. preloadImages finds each src attribute
 * holding an http, https, ftp or file URL and rewrites it to a local file name built by
 * fileNameFromURL. It then hands the URLs not yet stored to a background task, which writes each
 * image to a private app file and afterwards calls the listener. The description changes before
 * any download ends, and the listener is called even when nothing needed fetching.
 */
package com.evlavik.contimer.conventionevent.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.events.PreloadListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DescriptionParser {
	
	private static final String UNDERSCORE = "_";
	/**
	 * Escaped because replaceAll takes a regex, where a bare dot would match any character.
	 */
	private static final String POINT = "\\.";
	private static final String SLASH = "/";
	private static final String SLASHES = "//";
	private static final String SRC_ATTRIBUTE = "src=\"%s\"";
	
	/** Regex for img tag source extracting. */
	private static final String IMG_TAG_SRC_REGEX = "(src=)\"((https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])\"";
	
	public static String fileNameFromURL(String url) {
		return url.substring(url.indexOf(SLASHES) + 2).replaceAll(SLASH, UNDERSCORE).replaceAll(POINT, UNDERSCORE);
	}
	
	public void preloadImages(Context context, ConventionEvent event, PreloadListener listener) {
		Pattern p = Pattern.compile(IMG_TAG_SRC_REGEX);
	    String description = event.getDescription();
		Matcher m = p.matcher(description);
		List<String> imgUrls = new ArrayList<String>();
		List<String> files = Arrays.asList(context.fileList());
		// binarySearch below needs the list sorted.
		Collections.sort(files);
		// Point image sources to local files and collect the images not yet stored
		while (m.find()) {
			String url = m.group(2);
			String filename = DescriptionParser.fileNameFromURL(url);
			// Group 0 is the whole src="..." text and group 2 is the URL; every copy of that text
			// is replaced at once.
			description = description.replace(m.group(0), String.format(SRC_ATTRIBUTE, filename));
			// The matcher still scans the original text, so a repeated URL is found again; the
			// contains check keeps it from being fetched twice.
			if (Collections.binarySearch(files, filename) < 0 && !imgUrls.contains(url))
				imgUrls.add(url);
		}
		event.setDescription(description);
		ImageRetreiverTask task = new ImageRetreiverTask(context, listener);
	    task.execute(imgUrls);
	}
	
	private static class ImageRetreiverTask extends AsyncTask<List<String>, Void, Void> {
		private static final String TAG = ImageRetreiverTask.class.getSimpleName();
		
		private PreloadListener listener;
		private Context context;
		/**
		 * Public constructor.
		 * 
		 * @param context context used for storing the images.
		 * @param listener listener notified when the image preloading is done.
		 */
		public ImageRetreiverTask(Context context, PreloadListener listener) {
			this.listener = listener;
			this.context = context;
		}

		@Override
		protected Void doInBackground(List<String>... urls) {
			InputStream is = null;
            FileOutputStream fos = null;
			// A failure on one URL is logged and the loop moves on to the next URL.
			for (String url : urls[0]) {
				try {
					try {
			            is = new URL(url).openStream();
			            fos = context.openFileOutput(DescriptionParser.fileNameFromURL(url), Context.MODE_PRIVATE);
			            byte buffer[] = new byte[256];
			            int length = 0;
			            while (( length = is.read(buffer)) > 0) {
			                fos.write(buffer, 0, length);
			            }
			        } catch(IOException ex) {
			        	Log.e(TAG, ex.getMessage(), ex);
			        	// a partly written image would be taken as stored by the next preload
			        	context.deleteFile(DescriptionParser.fileNameFromURL(url));
			        } finally {
			        	try {
			        		if (is != null)
			        			is.close();
			        		if (fos != null)
			        			fos.close();
			        	} catch (IOException ex) {
			        		Log.e(TAG, ex.getMessage(), ex);
			        	}
			        }
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void v) {
			// Called after the loop, whatever the outcome of each download.
			listener.OnPreloadReady();
		}
	}
}
