/*
 * Rebuilds the database helper and the four database manager singletons for the given context,
 * then zeroes Constants.resumeTime.
 */
package com.garvefen.mobipower.db;

import android.content.Context;

import com.garvefen.mobipower.util.Constants;

/**
 * 重置数据库管理
 * @see StayPointDatabaseManager
 * @see LocationDatabaseManager
 * @see PresentDatabaseManager
 */
public class DatabaseResetHepler {
	
	public static void resetDatabaseManager(Context mContext){
		MobiDatabaseHelper mDatabaseHelper = MobiDatabaseHelper.getInstance(mContext);
		LocationDatabaseManager mDatabaseMgr = LocationDatabaseManager.getInstance(mContext);
		PresentDatabaseManager mPresentDatabaseMgr = PresentDatabaseManager.getInstance(mContext);
		StayPointDatabaseManager mStayPointDatabaseMgr = StayPointDatabaseManager.getInstance(mContext);
		SummaryDatabaseManager mSummaryDatabaseMgr = SummaryDatabaseManager.getInstance(mContext);
		
		// The helper goes first because LocationDatabaseManager.reset re-fetches the helper
		// singleton, so only in this order does it get the fresh one.
		mDatabaseHelper.reset(mContext);
		mPresentDatabaseMgr.reset(mContext);
		mDatabaseMgr.reset(mContext);
		mStayPointDatabaseMgr.reset(mContext);
		mSummaryDatabaseMgr.reset(mContext);
		
		Constants.resumeTime=0;
	}

}
