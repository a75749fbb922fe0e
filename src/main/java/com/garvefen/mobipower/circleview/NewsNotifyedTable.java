/*
 * Keeps records of news items that have been notified or read, as a table wrapper over an already
 * opened SQLite database. loadTable must run first, since it sets the db handle and table name
 * that update and insert use.
 */
package com.garvefen.mobipower.circleview;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

public class NewsNotifyedTable extends AbstractTable {
	private final static String TAG = "NewsNotifyedTable";

	public NewsNotifyedTable(Context ct) {
		super(ct);
	}

	@Override

	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db		  = sdb;
		
		// Because id and aid are unique columns, a new row that repeats either value replaces the
		// old row under the CONFLICT_REPLACE insert below; _id is the SQLite rowid alias.
		String create_sql = "create table IF NOT EXISTS news_notifyed " 
				+ "(_id integer primary key,"
				+ "table_name text,"
				+ "id integer unique,"
				+ "aid integer unique,"
				+ "isRead integer default 0,"
				+ "unixtime long)";
		db.execSQL(create_sql);
	}
	
	@Override
	public int update(ContentValues cv, String whereClause, String[] whereArgs) {
		return db.update(tableName, cv, whereClause, whereArgs);
	}

	@Override
	public long insert(ContentValues cv) {
		// Returns the new row id, or 0 when a constraint exception is caught.
		long l = 0;
		try { 
			l = db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			
		} catch (SQLiteConstraintException ex) {
			
		}
		return l;
	}


}
