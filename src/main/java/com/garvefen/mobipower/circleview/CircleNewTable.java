/*
 * Creates the circle_new table if it is absent and sends updates and inserts through the database
 * and name that loadTable stores on AbstractTable, so loadTable must run first. Inserts use
 * conflict replacement, so a row whose post_url already exists replaces the old row instead of
 * failing. The create statement always names circle_new, while insert and update use the tbName
 * passed in.
 */
package com.garvefen.mobipower.circleview;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.garvefen.mobipower.util.MyLog;

public class CircleNewTable extends AbstractTable{
	
	private static final String TAG = "CircleNewTable";
	
	protected CircleNewTable(Context ct) {
		super(ct);
	}
	
	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		super.tableName = tbName;
		super.db = sdb;
		db.execSQL("create table IF NOT EXISTS circle_new ("
				+ "_id integer primary key,"
				+ "post_image_url text,post_like"
				+ " int,post_thumb text,"
				+ "post_timestamp text,post_title"
				+ " text,post_unlike int,"
				+ "post_url text unique,"
				+ "post_view_counts int,share_thumb"
				+ " text)");
		MyLog.d(TAG, "circle_new db create success");
	}

	@Override
	public int update(ContentValues cv, String whereClause, String[] whereArgs) {
		return db.update(tableName, cv, whereClause, whereArgs);
	}
	
	@Override
	public long insert(ContentValues cv) {
		// rtn stays 0 when a constraint exception is caught and logged.
		long rtn = 0;
		try {
			rtn = db.insertWithOnConflict(tableName, null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);

		} catch (SQLiteConstraintException e) {
			MyLog.e(TAG, "insert exception");
		}
		return rtn;
	}
	
}
