/*
 * Converts conventions to and from SQLite rows (ContentValues to write, a Cursor to read), Android
 * Bundles, and server JSON. ConventionDAO uses the column constants in its SQL and moves rows
 * through createFromCursor and createContentValues. Dates are stored as local-time text in the
 * database, as epoch milliseconds in bundles, and as ISO-like text in JSON. Each bundle reader
 * must use exactly the key strings its put method wrote.
 */
package com.evlavik.contimer.convention.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.evlavik.contimer.convention.data.Convention.NEWS_TYPE;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A factory for creating Convention objects.
 */
public class ConventionFactory {
	
	/**
	 * Used both to write and to parse the three time columns. Its zero-padded fields run from year
	 * down to second, so sorting the text column as a string, as the DAO does with START_TIME,
	 * also sorts by time.
	 */
	public static final String DATABASE_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String ID_COLUMN = "_ID";
	public static final String TITLE_COLUMN = "TITLE";
	public static final String DESCRIPTION_COLUMN = "DESCRIPTION";
	public static final String START_TIME_COLUMN = "START_TIME";
	public static final String END_TIME_COLUMN = "END_TIME";
	public static final String CHANGE_TIME_COLUMN = "CHANGE_TIME";
	public static final String HOME_PAGE_URL_COLUMN = "HOME_PAGE_URL";
	public static final String LOGO_RESOURCE_COLUMN = "LOGO_RESOURCE";
	public static final String LIST_LOGO_RESOURCE_COLUMN = "LIST_LOGO_RESOURCE";
	public static final String BACKGROUND_IMAGE_RESOURCE_COLUMN = "BACKGROUND_IMAGE_RESOURCE";
	public static final String COPYRIGHT_INFO_COLUMN = "COPYRIGHT_INFO";
	public static final String NEWS_TYPE_COLUMN = "NEWS_TYPE";
	public static final String NEWS_URL_COLUMN = "NEWS_URL";
	

	private static final String TAG = ConventionFactory.class.getSimpleName();
	
	/**
	 * Creates the content values.
	 *
	 * @param convention the convention
	 * @return the content values
	 */
	public static ContentValues createContentValues(Convention convention) {
		// Stays null when any step throws, so callers get null rather than a partly filled set of
		// values.
		ContentValues values = null;
		
		try {
			// Formats in the default locale and time zone and writes no zone into the text, so
			// createFromCursor must parse in the same zone to get the same instant back.
			// SimpleDateFormat holds mutable state, so each call builds its own.
			SimpleDateFormat sdf = new SimpleDateFormat(DATABASE_DATE_TIME_FORMAT, Locale.getDefault());
			values = new ContentValues();
			
			values.put(ID_COLUMN, convention.getId());
			values.put(TITLE_COLUMN, convention.getTitle());
			values.put(DESCRIPTION_COLUMN, convention.getDescription());
			// A null begin, end or change date, or a null home page URL, throws here or below, and
			// the catch turns that into a null result.
			values.put(START_TIME_COLUMN, sdf.format(convention.getBegin()));
			values.put(END_TIME_COLUMN, sdf.format(convention.getEnd()));
			values.put(CHANGE_TIME_COLUMN, sdf.format(convention.getChange()));
			values.put(HOME_PAGE_URL_COLUMN, convention.getUrl().toString());
			values.put(LOGO_RESOURCE_COLUMN, convention.getLogoPath());
			values.put(LIST_LOGO_RESOURCE_COLUMN, convention.getListLogoPath());
			values.put(BACKGROUND_IMAGE_RESOURCE_COLUMN, convention.getBackgroudImagePath());
			values.put(COPYRIGHT_INFO_COLUMN, convention.getCoprightInfo());
			values.put(NEWS_TYPE_COLUMN, convention.getNewsType().name());
			
			// A null or empty news URL leaves the column out of the values. An insert then gets
			// the column's default, and an update keeps whatever URL the row already had.
			if (convention.getNewsUrl() != null &&
					!convention.getNewsUrl().isEmpty()) {
				values.put(NEWS_URL_COLUMN, convention.getNewsUrl());
			}
		} catch(Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			values = null;
		}
	
		return values;
	}

