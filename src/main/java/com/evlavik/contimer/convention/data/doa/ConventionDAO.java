/*
 * Stores convention rows through a database helper and keeps each convention's images as files in
 * a private app directory named after its title, with spaces turned into underscores.
 * ConventionFactory maps between rows and objects. Each public method opens its own database and
 * closes it before returning. The two-argument getConventionById uses the caller's open database
 * and leaves closing it to the caller.
 */
package com.evlavik.contimer.convention.data.doa;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.convention.data.ConventionFactory;
import com.evlavik.contimer.convention.data.RemoteConvention;
import com.evlavik.contimer.database.ConTimerDatabaseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access object managing the conventions in the database.
 */
public class ConventionDAO {

	private final static String TAG = ConventionDAO.class.getSimpleName();
	private Context context;

	private ConTimerDatabaseHelper conventionDatabaseHelper;

	/**
	 * Instantiates a new ConventionDAO.
	 *
	 * @param context the context
	 */
	public ConventionDAO(Context context) {
		this.context = context;
		conventionDatabaseHelper = new ConTimerDatabaseHelper(this.context);
		// Opens and closes a writable database once, so the helper's open-time work runs here
		// rather than at the first query.
		SQLiteDatabase db = conventionDatabaseHelper.getWritableDatabase();
		db.close();
	}

	/**
	 * Gets all the conventions ordered by the begin date.
	 *
	 * @return all the conventions
	 */
	public List<Convention> getAllConventions() {
		List<Convention> conversations = new ArrayList<Convention>();
		SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();
		Cursor enumRecords = null;
		
		try {
			// The null column list selects every column, which createFromCursor needs. Ordering by
			// the formatted start-time text gives chronological order.
			enumRecords = db.query(ConTimerDatabaseHelper.CONVENTIONS_TABLE_NAME,
					null, null, null, null, null, ConventionFactory.START_TIME_COLUMN);
			
			while (enumRecords.moveToNext()) {
				conversations.add(ConventionFactory.createFromCursor(enumRecords));
			}
		} catch (Exception ex) {
			// The error is logged and the rows read so far are returned. The finally closes the
			// cursor and the database either way.
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			if (enumRecords != null) {
				enumRecords.close();
			}
			
			db.close();
		}
		
		return conversations;
	}
	
