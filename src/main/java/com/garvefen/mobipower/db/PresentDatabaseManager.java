/*
 * Stores and reads one "present" LocationPedoBean in the table named by PresentDatabase, always
 * under the fixed id 1, so each write replaces the row before it. A singleton built by getInstance
 * holds the shared MobiDatabaseHelper, and every method opens the database, does one step, and
 * closes it again. StayPointDatabaseManager reads this row through getPresent() to add it to its
 * summaries. isExist and createTable let callers check for the table and create it before the
 * first write.
 */
package com.garvefen.mobipower.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvefen.mobipower.bean.LocationPedoBean;

public class PresentDatabaseManager {

	private static PresentDatabaseManager sDatabaseMgr;
	private static MobiDatabaseHelper sDatabaseHelper = null;

	private static final int BEAN_ID = 1;

	/**
	 * On the first call it keeps the MobiDatabaseHelper in a static field that every instance
	 * method then uses; later calls return the same manager and ignore the context.
	 */
	public synchronized static PresentDatabaseManager getInstance(
			Context context) {
		if (sDatabaseMgr == null) {
			sDatabaseHelper = MobiDatabaseHelper
					.getInstance(context);
			sDatabaseMgr = new PresentDatabaseManager();
		}
		return sDatabaseMgr;
	}

	/**
	 * Clearing the field first makes getInstance build a new manager and fetch the helper again
	 * from the given context.
	 */
	public void reset(Context context) {
		sDatabaseMgr = null;
		PresentDatabaseManager.getInstance(context);
	}

	public void addPresent(LocationPedoBean bean) {
		try {
			ContentValues cv = bean.getContentValues();
			// Forcing id to 1 with CONFLICT_REPLACE keeps at most one row: a second addPresent
			// call deletes the earlier row and writes the new values.
			cv.put("id", BEAN_ID);
			SQLiteDatabase wsd = sDatabaseHelper.getWritableDatabase();
			
			wsd.beginTransaction();
			try {
				wsd.insertWithOnConflict(PresentDatabase.TABLE_NAME, null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
				wsd.setTransactionSuccessful();
			} finally {
				wsd.endTransaction();
				// Any exception, including one from getContentValues or opening the database, is
				// printed and dropped, so a failed write leaves the caller unaware.
				wsd.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public LocationPedoBean getPresent() {
		LocationPedoBean present = null;

		Cursor c = null;
		String selection = "id=?";
		String[] selectionArgs = new String[] { Integer.toString(BEAN_ID) };
		try {

			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();

			c = rsd.query(PresentDatabase.TABLE_NAME, null, selection,
					selectionArgs, null, null, null);
			if (c != null) {
				// The id filter matches at most the single row with id 1; if several came back,
				// the last one read would win.
				while (c.moveToNext()) {
					present = new LocationPedoBean(c);
				}
			}

			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Null means either that no present row is stored or that the read failed; callers
			// cannot tell which.
			present = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return present;
	}

	public boolean isExist() {

		boolean is = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();
			// The table is present when sqlite_master lists a table with this name; false is
			// returned both for a missing table and for a failed query.
			String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"
					+ PresentDatabase.TABLE_NAME.trim() + "' ";
			cursor = rsd.rawQuery(sql, null);
			if (cursor.moveToNext()) {

				int count = cursor.getInt(0);
				if (count > 0) {
					is = true;
				}
			}
			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return is;
	}

	public void createTable() {
		try {
			SQLiteDatabase rsd = sDatabaseHelper.getWritableDatabase();
			// The plain CREATE TABLE fails if the table already exists; the error is only printed,
			// so callers check isExist() first.
			rsd.execSQL(PresentDatabase.CREATE_MATTER_TABLE_SQL);
			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
