/*
 * Works like CircleNewTable for the circle_share table. Its thumb, title, url and _id columns
 * match the DBConst names that CircleLogView's adapter reads.
 */
package com.garvefen.mobipower.circleview;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.garvefen.mobipower.util.MyLog;

public class CircleShareTable extends AbstractTable{

	private static final String TAG = "CircleShareTable";
	
	protected CircleShareTable(Context ct) {
		super(ct);
	}
	
	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		super.tableName = tbName;
		super.db = sdb;
		// Both url and unixtime are unique, so a replace insert deletes any existing row that
		// shares either value. For example, a new post saved with an existing unixtime removes the
		// older post's row.
		db.execSQL("create table IF NOT EXISTS circle_share ("
				+ "_id integer primary key,thumb"
				+ " text,title text,"
				+ "url text unique,unixtime"
				+ " long unique,share_thumb text)");
		MyLog.d(TAG, "circle_share db create success");
	}

	@Override
	public int update(ContentValues cv, String whereClause, String[] whereArgs) {
		return db.update(tableName, cv, whereClause, whereArgs);
	}
	
	@Override
	public long insert(ContentValues cv) {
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
