/*
 * Stores LocationBean rows in one table per day, named from the row's time through
 * Utils.formatDate, and creates a day's table on its first insert. One manager instance is shared
 * through getInstance and captures the MobiDatabaseHelper singleton when built; reset rebuilds it
 * so it picks up the current helper. Each method opens and closes the database itself. Failures
 * are printed and swallowed, so readers return null rather than throwing.
 */
package com.garvefen.mobipower.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garvefen.mobipower.bean.LocationBean;
import com.garvefen.mobipower.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LocationDatabaseManager {

	private static MobiDatabaseHelper sDatabaseHelper = null;
	private static LocationDatabaseManager sDatabaseMgr;

	public static synchronized LocationDatabaseManager getInstance(
			final Context context) {
		if (null == sDatabaseMgr) {
			sDatabaseHelper = MobiDatabaseHelper.getInstance(context);
			sDatabaseMgr = new LocationDatabaseManager();
		}
		return sDatabaseMgr;
	}
	
	/**
	 * Must run after MobiDatabaseHelper's reset for sDatabaseHelper to point at the new helper.
	 */
	public void reset(Context context) {
		sDatabaseMgr = null;
		LocationDatabaseManager.getInstance(context);
	}

	/**
	 * Checks for the day table before inserting, because createTable on an existing table fails.
	 * The insert runs in its own transaction.
	 */
	public void addBean(final LocationBean bean) {
		try {
			boolean isExist=isExist(bean.getTime());
			if(!isExist){
				createTable(bean.getTime());
			}
			SQLiteDatabase wsd = sDatabaseHelper.getWritableDatabase();
			wsd.beginTransaction();
			try {
				wsd.insertWithOnConflict(getTableName(bean.getTime()), null,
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
	
	
	/**
	 * 获取一天内的数据，也就是一个表。
	 * @param time
	 * @return
	 */
	public List<LocationBean> getList(long time) {
		List<LocationBean> list = new ArrayList<LocationBean>();
		Cursor cursor = null;
		try {
			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();
			cursor = rsd.query(getTableName(time), null, null, null, null, null,
					null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LocationBean sport = new LocationBean(cursor);
					list.add(sport);
				}
			}
			rsd.close();
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return null;
	}
	
	
	/**
	 * 得到一段时间内的数据。
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public List<LocationBean> getList(long startTime,long endTime) {
		List<LocationBean> list = new ArrayList<LocationBean>();
		Cursor cursor = null;
		// BETWEEN is inclusive at both ends, and the same filter applies to every day's table.
		String w="time"+" BETWEEN "+startTime+" AND "+endTime;
		try {
			String table1=getTableName(startTime);
			String table2=getTableName(endTime);
			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();
			// A day without data has no table: it is skipped.
			cursor = hasTable(rsd, table1) ? rsd.query(table1, null, w, null, null, null,null) : null;
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LocationBean sport = new LocationBean(cursor);
					list.add(sport);
				}
			}
			
			// Each following day's table, up to the end's.
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(startTime);
			// Steps one day at a time from startTime until the table name equals the end's. E.g.
			// start Mon 22:00 and end Wed 08:00 query Mon, Tue and Wed. If startTime is after
			// endTime, only the first table is read.
			while (!table1.equals(table2) && day.getTimeInMillis() < endTime) {
				day.add(Calendar.DAY_OF_MONTH, 1);
				table1 = getTableName(day.getTimeInMillis());
				// Each earlier cursor is closed here; the finally block closes only the last.
				if (null != cursor) {
					cursor.close();
				}
				cursor = hasTable(rsd, table1) ? rsd.query(table1, null, w, null, null, null,null) : null;
				if (null != cursor) {
					while (cursor.moveToNext()) {
						LocationBean sport = new LocationBean(cursor);
						list.add(sport);
					}
				}
			}
			
			rsd.close();
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return null;
	}
	
	
	/**
	 * Counts sqlite_master entries of type table with this name, passed as a bound argument.
	 */
	private static boolean hasTable(SQLiteDatabase db, String table) {
		return DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[] { table }) > 0;
	}

	/**
	 * Same check as hasTable on its own connection. Returns false when the lookup fails.
	 */
	public boolean isExist(long time){
		boolean isExist=false;
		Cursor cursor = null;
		try {
			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();
			//检查数据库中是否存在该表
			String sql="select count(*) as c from sqlite_master where type ='table' and name ='"+ getTableName(time).trim() + "' ";        	
			cursor=rsd.rawQuery(sql, null); 
			if(cursor.moveToNext()){
				int count=cursor.getInt(0);
				if(count>0){
					isExist=true;
				}
			}
			rsd.close();
			return isExist;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return isExist;
	}
	
	/**
	 * The column list matches LocationDatabase. On an existing table execSQL throws and the error
	 * is only printed.
	 */
	public void createTable(long time){
		try {
			SQLiteDatabase rsd = sDatabaseHelper.getWritableDatabase();
			String table=getTableName(time);
			String sql="CREATE TABLE " + table+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,description TEXT,time LONG,latitude DOUBLE,longitude DOUBLE,address TEXT,street TEXT);";
			rsd.execSQL(sql);
			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * All readers and writers derive the table from this name, so two times with the same
	 * formatDate value share a table.
	 */
	private String getTableName(long time) {
		String tableName=null;
		tableName="locationTable_"+Utils.formatDate(time);
		return tableName;
	}	
	
}
