/*
 * Base for SQLite table wrappers. The query, insert, update and delete helpers all run through the
 * db and tableName fields against that single table. The column getters read the cursor's current
 * row by column name. Nothing here assigns db or tableName, so a subclass must set them, with
 * loadTable as its hook, before any helper runs.
 */
package com.garvefen.mobipower.circleview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractTable {
	protected SQLiteDatabase db;
	protected String tableName;
	protected MobiService mService;

	protected AbstractTable(Context ct) {
		// The context must be a MobiService; any other context fails this cast with
		// ClassCastException.
		mService = (MobiService) ct;
	}

	public abstract void loadTable(SQLiteDatabase db, String tableName);

	public SQLiteDatabase getAdapter() {
		return db;
	}

	/**
	 * 数据库查询
	 */
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return db.query(tableName, projection, selection, selectionArgs, null,
				null, sortOrder);
	}

	/**
	 * 数据库查询
	 */
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String sortOrder, int limit) {
		// The limit is passed as a string, e.g. 20 becomes "20"; group-by and having are always
		// null.
		return db.query(tableName, projection, selection, selectionArgs, null,
				null, sortOrder, String.valueOf(limit));
	}

	public int delete(String whereClause, String[] whereArgs) {
		return db.delete(tableName, whereClause, whereArgs);
	}

	public String getString(Cursor cur, String columnName) {
		return cur.getString(cur.getColumnIndex(columnName));
	}

	public long getLong(Cursor cur, String columnName) {
		return cur.getLong(cur.getColumnIndex(columnName));
	}

	public int getInt(Cursor cur, String columnName) {
		return cur.getInt(cur.getColumnIndex(columnName));
	}

	public long insert(ContentValues cv) {
		return db.insert(tableName, null, cv);
	}

	public int update(ContentValues pkt, String selection, String[] selectionArgs) {
		return db.update(tableName, pkt, selection, selectionArgs);
	}
}
