/*
 * Stores and reads convention guests in the guests table through ConTimerDatabaseHelper; each
 * instance creates its own helper from the given context. addConventionGuests writes a whole
 * downloaded list on one writable database. For each guest it first saves the photo bytes into a
 * private directory named after the convention, then inserts a row that records the file path.
 * getConventionGuestById reads one row back and closes what it opened, while getConventionGuests
 * hands its open cursor to the caller.
 */
package com.evlavik.contimer.conventionguest.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionguest.ConventionGuest;
import com.evlavik.contimer.conventionguest.RemoteConventionGuest;
import com.evlavik.contimer.conventionguest.data.ConventionGuestFactory;
import com.evlavik.contimer.database.ConTimerDatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ConventionGuestDAO {

    private static final String TAG = ConventionGuestDAO.class.getSimpleName();
    private ConTimerDatabaseHelper conventionDatabaseHelper;
    private Context context;

    public ConventionGuestDAO(Context context) {
        this.context = context;
        this.conventionDatabaseHelper = new ConTimerDatabaseHelper(context);
    }

    /**
     * Returns every guest of the given convention, sorted by name. The cursor stays open, and the
     * caller must close it once done.
     */
    public Cursor getConventionGuests(Convention convention) {
        SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();

        String sql = "SELECT " +
                ConventionGuestFactory.ID_COLUMN + ", " +
                ConventionGuestFactory.GUEST_NAME_COLUMN + ", " +
                ConventionGuestFactory.GUEST_DESCRIPTION_COLUMN + "," +
                ConventionGuestFactory.GUEST_PHOTO_COLUMN + "," +
                ConventionGuestFactory.GUEST_CONVENTION_ID_COLUMN +

                " FROM " + ConTimerDatabaseHelper.GUESTS_TABLE_NAME +
                " WHERE " + ConventionGuestFactory.GUEST_CONVENTION_ID_COLUMN + " = " + convention.getId() +
                " ORDER BY " + ConventionGuestFactory.GUEST_NAME_COLUMN;

        return db.rawQuery(sql, null);
    }

    public void addConventionGuests(List<RemoteConventionGuest> conventionGuests) {
        SQLiteDatabase db = conventionDatabaseHelper.getWritableDatabase();
        try {
            // An IOException for one guest is caught inside addConventionGuest, so the loop goes
            // on with the next guest.
            for (RemoteConventionGuest guest : conventionGuests) {
                addConventionGuest(guest, db);
            }
        } finally {
            // Closing in finally releases the database even when the loop throws.
            db.close();
        }
    }

    private void addConventionGuest(RemoteConventionGuest guest, SQLiteDatabase db) {
        FileOutputStream fos = null;
        try {
            Convention con = guest.getConvention();
            // Spaces in the title become underscores before the name is passed to getDir; for
            // example, the title Spring Con gives Spring_Con.
            File conventionDir = context.getDir(con.getTitle().replace(' ','_'), Context.MODE_PRIVATE);

            if(guest.getPhotoData()!=null) {
                // The path is set before createContentValues below so that it lands in the photo
                // column. For example, guest 42 becomes the directory path followed by
                // guest_42.png.
                guest.setPhotoSource(conventionDir.getAbsolutePath() + File.separatorChar + "guest_"+ guest.getId() + ".png");
                File logoFile = new File(guest.getPhotoSource());

                // an existing photo is written again, as a later sync may change it
                if(logoFile.exists() || logoFile.createNewFile()) {
                    fos = new FileOutputStream(logoFile);
                    fos.write(guest.getPhotoData());
                    fos.close();
                }
            }

            // The insert sits in the same try as the photo write, so an IOException while writing
            // skips the row for that guest.
            ContentValues values = ConventionGuestFactory.createContentValues(guest);
            long newId = db.insert(ConTimerDatabaseHelper.GUESTS_TABLE_NAME, null, values);
            // insert returns -1 on failure, and the guest then keeps the id it came with.
            if (newId != -1) {
                guest.setId(newId);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(),e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(),e);
                }
            }
        }
    }

    /**
     * Looks the guest up by id only; the convention argument is just attached to the result.
     * Returns null when no row matches or the row cannot be read. The cursor and the database are
     * both closed before returning.
     */
    public ConventionGuest getConventionGuestById(long guestId, Convention convention) {
        ConventionGuest conventionGuest = null;
        SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();
        String sql = "SELECT " +
                ConventionGuestFactory.ID_COLUMN + ", " +
                ConventionGuestFactory.GUEST_NAME_COLUMN + ", " +
                ConventionGuestFactory.GUEST_DESCRIPTION_COLUMN + "," +
                ConventionGuestFactory.GUEST_PHOTO_COLUMN + "," +
                ConventionGuestFactory.GUEST_CONVENTION_ID_COLUMN+
                " FROM " + ConTimerDatabaseHelper.GUESTS_TABLE_NAME +
                " WHERE " + ConventionGuestFactory.ID_COLUMN + " = " + guestId;

        Cursor c = db.rawQuery(sql, null);
        try {
            if (c.moveToFirst()) {
                conventionGuest = ConventionGuestFactory.createFromCursor(c,convention);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            db.close();
        }
        return conventionGuest;
    }
}
