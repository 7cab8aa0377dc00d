/*
 * Converts convention guests between three forms. JSON objects from the server become
 * RemoteConventionGuest instances, and those become ContentValues for insertion. Database cursor
 * rows become ConventionGuest instances. The column-name constants are shared with the DAO, which
 * builds its SQL from them, so renaming one changes both the queries and this mapping.
 */
package com.evlavik.contimer.conventionguest.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionguest.ConventionGuest;
import com.evlavik.contimer.conventionguest.RemoteConventionGuest;

import org.json.JSONException;
import org.json.JSONObject;

public class ConventionGuestFactory {

    public static final String ID_COLUMN = "_id";
    public static final String GUEST_CONVENTION_ID_COLUMN = "CONVENTION_ID";
    public static final String GUEST_NAME_COLUMN = "GUEST_NAME";
    public static final String GUEST_DESCRIPTION_COLUMN = "GUEST_DESCRIPTION";
    public static final String GUEST_PHOTO_COLUMN = "GUEST_PHOTO";

    private static final String TAG = ConventionGuestFactory.class.getSimpleName();


    public static ContentValues createContentValues(RemoteConventionGuest guest) {
        ContentValues values = new ContentValues();
        // The server-side id is stored as _id, so the row is keyed by the id the guest had in the
        // JSON.
        values.put(ConventionGuestFactory.ID_COLUMN, guest.getId());
        values.put(ConventionGuestFactory.GUEST_NAME_COLUMN,guest.getName());
        values.put(ConventionGuestFactory.GUEST_DESCRIPTION_COLUMN,guest.getDescription());
        // This is the file path the DAO set after writing the photo; it stays null when the JSON
        // carried no photo.
        values.put(ConventionGuestFactory.GUEST_PHOTO_COLUMN,guest.getPhotoSource());
        values.put(ConventionGuestFactory.GUEST_CONVENTION_ID_COLUMN,guest.getConvention().getId());
        return values;
    }

    /**
     * The id, name and description keys are required. If any is missing, getLong or getString
     * throws JSONException and null is returned instead of a partly filled guest.
     */
    public static RemoteConventionGuest createFromJSON(JSONObject jsonObject, Convention convention) {
        RemoteConventionGuest guest = null;
        try {
            guest = new RemoteConventionGuest();
            guest.setConvention(convention);
            guest.setId(jsonObject.getLong("id"));
            guest.setName(jsonObject.getString("name"));
            guest.setDescription(jsonObject.getString("description"));

            // The photo is optional. Its Base64 text is decoded to raw bytes here, and the file
            // path is assigned later, when the DAO writes those bytes to disk.
            if(jsonObject.has("photo"))
                guest.setPhotoData(Base64.decode(jsonObject.getString("photo"), Base64.DEFAULT));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            guest = null;
        }
        return guest;
    }

    /**
     * Expects c to be positioned on a row that holds the named columns. A missing column makes
     * getColumnIndex return -1 so the read throws, and null is returned. The convention is
     * attached as given, not read from the row.
     */
    public static ConventionGuest createFromCursor(Cursor c, Convention convention) {
        ConventionGuest guest = null;
        try {
            guest = new ConventionGuest();
            guest.setConvention(convention);
            guest.setId(c.getLong(c.getColumnIndex(ID_COLUMN)));
            guest.setName(c.getString(c.getColumnIndex(GUEST_NAME_COLUMN)));
            guest.setDescription(c.getString(c.getColumnIndex(GUEST_DESCRIPTION_COLUMN)));
            // A NULL photo column leaves the photo source unset, which the details screen treats
            // as having no photo.
            if(!c.isNull(c.getColumnIndex(GUEST_PHOTO_COLUMN)))
                guest.setPhotoSource(c.getString(c.getColumnIndex(GUEST_PHOTO_COLUMN)));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            guest = null;
        }
        return guest;
    }
}
