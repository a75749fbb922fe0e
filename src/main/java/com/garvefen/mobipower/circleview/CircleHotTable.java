/*
 * Creates and writes the circle_hot SQLite table of posts, each keyed by _id and unique by
 * post_url. loadTable must run first, because it stores the database and the table name that
 * update and insert later use.
 */
package com.garvefen.mobipower.circleview;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.garvefen.mobipower.util.MyLog;

/**
 * 圈子热门
 *
 */
public class CircleHotTable extends AbstractTable {
	
	private final static String TAG = "CircleHotTable";
	
	
	
	protected CircleHotTable(Context ct) {
		super(ct);
	}
	
	@Override
	public void loadTable(SQLiteDatabase sdb,String tbName) {
		// update and insert write to this stored name, while the create statement below always
		// names circle_hot.
		tableName = tbName;
		db = sdb;
		StringBuffer sb = new StringBuffer();
		sb.append("create table IF NOT EXISTS ").append("circle_hot").append(" (");
		sb.append("_id").append(" integer primary key,");
		sb.append("post_image_url").append(" text,");
		sb.append("post_like").append(" int,");
		sb.append("post_thumb").append(" text,");
		sb.append("post_timestamp").append(" Date,");
		sb.append("post_title").append(" text,");
		sb.append("post_unlike").append(" int,");
		// The unique post_url works with the CONFLICT_REPLACE in insert, so a row with an existing
		// post_url replaces the old row instead of failing.
		sb.append("post_url").append(" text unique,");
		sb.append("post_view_counts").append(" int,");
		sb.append("share_thumb").append(" text)");
		
		db.execSQL(sb.toString());
		MyLog.d(TAG, "circle_hot db create success");
	}
	
	/**
	 * 执行更新操作
	 * @param cv 更新数据
	 * @param whereClause where条件
	 * @param whereArgs 参数
	 * @return 返回受该语句更改的行数
	 */
	@Override
	public int update(ContentValues cv,String whereClause,String[] whereArgs){
		return db.update(tableName, cv, whereClause, whereArgs);
	}
	/**
	 * 执行插入操作
	 * @param cv 插入数据
	 * @return 插入成功返回ID
	 */
	@Override
	public long insert(ContentValues cv){
		// The result is 0 only when a constraint exception is caught. Otherwise it is the
		// framework's result: the new row id, or -1 on error.
		long id = 0;
		try {
			id = db.insertWithOnConflict(tableName, null, cv,SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteConstraintException e) {
			MyLog.e(TAG, "insert exception");
		}
		return id;
	}
}