	/**
	 * Creates a new Convention object from database cursor.
	 *
	 * @param c the database cursor
	 * @return the convention
	 */
	public static Convention createFromCursor(Cursor c) {
		// Built before the try, so a row that fails partway still yields an object holding every
		// field set before the failing column; the error is only logged.
		Convention result = new Convention();
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATABASE_DATE_TIME_FORMAT, Locale.getDefault());			
			// Columns are looked up by name, so the query must select all of them; the DAO passes
			// a null column list, which selects every column.
			result.setId(c.getInt(c.getColumnIndex(ID_COLUMN)));
			result.setTitle(c.getString(c.getColumnIndex(TITLE_COLUMN)));
			result.setDescription(c.getString(c.getColumnIndex(DESCRIPTION_COLUMN)));
			result.setBegin(sdf.parse(c.getString(c.getColumnIndex(START_TIME_COLUMN))));
			result.setEnd(sdf.parse(c.getString(c.getColumnIndex(END_TIME_COLUMN))));
			result.setChange(sdf.parse(c.getString(c.getColumnIndex(CHANGE_TIME_COLUMN))));
			result.setUrl(new URL(c.getString(c.getColumnIndex(HOME_PAGE_URL_COLUMN))));
			
			result.setLogoPath(c.getString(c.getColumnIndex(LOGO_RESOURCE_COLUMN)));
			result.setListLogoPath(c.getString(c.getColumnIndex(LIST_LOGO_RESOURCE_COLUMN)));
			result.setBackgroudImagePath(c.getString(c.getColumnIndex(BACKGROUND_IMAGE_RESOURCE_COLUMN)));
			result.setCoprightInfo(c.getString(c.getColumnIndex(COPYRIGHT_INFO_COLUMN)));
			
			// A stored name that matches no NEWS_TYPE constant throws here, which leaves the news
			// type and news URL unset.
			NEWS_TYPE newsType = Convention.NEWS_TYPE.valueOf(c.getString(c.getColumnIndex(NEWS_TYPE_COLUMN)));
			result.setNewsType(newsType);
			
