package com.evlavik.contimer.util.remote;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base task of the requests to the ConTimer data center.
 */
public abstract class RemoteDataReceiver<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Reads the whole entity of a data center answer as one JSON object.
	 */
	protected JSONObject readJSONResultObject(HttpEntity entity) throws IOException, JSONException {
		StringBuilder sb = new StringBuilder();
		InputStream instream = entity.getContent();
		// No charset is given, so the platform default applies, which is UTF-8 on Android.
		BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks. JSON allows them only as whitespace, so the object
				// is unchanged.
				sb.append(line);
			}
		} finally {
			reader.close();
		}
		// Throws JSONException if the body is not one JSON object, e.g. an array or empty text.
		return new JSONObject(sb.toString());
	}
}
