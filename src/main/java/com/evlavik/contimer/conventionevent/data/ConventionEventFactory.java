/*
 * Converts convention events between their storage and transport forms and picks icons for them.
 * Database rows come in through createFromCursor and go out through getContentValues. Bundle
 * extras round-trip through putInBundle and getFromBundle. Server JSON becomes an
 * ExtendedConventionEvent in createFromJSON, and getContentValues needs that subclass for the
 * convention id. The cursor, ContentValues and Bundle paths share the pattern yyyy-MM-dd HH:mm:ss,
 * so a date written by one is readable by its counterpart. The remaining methods map alarm-status
 * strings to light or dark drawable ids, and event-type strings to icons, using the convention's
 * own logo for official events.
 */
package com.evlavik.contimer.conventionevent.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.evlavik.contimer.R;
import com.evlavik.contimer.convention.data.Convention;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConventionEventFactory {
	
	private static final String TAG = ConventionEventFactory.class.getSimpleName();

	// db specific
	public static final String ID_COLUMN = BaseColumns._ID;

	/**
	 * Column names of the event table. The same constants key both what getContentValues writes
	 * and what createFromCursor reads, so renaming one side alone breaks the round trip.
	 */
	public static final String TITLE_COLUMN = "SHORT_TITLE";
	public static final String DESCRIPTION_COLUMN = "DESCRIPTION";
	public static final String TYPE_COLUMN = "EVENT_TYPE";
	public static final String FLOOR_COLUMN = "EVENT_FLOOR";
	public static final String ROOM_COLUMN = "EVENT_ROOM";
	public static final String START_TIME_COLUMN = "START_TIME";
	public static final String END_TIME_COLUMN = "END_TIME";
	public static final String CONVENTION_ID_COLUMN = "CONVENTION_ID";
	public static final String ALARM_TIME_COLUMN = "ALARM_TIME";
	public static final String ALARM_TYPE_COLUMN = "ALARM_TYPE";
	public static final String IS_HIGH_LIGHT_COLUMN = "IS_HIGH_LIGHT";

	// intent calls
	private static final String ID_PROPERTY_NAME = "ConventionEvent.Id";
	/**
	 * Bundle extra keys, used only by putInBundle and getFromBundle. A field survives a trip
	 * through an intent only if both methods use the same key for it.
	 */
	private static final String TITLE_PROPERTY_NAME = "ConventionEvent.Title";
	private static final String DESCRIPTION_PROPERTY_NAME = "ConventionEvent.Description";
	private static final String TYPE_PROPERTY_NAME = "ConventionEvent.Type";
	private static final String FLOOR_PROPERTY_NAME = "ConventionEvent.Floor";
	private static final String ROOM_PROPERTY_NAME = "ConventionEvent.Room";
	private static final String START_DATE_PROPERTY_NAME = "ConventionEvent.StartDate";
	private static final String END_DATE_PROPERTY_NAME = "ConventionEvent.EndDate";
	private static final String IS_HIGH_LIGHT_PROPERTY_NAME = "ConventionEvent.Highlight";
	private static final String ALARM_TYPE_PROPERTY_NAME = "ConventionEvent.AlarmType";
	private static final String ALARM_TIME_PROPERTY_NAME = "ConventionEvent.AlarmTime";

	//Resources
	private static final int NO_RESOURCE_FOUND = -1;
	
	/**
	 * Builds an event from the cursor's current row, so the caller must have moved the cursor to a
	 * row first. Dates are parsed with the same pattern that getContentValues writes. If a date
	 * fails to parse, the error is logged and the event is still returned, holding only the fields
	 * set before the failure; the result is never null.
	 */
	public static ConventionEvent createFromCursor(Cursor c) {
		ConventionEvent tmpEvent = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date tmp;
		tmpEvent = new ConventionEvent();
		try {
			
			tmpEvent.setId(c.getLong(c.getColumnIndex(ConventionEventFactory.ID_COLUMN))); 
			tmpEvent.setTitle(c.getString(c.getColumnIndex(ConventionEventFactory.TITLE_COLUMN)));
			tmpEvent.setDescription(c.getString(c.getColumnIndex(ConventionEventFactory.DESCRIPTION_COLUMN)));
			
			// A NULL alarm column leaves the alarm time null instead of passing a null string to
			// the parser.
			if (c.isNull(c.getColumnIndex(ConventionEventFactory.ALARM_TIME_COLUMN))){
				tmpEvent.setAlarmTime(null);
			} else {
				tmpEvent.setAlarmTime(dateFormat.parse(c.getString(c.getColumnIndex(ConventionEventFactory.ALARM_TIME_COLUMN))));
			}
			tmpEvent.setAlarmType(c.getString(c.getColumnIndex(ConventionEventFactory.ALARM_TYPE_COLUMN)));
			tmpEvent.setFloor(c.getString(c.getColumnIndex(ConventionEventFactory.FLOOR_COLUMN)));
			tmpEvent.setRoom(c.getString(c.getColumnIndex(ConventionEventFactory.ROOM_COLUMN)));
			tmpEvent.setType(c.getString(c.getColumnIndex(ConventionEventFactory.TYPE_COLUMN)));
			// Highlight is stored as an integer, and only the value 1 reads as true. This matches
			// the 1 or 0 that getContentValues writes.
			tmpEvent.setHighlight(c.getInt(c.getColumnIndex(ConventionEventFactory.IS_HIGH_LIGHT_COLUMN)) == 1 ? true : false);
			
			// Start and end are wrapped in GregorianCalendar instances in the device's default
			// time zone. For example, "2014-06-01 10:00:00" becomes 10:00 local time on that day.
			tmp = dateFormat.parse(c.getString(c.getColumnIndex(ConventionEventFactory.START_TIME_COLUMN)));
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(tmp);
			tmpEvent.setStartDate(cal);
			
			tmp = dateFormat.parse(c.getString(c.getColumnIndex(ConventionEventFactory.END_TIME_COLUMN)));
			cal = new GregorianCalendar();
			cal.setTime(tmp);
			tmpEvent.setEndDate(cal);
			
		} catch (ParseException ex) {
			Log.e(TAG, "Error in date parsing.", ex);
		}
		
		return tmpEvent;
	}

	/**
	 * Rebuilds an event from extras written by putInBundle. When their keys are absent, id and
	 * highlight fall back to the Bundle defaults of 0 and false. On a date parse error the error
	 * is logged and the partly filled event is returned.
	 */
	public static ConventionEvent getFromBundle(Bundle extras) {
		ConventionEvent tmpEvent = null;
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		try {
			tmpEvent = new ConventionEvent();
			tmpEvent.setId(extras.getLong(ConventionEventFactory.ID_PROPERTY_NAME));
			tmpEvent.setTitle(extras.getString(ConventionEventFactory.TITLE_PROPERTY_NAME));
			tmpEvent.setDescription(extras.getString(ConventionEventFactory.DESCRIPTION_PROPERTY_NAME));
			tmpEvent.setAlarmTime(fmt.parse(extras.getString(ConventionEventFactory.ALARM_TIME_PROPERTY_NAME)));
			tmpEvent.setAlarmType(extras.getString(ConventionEventFactory.ALARM_TYPE_PROPERTY_NAME));
			tmpEvent.setFloor(extras.getString(ConventionEventFactory.FLOOR_PROPERTY_NAME));
			tmpEvent.setRoom(extras.getString(ConventionEventFactory.ROOM_PROPERTY_NAME));
			tmpEvent.setType(extras.getString(ConventionEventFactory.TYPE_PROPERTY_NAME));
			tmpEvent.setHighlight(extras.getBoolean(ConventionEventFactory.IS_HIGH_LIGHT_PROPERTY_NAME));
			
			String startDate = extras.getString(ConventionEventFactory.START_DATE_PROPERTY_NAME);
			Date tmp = fmt.parse(startDate);
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(tmp);
			tmpEvent.setStartDate(cal);
			startDate = extras.getString(ConventionEventFactory.END_DATE_PROPERTY_NAME);
			tmp = fmt.parse(startDate);
			cal = new GregorianCalendar();
			cal.setTime(tmp);
			tmpEvent.setEndDate(cal);
		} catch (ParseException ex) {
			Log.e(TAG, "Error in date parsing.", ex);
		}
		return tmpEvent;
	}

	/**
	 * Writes each field of the event into the given bundle under the private keys. The alarm time
	 * and both calendars are turned into strings with the shared pattern, so getFromBundle can
	 * parse them back. The alarm time, start date and end date must all be set for the format
	 * calls to succeed.
	 */
	public static void putInBundle(ConventionEvent item, Bundle bundle) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		bundle.putLong(ConventionEventFactory.ID_PROPERTY_NAME, item.getId() );
		bundle.putString(ConventionEventFactory.TITLE_PROPERTY_NAME, item.getTitle());
		bundle.putString(ConventionEventFactory.DESCRIPTION_PROPERTY_NAME, item.getDescription());
		bundle.putString(ConventionEventFactory.ALARM_TIME_PROPERTY_NAME, fmt.format(item.getAlarmTime()));
		bundle.putString(ConventionEventFactory.ALARM_TYPE_PROPERTY_NAME, item.getAlarmType());
		bundle.putString(ConventionEventFactory.FLOOR_PROPERTY_NAME, item.getFloor());
		bundle.putString(ConventionEventFactory.ROOM_PROPERTY_NAME, item.getRoom());
		bundle.putString(ConventionEventFactory.TYPE_PROPERTY_NAME, item.getType());
		bundle.putBoolean(ConventionEventFactory.IS_HIGH_LIGHT_PROPERTY_NAME, item.isHighlight());
		
		int year = item.getStartDate().get(Calendar.YEAR);
		String startDate = fmt.format(item.getStartDate().getTime());
		bundle.putString(ConventionEventFactory.START_DATE_PROPERTY_NAME, startDate);
		bundle.putString(ConventionEventFactory.END_DATE_PROPERTY_NAME, fmt.format(item.getEndDate().getTime()));
	}
	
	/**
	 * Maps an alarm status constant of ConventionEvent to a drawable id: light selects the plain
	 * variant and false selects the _dark one. Any other status returns -1 (NO_RESOURCE_FOUND),
	 * which callers must check before using the value as a resource id.
	 */
	public static int getResourceToAlarmType(String currentType, boolean light) {
		if(currentType.equals(ConventionEvent.OFF_ALARM_STATUS)) {
			return light ? R.drawable.ic_no_alarm : R.drawable.ic_no_alarm_dark;
		} else if(currentType.equals(ConventionEvent.MARKED_ALARM_STATUS)) {
			return light ? R.drawable.ic_marked : R.drawable.ic_marked_dark;
		} else if (currentType.equals(ConventionEvent.VIBRATION_ALARM_STATUS)) {
			return light ? R.drawable.ic_vibration : R.drawable.ic_vibration_dark;
		} else if (currentType.equals(ConventionEvent.STANDARD_ALARM_STATUS)) {
			return light ? R.drawable.ic_alarm_call : R.drawable.ic_alarm_call_dark;
		}
		return ConventionEventFactory.NO_RESOURCE_FOUND;
	}
	
	
	/**
	 * Returns the large icon for an event type by exact, case-sensitive match. For example, "TALK"
	 * gives custom_talk_icon, while "talk" or any unlisted type gives null.
	 */
	public static Drawable getResourceToType(Context context, Convention convention, String type) {
		if (type.equals("TALK")) {
			return context.getResources().getDrawable(R.drawable.custom_talk_icon);
		} else if (type.equals("CONTEST")) {
			return context.getResources().getDrawable(R.drawable.custom_contest_icon);
		} else if (type.equals("SHOW")) {
			return context.getResources().getDrawable(R.drawable.custom_show_icon);
		} else if (type.equals("EXHIBITION")) {
			return context.getResources().getDrawable(R.drawable.custom_exhibition_icon);
		} else if (type.equals("AUTOGRAPH")) {
			return context.getResources().getDrawable(R.drawable.custom_autograph_icon);
		} else if (type.equals("CONCERT")) {
			return context.getResources().getDrawable(R.drawable.custom_concert_icon);
		} else if (type.equals("FILM")) {
			return context.getResources().getDrawable(R.drawable.custom_film_icon);
		} else if (type.equals("INTERVIEW")) {
			return context.getResources().getDrawable(R.drawable.custom_interview_icon);		
		} else if (type.equals("WORKSHOP")) {
			return context.getResources().getDrawable(R.drawable.custom_workshop_icon);
		} else if(type.equals("OFFICIAL")) {
			return context.getResources().getDrawable(R.drawable.ic_launcher_official_icon);
		}
	
		return null;
	}
	
	/**
	 * Returns the list-row icon for an event type, or null when type is null or unlisted. For
	 * OFFICIAL, the convention's list logo file is decoded and scaled. ic_official_icon is used
	 * when there is no path or the file does not decode to a bitmap.
	 */
	public static Drawable getListIconResourceToType(Context context, Convention convention, String type) {
		Drawable drawable = null;
		if (type != null) {
			if (type.equals("TALK")) {
				drawable = context.getResources().getDrawable(R.drawable.ic_talk_icon);
			} else if (type.equals("CONTEST")) {
				drawable = context.getResources().getDrawable(R.drawable.ic_contest_icon);
			} else if (type.equals("SHOW")) {
				drawable = context.getResources().getDrawable(R.drawable.ic_show_icon);
			} else if (type.equals("EXHIBITION")) {
				drawable = context.getResources().getDrawable(R.drawable.ic_exhibition_icon);
			} else if (type.equals("AUTOGRAPH")) {
				drawable = context.getResources().getDrawable(R.drawable.ic_autograph_icon);
			} else if (type.equals("INTERVIEW")) {
				drawable = context.getResources().getDrawable(R.drawable.ic_interview_icon);
			} else if (type.equals("CONCERT")) {
				drawable = context.getResources().getDrawable(R.drawable.ic_concert_icon);
			} else if (type.equals("FILM")) {
				drawable = context.getResources().getDrawable(R.drawable.ic_film_icon);
			} else if (type.equals("WORKSHOP")) {
				drawable = context.getResources().getDrawable(R.drawable.ic_workshop_icon);
			} else if (type.equals("OFFICIAL")) {
				// official is convention specific
				// a missing or unreadable logo file falls back to the default icon
				Bitmap listicon = convention.getListLogoPath() == null ? null : BitmapFactory.decodeFile(convention.getListLogoPath());
				if (listicon != null) {
					// calculate the size!
					DisplayMetrics metrics = new DisplayMetrics();
				    // Screen density comes from the default display so the 32dp logo can be sized
				    // in pixels. Density 2.0 gives 64x64 and 1.5 gives 48x48, with the product
				    // truncated by the int cast.
				    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				    wm.getDefaultDisplay().getMetrics(metrics);
					// we know that the logo should be 32x32dp in ListView
					listicon = Bitmap.createScaledBitmap(listicon, (int)(32 * metrics.density), (int)(32 * metrics.density), true);		
					drawable = new BitmapDrawable(listicon);
				} else {
					drawable = context.getResources().getDrawable(R.drawable.ic_official_icon);
				}
			}
		}
		return drawable;
	}

	/**
	 * Same type-to-icon mapping as the Convention overload, but it takes the logo file path
	 * directly instead of reading it from a Convention.
	 */
	public static Drawable getListIconResourceToType(Context context, String listLogoPath, String type) {
	Drawable drawable = null;
	if (type != null) {
		if (type.equals("TALK")) {
			drawable = context.getResources().getDrawable(R.drawable.ic_talk_icon);
		} else if (type.equals("CONTEST")) {
			drawable = context.getResources().getDrawable(R.drawable.ic_contest_icon);
		} else if (type.equals("SHOW")) {
			drawable = context.getResources().getDrawable(R.drawable.ic_show_icon);
		} else if (type.equals("EXHIBITION")) {
			drawable = context.getResources().getDrawable(R.drawable.ic_exhibition_icon);
		} else if (type.equals("AUTOGRAPH")) {
			drawable = context.getResources().getDrawable(R.drawable.ic_autograph_icon);
		} else if (type.equals("INTERVIEW")) {
			drawable = context.getResources().getDrawable(R.drawable.ic_interview_icon);
		} else if (type.equals("CONCERT")) {
			drawable = context.getResources().getDrawable(R.drawable.ic_concert_icon);
		} else if (type.equals("FILM")) {
			drawable = context.getResources().getDrawable(R.drawable.ic_film_icon);
		} else if (type.equals("WORKSHOP")) {
			drawable = context.getResources().getDrawable(R.drawable.ic_workshop_icon);
		} else if (type.equals("OFFICIAL")) {
			// official is convention specific
			// a missing or unreadable logo file falls back to the default icon
			Bitmap listicon = listLogoPath == null ? null : BitmapFactory.decodeFile(listLogoPath);
			if (listicon != null) {
				// calculate the size!
				DisplayMetrics metrics = new DisplayMetrics();
			    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			    wm.getDefaultDisplay().getMetrics(metrics);
				// we know that the logo should be 32x32dp in ListView
				listicon = Bitmap.createScaledBitmap(listicon, (int)(32 * metrics.density), (int)(32 * metrics.density), true);		
				drawable = new BitmapDrawable(listicon);
			} else {
				drawable = context.getResources().getDrawable(R.drawable.ic_official_icon);
			}
		}
	}
	return drawable;
}

	/**
	 * Parses one event object from server JSON and ties it to the given convention. Every key read
	 * below must be present, because a missing key throws JSONException. On any JSON or date error
	 * the exception is logged and null is returned, since tmpResult is assigned only after every
	 * field has succeeded.
	 */
	public static ExtendedConventionEvent createFromJSON(JSONObject jsonObject, Convention convention) {
		ExtendedConventionEvent tmpResult = null;
		
		try {
			ExtendedConventionEvent tmp = new ExtendedConventionEvent();
			// Both patterns quote +02:00, so that suffix must appear literally at the end of the
			// string and is matched as text, not applied as an offset. Neither formatter is given
			// a Locale, so the default one is used.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+02:00'");
			SimpleDateFormat dfChange = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'+02:00'");
			tmp.setConvention(convention);
			tmp.setTitle(jsonObject.getString("title"));
			tmp.setDescription(jsonObject.getString("description"));
			tmp.setFloor(jsonObject.getString("floor"));
			tmp.setRoom(jsonObject.getString("room"));
			tmp.setHighlight(jsonObject.getBoolean("highlight"));
			tmp.setId(jsonObject.getLong("id"));
			tmp.setType(jsonObject.getString("type"));
			
			// The pattern is chosen by the three characters before +02:00.
			// "2014-06-01T10:00:00.123+02:00" ends in the digits 123 and is parsed with dfChange.
			// "2014-06-01T10:00:00+02:00" has ":00" there, fails the match and is parsed with df.
			String dateString = jsonObject.getString("startDate");
			// dates with a fraction of a second need the other pattern
			if (dateString.matches(".*[0-9][0-9][0-9]\\+02:00")) {
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dfChange.parse(dateString));
				tmp.setStartDate(cal);
			} else {
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(df.parse(dateString));
				tmp.setStartDate(cal);		
			}
			
			// The end date goes through the same two-pattern choice as the start date.
			dateString = jsonObject.getString("endDate");
			// dates with a fraction of a second need the other pattern
			if (dateString.matches(".*[0-9][0-9][0-9]\\+02:00")) {
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dfChange.parse(dateString));
				tmp.setEndDate(cal);
			} else {
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(df.parse(dateString));
				tmp.setEndDate(cal);		
			}
			
			tmpResult = tmp;
			
		} catch (ParseException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		
		return tmpResult;
	}
	
	/**
	 * Flattens an event into column values for an insert or update, using the column names and
	 * date pattern that createFromCursor reads. The event must carry a Convention, whose id fills
	 * CONVENTION_ID. Any exception, including a missing date or convention, is logged and makes
	 * the result null.
	 */
	public static ContentValues getContentValues(ExtendedConventionEvent ev) {
		ContentValues values = null;
		SimpleDateFormat dateFormat = null;
		try {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			values = new ContentValues();
			values.put(ConventionEventFactory.ID_COLUMN, ev.getId());
			values.put(ConventionEventFactory.TITLE_COLUMN, ev.getTitle());
			values.put(ConventionEventFactory.DESCRIPTION_COLUMN, ev.getDescription());
			values.put(ConventionEventFactory.TYPE_COLUMN, ev.getType());
			values.put(ConventionEventFactory.FLOOR_COLUMN, ev.getFloor());
			values.put(ConventionEventFactory.ROOM_COLUMN, ev.getRoom());
			values.put(ConventionEventFactory.START_TIME_COLUMN, dateFormat.format(ev.getStartDate().getTime()));
			values.put(ConventionEventFactory.END_TIME_COLUMN, dateFormat.format(ev.getEndDate().getTime()));
			values.put(ConventionEventFactory.CONVENTION_ID_COLUMN, ev.getConvention().getId());
			values.put(ConventionEventFactory.IS_HIGH_LIGHT_COLUMN, ev.isHighlight() ? 1 : 0);
			// An absent or empty alarm type is stored as OFF_ALARM_STATUS, with the epoch (new
			// Date(0)) formatted as its alarm time. Otherwise the event's alarm time must be set,
			// or the exception path returns null.
			if ((ev.getAlarmType() == null) || (ev.getAlarmType().length() == 0)) {
				values.put(ConventionEventFactory.ALARM_TYPE_COLUMN, ConventionEvent.OFF_ALARM_STATUS);
				values.put(ConventionEventFactory.ALARM_TIME_COLUMN, dateFormat.format(new Date(0)));
			} else {
				values.put(ConventionEventFactory.ALARM_TYPE_COLUMN, ev.getAlarmType());
				values.put(ConventionEventFactory.ALARM_TIME_COLUMN, dateFormat.format(new Date(ev.getAlarmTime().getTime())));
			}
		} catch(Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			values = null;
		}			
		return values;
	}

}