			// Mirrors createContentValues, which writes the news URL column only for a non-empty
			// URL.
			if(!c.isNull(c.getColumnIndex(NEWS_URL_COLUMN))) {
				result.setNewsUrl(c.getString(c.getColumnIndex(NEWS_URL_COLUMN)));
			}
			
		} catch(Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}

		return result;
	}
	
	/**
	 * Gets the from bundle.
	 *
	 * @param bundle the bundle
	 * @return a Convention object
	 */
	public static Convention getFromBundle(Bundle bundle) {
		// Reads the keys written by putInBundle(Convention, Bundle). A missing long key reads as
		// 0, which becomes the epoch instant, and a missing string key reads as null.
		Convention result = new Convention();
		
		result.setTitle(bundle.getString("Title"));
		result.setBegin(new Date(bundle.getLong("Begin")));
		result.setEnd(new Date(bundle.getLong("End")));
		result.setChange(new Date(bundle.getLong("Change")));
		result.setCoprightInfo(bundle.getString("CopyrightInfo"));
		result.setLogoPath(bundle.getString("LogoName"));
		result.setListLogoPath(bundle.getString("ListLogoName"));
		result.setBackgroudImagePath(bundle.getString("BackgroundImagePath"));
		// Url is optional because putInBundle stores it only when it is non-null. A malformed
		// value is logged and leaves the URL unset.
		if (bundle.containsKey("Url")) {
			try {
				result.setUrl(new URL((bundle.getString("Url"))));
			} catch (MalformedURLException ex) {
				Log.e(TAG, "Error in date parsing URL.", ex);
			}
		}
		result.setDescription(bundle.getString("Description"));
		result.setId(bundle.getLong(ID_COLUMN));
		// The bundle must hold newsType as a NEWS_TYPE constant name. This step is not guarded, so
		// a missing or unknown name throws out of this method.
		result.setNewsType(NEWS_TYPE.valueOf(bundle.getString("newsType")));
		
		if (bundle.containsKey("newsUrl")) {
			result.setNewsUrl((bundle.getString("newsUrl")));
		}
		
		return result;
	}

	/**
	 * Puts the convention object into a bundle.
	 *
	 * @param convention the convention object
	 * @param bundle the bundle
	 */
	public static void putInBundle(Convention convention, Bundle bundle) {
		// Begin, end, change and news type must be non-null, because they are read here without
		// checks. The news URL and home page URL are written only when set, and the readers check
		// containsKey before using them.
		bundle.putString("Title", convention.getTitle());
		bundle.putLong("Begin", convention.getBegin().getTime());
		bundle.putLong("End", convention.getEnd().getTime());
		bundle.putLong("Change", convention.getChange().getTime());
		bundle.putString("LogoName", convention.getLogoPath());
		bundle.putString("ListLogoName", convention.getListLogoPath());
		bundle.putString("BackgroundImagePath", convention.getBackgroudImagePath());
		bundle.putString("Description", convention.getDescription());
		bundle.putString("CopyrightInfo", convention.getCoprightInfo());
		bundle.putString("newsType", convention.getNewsType().name());
		
		if(convention.getNewsUrl() != null) {
			bundle.putString("newsUrl", convention.getNewsUrl());
		}
		
		if(convention.getUrl() != null) {
			bundle.putString("Url", convention.getUrl().toString());
		}	
		
		bundle.putLong(ID_COLUMN, convention.getId());
	}
	
	/**
	 * Put convention into a bundle.
	 *
	 * @param convention the convention
	 * @param bundle the bundle
	 */
	public static void putInBundle(RemoteConvention convention, Bundle bundle) {
		// Writes the same keys as the Convention overload, plus the three raw image byte arrays
		// that getRemoteConventionFromBundle reads back.
		bundle.putString("Title", convention.getTitle());
		bundle.putLong("Begin", convention.getBegin().getTime());
		bundle.putLong("End", convention.getEnd().getTime());
		bundle.putLong("Change", convention.getChange().getTime());
		bundle.putString("LogoName", convention.getLogoPath());
		bundle.putString("ListLogoName", convention.getListLogoPath());
		bundle.putString("BackgroundImagePath", convention.getBackgroudImagePath());
		bundle.putString("Description", convention.getDescription());
		bundle.putString("CopyrightInfo", convention.getCoprightInfo());
		bundle.putString("newsType", convention.getNewsType().name());
		
		if(convention.getNewsUrl() != null) {
			bundle.putString("newsUrl", convention.getNewsUrl());
		}
		
		if(convention.getUrl() != null) {
			bundle.putString("Url", convention.getUrl().toString());
		}	
		
		bundle.putLong(ID_COLUMN, convention.getId());
		
		bundle.putByteArray("LogoImage", convention.getLogoImage());
		bundle.putByteArray("ListLogoImage", convention.getListLogoImage());
		bundle.putByteArray("BackgroundImage", convention.getBackgroundImage());
	}

	/**
	 * Gets the remote convention from bundle.
	 *
	 * @param bundle the bundle
	 * @return the remote convention from bundle
	 */
	public static RemoteConvention getRemoteConventionFromBundle(Bundle bundle) {
		RemoteConvention result = new RemoteConvention();
		
		result.setTitle(bundle.getString("Title"));
		result.setBegin(new Date(bundle.getLong("Begin")));
		result.setEnd(new Date(bundle.getLong("End")));
		result.setChange(new Date(bundle.getLong("Change")));
		result.setCoprightInfo(bundle.getString("CopyrightInfo"));
		result.setLogoPath(bundle.getString("LogoName"));
		result.setListLogoPath(bundle.getString("ListLogoName"));
		result.setBackgroudImagePath(bundle.getString("BackgroundImagePath"));
		if (bundle.containsKey("Url")) {
			try {
				result.setUrl(new URL((bundle.getString("Url"))));
			} catch (MalformedURLException ex) {
				Log.e(TAG, "Error in date parsing URL.", ex);
			}
		}
		result.setDescription(bundle.getString("Description"));
		result.setId(bundle.getLong(ID_COLUMN));
		result.setNewsType(NEWS_TYPE.valueOf(bundle.getString("newsType")));
		
		if (bundle.containsKey("newsUrl")) {
			result.setNewsUrl((bundle.getString("newsUrl")));
		}
		
		result.setLogoImage(bundle.getByteArray("LogoImage"));
		result.setListLogoImage(bundle.getByteArray("ListLogoImage"));
		result.setBackgroundImage(bundle.getByteArray("BackgroundImage"));
		
		return result;
	}

	/**
	 * Creates the convention from a JSONObject.
	 *
	 * @param json the JSONObject containing the convention data
	 * @return the remote convention
	 */
	public static RemoteConvention createFromJSON(JSONObject json)  {
		// Built before the try, so a parse, URL or JSON error is only logged and the object comes
		// back with every field set before the failing step.
		RemoteConvention c = new RemoteConvention();
		SimpleDateFormat df;
		SimpleDateFormat dfChange;
		
		try {
			// The offset is a quoted literal. It must appear in the text exactly as written and is
			// never applied, so the time is read in the default time zone, with the default
			// locale.
			df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+02:00'");
			dfChange = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'+02:00'");
			
			String beginDateString = json.getString("beginDate");
			c.setBegin(df.parse(beginDateString));
			String endDateString = json.getString("endDate");
			c.setEnd(df.parse(endDateString));
			String changeDateString = json.getString("changeDate");
			
			// A change date with three digits directly before the offset, such as
			// ...T12:30:45.123+02:00, uses the pattern with .S and reads 123 milliseconds. In
			// ...T12:30:45+02:00 a colon comes before 45, so the match fails and the plain pattern
			// is used.
			if (changeDateString.matches(".*[0-9][0-9][0-9]\\+02:00")) {
				c.setChange(dfChange.parse(changeDateString));
			} else {
				c.setChange(df.parse(changeDateString));
			}
			
			c.setDescription(json.getString("description"));
			// Required fields use getString and getLong, which throw JSONException when the key is
			// missing. The optional fields below are checked with has first.
			c.setId(json.getLong("id"));
			c.setTitle(json.getString("title"));
			c.setUrl(new URL(json.getString("url")));
			// An unknown name throws IllegalArgumentException, which none of the catch clauses
			// handle, so it leaves this method.
			NEWS_TYPE newsType = Convention.NEWS_TYPE.valueOf(json.getString("newsType"));
			c.setNewsType(newsType);
			
			if (json.has("newsUrl")) {
				c.setNewsUrl(json.getString("newsUrl"));
			}
			
			if (json.has("logo")) {
				// Images arrive as Base64 text and are kept as raw bytes. ConventionDAO later
				// writes them to files and sets the matching path fields.
				c.setLogoImage(Base64.decode(json.getString("logo"), Base64.DEFAULT));
			}
			
			if (json.has("listLogo")) {
				c.setListLogoImage(Base64.decode(json.getString("listLogo"), Base64.DEFAULT));
			}
			
			if (json.has("backgroundImage")) {
				c.setBackgroundImage(Base64.decode(json.getString("backgroundImage"), Base64.DEFAULT));
			}
									
		} catch (ParseException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} catch (MalformedURLException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		
		return c;
	}
	

}
