/*
 * Writes LocationPedoBean rows into the summary table and reads them back as SummaryBean objects.
 * A singleton from getInstance keeps the shared MobiDatabaseHelper in a static field, and each
 * method opens the database, does one step and closes it. Callers can use isExist and createTable
 * to make sure the table exists before the first add.
 */
package com.garvefen.mobipower.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.bean.SummaryBean;

import java.util.ArrayList;
import java.util.List;

public class SummaryDatabaseManager {

	private static SummaryDatabaseManager sDatabaseMgr;
	private static MobiDatabaseHelper sDatabaseHelper = null;

	public synchronized static SummaryDatabaseManager getInstance(
			Context context) {
		if (sDatabaseMgr == null) {
			sDatabaseHelper = MobiDatabaseHelper
					.getInstance(context);
			sDatabaseMgr = new SummaryDatabaseManager();
           
		}
		return sDatabaseMgr;
	}

	/**
	 * Nulling the field makes getInstance create a new manager and fetch the helper again from the
	 * given context.
	 */
	public void reset(Context context) {
		sDatabaseMgr = null;
		SummaryDatabaseManager.getInstance(context);
	}

	public void add(LocationPedoBean bean) {
		try {
			SQLiteDatabase wsd = sDatabaseHelper.getWritableDatabase();
			
			wsd.beginTransaction();
			try {
				// The time column is UNIQUE, so a bean with an already stored time replaces that
				// row; a failure is only printed.
				wsd.insertWithOnConflict(SummaryDatabase.TABLE_NAME, null,
						bean.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
				wsd.setTransactionSuccessful();
			} finally {
				wsd.endTransaction();
				wsd.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<SummaryBean> getList() {
		ArrayList<SummaryBean> list = new ArrayList<SummaryBean>();

		Cursor c = null;
		// Only rows with a description are read; null comes back on a read error and an empty list
		// when none match.
		String selection = "description not null";

		try {

			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();

			c = rsd.query(SummaryDatabase.TABLE_NAME, null, selection, null,
					null, null, null);
			if (c != null) {

				while (c.moveToNext()) {
					SummaryBean bean = new SummaryBean(c);
					list.add(bean);
				}
			}
			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}
	
	public boolean isExist() {

		boolean is = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();
			// The table counts as present when sqlite_master lists it; false also covers a query
			// that threw.
			String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"
					+ SummaryDatabase.TABLE_NAME.trim() + "' ";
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
			// CREATE TABLE fails if the table exists; the error is only printed, so check
			// isExist() first.
			rsd.execSQL(SummaryDatabase.CREATE_MATTER_TABLE_SQL);
			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
