/*
 * Reads and writes stay-point rows: enter and exit events, plus daily summaries stored with
 * description "bean_summary". Summary rows are stored one day ahead of the day they describe, so
 * reads move query bounds forward by dayTimeMillisecond or move row times back by it. Each summary
 * read also asks PresentDatabaseManager for the present bean and adds it to the result, and
 * fillSummaryRecord turns sparse rows into one entry per day for display. The shared
 * MobiDatabaseHelper and present manager live in static fields that getInstance sets up.
 */
package com.garvefen.mobipower.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.bean.StepRecordInfoBean;
import com.garvefen.mobipower.util.MyLog;
import com.garvefen.mobipower.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StayPointDatabaseManager {

	private static StayPointDatabaseManager sDatabaseMgr;
	private static MobiDatabaseHelper sDatabaseHelper = null;
	private static PresentDatabaseManager presentDatabaseMgr;

	@SuppressWarnings("unused")
	private static final String TAG = "StayPointDatabaseManager";

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private long dayTimeMillisecond = 24 * 60 * 60 * 1000;

	public synchronized static StayPointDatabaseManager getInstance(
			Context context) {
		if (sDatabaseMgr == null) {
			sDatabaseHelper = MobiDatabaseHelper
					.getInstance(context);
			sDatabaseMgr = new StayPointDatabaseManager();
			presentDatabaseMgr = PresentDatabaseManager
					.getInstance(context);
		}
		// Each call builds a new manager object, but the helper and present manager are set only
		// while sDatabaseMgr is null; all state is static, so every instance acts the same.
		return new StayPointDatabaseManager();
	}

	public void reset(Context context) {
		sDatabaseMgr = null;
		presentDatabaseMgr = null;
		// Both static managers are nulled first so that getInstance rebuilds the helper and the
		// present manager from the new context.
		StayPointDatabaseManager.getInstance(context);
	}

	public void addBean(LocationPedoBean bean) {
		try {
			SQLiteDatabase wsd = sDatabaseHelper.getWritableDatabase();
			wsd.beginTransaction();
			try {
				// Because time is UNIQUE, a bean whose time equals a stored row replaces that row
				// instead of adding a second one.
				wsd.insertWithOnConflict(StayPointDatabase.TABLE_NAME, null,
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

	public List<LocationPedoBean> getSummaryList() {
		ArrayList<LocationPedoBean> list = new ArrayList<LocationPedoBean>();

		Cursor c = null;
		String selection = "description=?";
		String[] selectionArgs = new String[] { "bean_summary" };

		try {

			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();

			c = rsd.query(StayPointDatabase.TABLE_NAME, null, selection,
					selectionArgs, null, null, null);
			if (c != null) {
				c.moveToFirst();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					LocationPedoBean bean = new LocationPedoBean(c);
					// Every summary row has its time moved back one day, so a row stored at day
					// start + 86,400,000 is reported under that day's start.
					bean.setTime(bean.getTime() - dayTimeMillisecond);
					list.add(bean);
					c.moveToNext();
				}
			}
			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A read error returns null without the present bean; an empty table still yields a
			// list holding just the present bean when one is stored.
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		LocationPedoBean presentBean = presentDatabaseMgr.getPresent();
		if (presentBean != null) {
			list.add(presentBean);
		}

		return list;

	}

	public StepRecordInfoBean getShareInfo() {

		int step = 0;
		Cursor cursor = null;
		try {
			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();

			// MAX over no rows gives SQL NULL, which getInt reads as 0, so step starts at 0 when
			// no summary exists.
			String sql = "select max(step) from " + StayPointDatabase.TABLE_NAME + " where description = 'bean_summary'";
			cursor = rsd.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				step = cursor.getInt(0);
			}
			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		LocationPedoBean presentBean = presentDatabaseMgr.getPresent();
		if (presentBean != null && step < presentBean.getStep()) {
			step = presentBean.getStep();
		}
		// The first value is the present step (0 without a present bean) and the second is the
		// larger of it and the stored maximum: a stored max of 8000 and a present step of 9500
		// give (9500, 9500).
		StepRecordInfoBean bean = new StepRecordInfoBean(presentBean != null ? presentBean.getStep() : 0, step);

		return bean;

	}
	
	public List<LocationPedoBean> getSummaryList(long fromTime, long toTime, boolean isShowWeekFlag) {
		ArrayList<LocationPedoBean> list = new ArrayList<LocationPedoBean>();

		Cursor c = null;
		String selection = "description=? AND time between ? and ?";
		// Both bounds move forward one day to match how summary times are stored; fromTime T and
		// toTime T + 6 days search from T + 86,400,000 to T + 7 × 86,400,000, inclusive.
		String[] selectionArgs = new String[] { "bean_summary",
				String.valueOf(dayTimeMillisecond + fromTime), 
				String.valueOf(dayTimeMillisecond + toTime) };

		try {

			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();

			c = rsd.query(StayPointDatabase.TABLE_NAME, null, selection,
					selectionArgs, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					LocationPedoBean bean = new LocationPedoBean(c);
					list.add(bean);
				}
			}
			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		
		LocationPedoBean presentBean = presentDatabaseMgr.getPresent();
		
		// The present bean, when stored, is appended only when toTime falls on the date
		// Utils.formatDateTime() returns.
		if(presentBean != null && Utils.formatDateTime().equals(Utils.formatDate(toTime))) {
			list.add(presentBean);
		}
		// The shifted bounds go on so that each day slot built in fillSummaryRecord lines up with
		// the stored row times.
		return fillSummaryRecord(list, presentBean, 
				dayTimeMillisecond + fromTime, 
				dayTimeMillisecond + toTime, isShowWeekFlag);
	}
	
	/**
	 * Builds one entry per day from fromTime to toTime inclusive: the stored rows whose time
	 * equals that slot exactly, or a placeholder bean holding the slot time and step 1. It returns
	 * null for a null or empty list and when an exception is thrown.
	 */
	public List<LocationPedoBean> fillSummaryRecord(ArrayList<LocationPedoBean> list, 
			LocationPedoBean presentBean, long fromTime, long toTime, boolean isShowWeekFlag) {
		if(list == null) {
			return null;
		}
					
		int size = list.size();
		
		try{
			if(size > 0) {	
				// Integer division drops a partial day; a range of 6 days and 5 hours gives
				// intervalDay 6, so 7 slots.
				int intervalDay = (int) ((toTime - fromTime) / dayTimeMillisecond);
				ArrayList<LocationPedoBean> retList = new ArrayList<LocationPedoBean>();
				for (int i = 0; i <= intervalDay; i++) {
					boolean exitRecord = false;
					long time = fromTime + i * dayTimeMillisecond;
					if(isShowWeekFlag) {
						// In week mode the last slot takes the present bean when the caller appended
						// one, that is when the range ends today.
						if(i == intervalDay && list.get(list.size()-1) == presentBean) {
							retList.add(list.get(list.size()-1));
							continue;
						}	
					} else {
						// The slot matching formatDateTime() takes its stored rows plus the
						// present bean and skips the placeholder step, so that day never gets a
						// step-1 filler.
						if(Utils.formatDate(time).equals(Utils.formatDateTime())) {
							for(int j = 0; j < list.size(); j++){
								if(time == list.get(j).getTime()) {
									retList.add(list.get(j));
								}
							}
							if (presentBean != null) {
								retList.add(presentBean);
							}
							continue;
						}
					}
					
					if(!isShowWeekFlag) {
						// The slot dated two days after the current clock is dropped outright, so
						// the returned list can be one entry shorter than intervalDay + 1.
						if(Utils.formatDate(time).
								equals(Utils.formatDate(System.currentTimeMillis() + 2 * dayTimeMillisecond))) {
							continue;
						}	
					}
					
					for(int j = 0; j < list.size(); j++){
						if(time == list.get(j).getTime()) {
							exitRecord  = true;
							retList.add(list.get(j));
						}
					}
					
					if(!exitRecord) {
						LocationPedoBean addBean = new LocationPedoBean();
						addBean.setTime(time);
						// Days with no stored row get step 1, not 0, as filler.
						addBean.setStep(1);
						retList.add(addBean);
					}
				}
				
				for(int j = 0; j < retList.size(); j++){
					// Stored rows with step 0 are raised to 1 as well, so no entry in the result
					// has step 0.
					if(retList.get(j).getStep() == 0) {
						retList.get(j).setStep(1);
					}
				}

				return retList;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}

	public List<LocationPedoBean> getUploadList() {
		ArrayList<LocationPedoBean> list = new ArrayList<LocationPedoBean>();
		Cursor c = null;
		String selection = "flag=?";
		// Rows with flag 0 count as not yet uploaded; a read error returns null, and no matching
		// rows return an empty list.
		String[] selectionArgs = new String[] { "0" };

		try {
			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();

			c = rsd.query(StayPointDatabase.TABLE_NAME, null, selection,
					selectionArgs, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					LocationPedoBean bean = new LocationPedoBean(c);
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

	public String getAddress(String timestamp) {
		String address = null;
		Cursor cursor = null;
		String selection = "time=?";
		// The timestamp string is bound as the time argument; the UNIQUE time column allows at
		// most one match, and null means no row, no address, or a read error.
		String[] selectionArgs = new String[] { timestamp + "" };
		String[] coumln = new String[] { "address" };
		try {
			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();
			cursor = rsd.query(StayPointDatabase.TABLE_NAME, coumln, selection,
					selectionArgs, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					address = cursor.getString(0);
				}
			}
			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
			address = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return address;
	}

	public void UpdateUploadStatus() {
		try {
			SQLiteDatabase wsd = sDatabaseHelper.getWritableDatabase();
			String update_sql = "update " + StayPointDatabase.TABLE_NAME
					+ " set flag =1";
			// Every row gets flag 1 without a WHERE clause, including rows added after
			// getUploadList ran.
			wsd.execSQL(update_sql);
			wsd.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<LocationPedoBean> getList() {
		ArrayList<LocationPedoBean> list = new ArrayList<LocationPedoBean>();

		Cursor c = null;
		String selection = "description not null";

		try {

			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();

			c = rsd.query(StayPointDatabase.TABLE_NAME, null, selection, null,
					null, null, null);
			if (c != null) {

				while (c.moveToNext()) {
					LocationPedoBean bean = new LocationPedoBean(c);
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

	public ArrayList<LocationPedoBean> getListByDay(long time) {
		ArrayList<LocationPedoBean> list = new ArrayList<LocationPedoBean>();

		Cursor c = null;
		// Bounds are exclusive on both sides and rows come newest id first; only enter and exit
		// events are read, not summaries.
		String selection = "(description = 'bean_enter' or description = 'bean_exit')";
		selection = selection
				+ " and time>"
				+ Utils.getTodayTime(time)
				+ " and time< "
				+ (Utils.getTodayTime(time) + dayTimeMillisecond)
				+ " order by id desc";

		try {

			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();
			c = rsd.query(StayPointDatabase.TABLE_NAME, null, selection, null,
					null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					LocationPedoBean bean = new LocationPedoBean(c);
					list.add(bean);
				}

			}

			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// The day's summary is stored one day ahead, so it is looked up at day start + 86,400,000.
		LocationPedoBean bean = getBeanByTime(Utils.getTodayTime(time) + dayTimeMillisecond);
		if (bean != null && list.size() > 0
				&& bean.getStep() != list.get(0).getStep()) {
			// Reversing, appending and reversing again puts the summary at index 0; it is added
			// only when its step differs from the newest event's step.
			Collections.reverse(list);
			list.add(bean);
			Collections.reverse(list);
		} else if(bean != null && list.size() == 0){
			list.add(bean);
		}

		if (list != null && list.size() > 0) {
			// Each entry gets state 1 when it is an enter or is followed by an exit, else 0; for
			// [exit, enter] in that order the exit gets 0 and the final enter gets 1. A null
			// description, as on a summary-less bean, gives 0.
			for (int i = 0; i < list.size(); i++) {
				if (i < list.size() - 1) {
					if(list.get(i).getDescription() == null) {
						list.get(i).setState(0);
					} else if (list.get(i).getDescription().equals("bean_enter")
							|| list.get(i + 1).getDescription()
									.equals("bean_exit")) {
						list.get(i).setState(1);
					} else {
						list.get(i).setState(0);
					}
				} else {
					if (list.get(i) != null
							&& list.get(i).getDescription()
									.equals("bean_enter")) {
						list.get(i).setState(1);
					} else {
						list.get(i).setState(0);
					}
				}
			}
		}

		return list;
	}

	public LocationPedoBean getBeanByTime(long time) {
		LocationPedoBean bean = null;

		Cursor c = null;
		String selection = "(description = 'bean_summary')";
		// The lookup uses the day start of the given time, and with id descending the first
		// matching row is the newest.
		selection = selection + " and time="
				+ Utils.getTodayTime(time) + " order by id desc";
		try {

			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();

			c = rsd.query(StayPointDatabase.TABLE_NAME, null, selection, null,
					null, null, null);
			if (c != null) {
				if (c.moveToNext()) {
					bean = new LocationPedoBean(c);
					return bean;
				}

			}

			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
			bean = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return bean;
	}

	public Cursor getCursorByDay(long time) {
		Cursor cursor = null;
		// Both time bounds are exclusive, and only rows with step above 0 are returned, newest
		// first.
		String sql = "time>" + Utils.getTodayTime(time)
				+ " and time< "
				+ (Utils.getTodayTime(time) + dayTimeMillisecond)
				+ " and step>0 order by time desc";
		try {

			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();
			
			MyLog.d("sql", "SELECT id AS _id ,description,time,latitude,longitude,address,street,step,calorie,flag  FROM "
					+ StayPointDatabase.TABLE_NAME + " where " + sql);
			

			// Aliasing id to _id gives the column name Android's CursorAdapter needs; the database
			// stays open because the cursor reads from it, so the caller must close the returned
			// cursor, which is null on error.
			cursor = rsd
					.rawQuery("SELECT id AS _id ,description,time,latitude,longitude,address,street,step,calorie,flag  FROM "
							+ StayPointDatabase.TABLE_NAME + " where " + sql,
							null);

			

		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}

		return cursor;
	}

	public boolean isExist() {

		boolean is = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase rsd = sDatabaseHelper.getReadableDatabase();
			// The table is present when sqlite_master lists a table with this name; false covers
			// both a missing table and a failed query.
			String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"
					+ StayPointDatabase.TABLE_NAME.trim() + "' ";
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
			// CREATE TABLE without IF NOT EXISTS fails on an existing table; the error is only
			// printed, so callers check isExist() first.
			rsd.execSQL(StayPointDatabase.CREATE_MATTER_TABLE_SQL);
			rsd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onUpgrade(int oldVersion, int newVersion) {
	}
}