	/**
	 * Gets the convention by id.
	 *
	 * @param db the database instance
	 * @param id the id
	 * @return the convention by id
	 */
	public Convention getConventionById(SQLiteDatabase db, long id) {
		Convention con = null;
		Cursor enumRecords = null;
		
		try {
			enumRecords = db.query(ConTimerDatabaseHelper.CONVENTIONS_TABLE_NAME, 
					null, 
					ConventionFactory.ID_COLUMN + " = " + id, 
					null, null, null, null);
			
			// The break means the body runs at most once, so this acts as an if: the first row is
			// read when one exists, otherwise the result stays null.
			while (enumRecords.moveToFirst()) {
				con = ConventionFactory.createFromCursor(enumRecords);
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			if (enumRecords != null) {
				enumRecords.close();
			}
		}
		
		return con;
	}
	
	/**
	 * Gets the convention by id.
	 *
	 * @param id the id
	 * @return the convention by id
	 */
	public Convention getConventionById(long id) {
		Convention con = null;
		SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();
		
		try {
			con = getConventionById(db, id);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			db.close();
		}
		
		return con;
	}
	
	/**
	 * Gets the conventions whose title contains the filter, ordered by the begin date.
	 *
	 * @param filter the filter text
	 * @return the matching conventions
	 */
	public List<Convention> getFilteredConventions(String filter) {
		List<Convention> conversations = new ArrayList<Convention>();
		SQLiteDatabase db = conventionDatabaseHelper.getReadableDatabase();
		
		Cursor enumRecords = null;
		
		try {
			// The filter is wrapped in percent signs so it matches anywhere in the title. It is
			// bound as an argument, so any % or _ in it still act as LIKE wildcards. SQLite's LIKE
			// ignores case for ASCII letters.
			enumRecords = db.query(ConTimerDatabaseHelper.CONVENTIONS_TABLE_NAME,
					null,
					ConventionFactory.TITLE_COLUMN + " LIKE LOWER(?)",
					new String[] { "%" + filter + "%" },
					null, null, ConventionFactory.START_TIME_COLUMN );
			
			while (enumRecords.moveToNext()) {
				conversations.add(ConventionFactory.createFromCursor(enumRecords));
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			if (enumRecords != null) {
				enumRecords.close();
			}
			
			db.close();
		}
		
		return conversations;
	}
	
	/**
	 * Adds the convention.
	 *
	 * @param con the convention
	 */
	public void addConvention(RemoteConvention con) {
		SQLiteDatabase db = conventionDatabaseHelper.getWritableDatabase();	
		
		FileOutputStream fos = null;
		try {
			// Must run before the insert, because it sets the convention's image paths to the new
			// files and createContentValues copies those paths into the row. An IOException here
			// skips the insert.
			fos = recreateConventionDirectory(con, fos);
			db.insert(ConTimerDatabaseHelper.CONVENTIONS_TABLE_NAME, null,
					ConventionFactory.createContentValues(con));
		} catch (FileNotFoundException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {			
			db.close();
			
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		}
	}
	
	/**
	 * Removes the convention.
	 *
	 * @param con the convention
	 */
	public void removeConvention(Convention con) {
		SQLiteDatabase db = conventionDatabaseHelper.getWritableDatabase();
		
		try {
			// Deletes the convention row, then its events and guests rows, all by the same id,
			// then its image directory. There is no catch, so a failure propagates once the
			// finally has closed the database.
			db.delete(ConTimerDatabaseHelper.CONVENTIONS_TABLE_NAME, ConventionFactory.ID_COLUMN + " = ?", new String[] {  Long.toString(con.getId()) }); 
			db.delete(ConTimerDatabaseHelper.EVENTS_TABLE_NAME, "CONVENTION_ID = ?", new String[] {  Long.toString(con.getId()) }); 
			db.delete(ConTimerDatabaseHelper.GUESTS_TABLE_NAME, "CONVENTION_ID = ?", new String[] {  Long.toString(con.getId()) });
			
			// getDir creates the directory when it is absent, so the exists check passes. Only
			// files directly inside it are removed before the directory itself.
			File dir = context.getDir(con.getTitle().replace(' ', '_'), Context.MODE_PRIVATE);
			
			if(dir.exists()) {
				for(File f : dir.listFiles()) {
					f.delete();
				}
			
				dir.delete();
			}
		} finally {
			db.close();
		}
	}
	
	/**
	 * Updates a convention.
	 *
	 * @param con the convention to update
	 */
	public void updateConvention(RemoteConvention con) {
		SQLiteDatabase db = conventionDatabaseHelper.getWritableDatabase();
		
		FileOutputStream fos = null;
		try {
			// Same order as in addConvention: files first, so the updated paths reach the row. The
			// directory is found from the title that the updated convention carries.
			fos = recreateConventionDirectory(con, fos);
			db.update(ConTimerDatabaseHelper.CONVENTIONS_TABLE_NAME, 
					ConventionFactory.createContentValues(con), 
					ConventionFactory.ID_COLUMN + " = ?", 
					new String[] { Long.toString(con.getId()) });
		} catch (FileNotFoundException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {			
			db.close();
			
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		}
	}
	
	
	/**
	 * Recreate convention directory.
	 *
	 * @param con the convention
	 * @param fos the file output stream
	 * @return the file output stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private FileOutputStream recreateConventionDirectory(RemoteConvention con, FileOutputStream fos) throws IOException {
		File dir = context.getDir(con.getTitle().replace(' ', '_'), Context.MODE_PRIVATE);
		
		if(dir.exists()) {
			for(File f : dir.listFiles()) {
				f.delete();
			}
		
			dir.delete();
		}
		
		// getDir creates the directory on demand, so calling it again after the delete above gives
		// an empty directory for the new files.
		File conventionDir = context.getDir(con.getTitle().replace(' ', '_'), Context.MODE_PRIVATE);
		
		if (con.getLogoImage() != null) {
			// The path is set before writing, so the row records it even when createNewFile
			// returns false for a file that already exists.
			con.setLogoPath(conventionDir.getAbsolutePath() + File.separatorChar + "convention_logo.png");
			File logoFile = new File(con.getLogoPath());
			
			if (logoFile.createNewFile()) {
				fos = new FileOutputStream(logoFile);	        	
				try {
					fos.write(con.getLogoImage());
				} finally {
					// closed here too when the write fails, as the caller never gets this stream
					fos.close();
				}
			}
		}
		
        if (con.getListLogoImage() != null) {
        	con.setListLogoPath(conventionDir.getAbsolutePath() + File.separatorChar + "convention_list_logo.png");
			File listLogoFile = new File(con.getListLogoPath());
			if (listLogoFile.createNewFile()) {
				fos = new FileOutputStream(listLogoFile);	        	
				try {
					fos.write(con.getListLogoImage());
				} finally {
					fos.close();
				}
			}
        }
        
        if (con.getBackgroundImage() != null) {
        	con.setBackgroudImagePath(conventionDir.getAbsolutePath() + File.separatorChar + "convention_background_image.png");
			File backgroundImageFile = new File(con.getBackgroudImagePath());
			if (con.getBackgroundImage() != null && backgroundImageFile.createNewFile()) {
				fos = new FileOutputStream(backgroundImageFile);	        	
				try {
					fos.write(con.getBackgroundImage());
				} finally {
					fos.close();
				}
			}
        }
		
		// Returns the stream passed in when no image is written; otherwise it returns the last
		// stream opened here, which is already closed, so the caller's second close has no effect.
		return fos;
	}
}
