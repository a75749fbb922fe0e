/*
 * Provides one SQLiteOpenHelper whose file lives in a per-user folder named in shared preferences.
 * Before the first instance is built, createDir computes the path, makes the directory and may
 * seed the file. For the default folder it copies a file from external storage; for any other
 * folder it copies the default folder's file. Each copy runs at most once, as recorded by a
 * preferences flag. reset drops the instance so the next getInstance recomputes the path.
 */
package com.garvefen.mobipower.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class MobiDatabaseHelper extends SQLiteOpenHelper {
	
	private static MobiDatabaseHelper sInstance = null;

	private static final int DATABASE_VERSION = 1;

	/*
	 * 数据库文件地址为/data/data/com.garvefen.mobipower/databases/<目录名>/data/mobipower.db
	 */
	private static String DATABASE_NAME;
	
	private static String mPath;

	public static String getDATABASE_NAME() {
		return DATABASE_NAME;
	}

	/**
	 * Only helpers constructed afterwards see the new value, and createDir overwrites it whenever
	 * getInstance builds a helper.
	 */
	public static void setDATABASE_NAME(String dATABASE_NAME) {
		DATABASE_NAME = dATABASE_NAME;
	}

	public MobiDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized MobiDatabaseHelper getInstance(Context context) {
		if (null == sInstance) {
			createDir(context);
			sInstance = new MobiDatabaseHelper(context);
		}
		return sInstance;
	}
	
	public MobiDatabaseHelper reset(Context context) {
		sInstance = null;
		return getInstance(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(StayPointDatabase.CREATE_MATTER_TABLE_SQL);
		db.execSQL(PresentDatabase.CREATE_MATTER_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	private static void createDir(Context context) {
		SharePreferencesEditHelper mSharePreferencesEditHelper = new SharePreferencesEditHelper(
				context);
		mPath = "/data/data/com.garvefen.mobipower/databases/"
				+ mSharePreferencesEditHelper.getDatabaseFolderName() + "/data";
		DATABASE_NAME = mPath + "/mobipower.db";
		File file = new File(mPath);
		if(!file.exists())
			file.mkdirs();
		//如果数据库文件不存在且尚未拷贝过，则从其他地方copy
		if (mSharePreferencesEditHelper.getDatabaseFolderName().equals(Constants.DEFAULT_DATABASE_FOLDER_NAME)) {
			String defDbFolder = "/data/data/com.garvefen.mobipower/databases/default/data/mobipower.db";
			File defFileName = new File(defDbFolder);
			if (!defFileName.exists()) {
				// The flag is set in copyDatabaseToDefault's finally block, so the copy is tried
				// once even if it fails or has no source.
				if (!mSharePreferencesEditHelper.getCopyDBToDefaultFinished()) {
					copyDatabaseToDefault(mSharePreferencesEditHelper);
				}
			}
		}else {
			if (!mSharePreferencesEditHelper.getCopyDBToFirstUserFinished()) {
				copyDefaultDBToFirstLoginUser(mSharePreferencesEditHelper);
			}
		}
	}
	
	public static String getPath() {
		return mPath;
	}
	
	/**
	 * Streams the external file into the default folder in 8 KB chunks. Returns early when the
	 * target exists or the source is missing.
	 */
	public static void copyDatabaseToDefault(SharePreferencesEditHelper mSharePreferencesEditHelper) {
		try { 
			String mDatabasePath = Environment.getExternalStorageDirectory().getPath() + "/MobiPower/data/mobipower.db";
			String mDefDBPath="/data/data/com.garvefen.mobipower/databases/default/data/mobipower.db";
			File defDbFile=new File(mDefDBPath);
			if(defDbFile.exists())
				return;
			FileInputStream in = null;
			FileOutputStream out = null; 
			File file = new File(mDatabasePath);
			if (!file.exists()){
				return;
			}else {
				in = new FileInputStream(file); 
				out = new FileOutputStream(mDefDBPath);
				byte[] buffer = new byte[8192]; 
				int count = 0; 
				while ((count = in.read(buffer)) > 0) { 
					out.write(buffer, 0, count); 
				}
				out.close(); 
				in.close(); 
			}
		} catch (Exception ex) {
			ex.printStackTrace(); 
		}
		finally{
			mSharePreferencesEditHelper.setCopyDBToDefaultFinished(true);
		}
	}
	
	/**
	 * Same copy, from the default folder's file into the current user's folder. Skipped when the
	 * user already has a file.
	 */
	public static void copyDefaultDBToFirstLoginUser(SharePreferencesEditHelper mSharePreferencesEditHelper) {
		try { 
			String mDatabasePath = "/data/data/com.garvefen.mobipower/databases/default/data/mobipower.db";
			String mUserDBPath="/data/data/com.garvefen.mobipower/databases/"+ mSharePreferencesEditHelper.getDatabaseFolderName() + "/data/mobipower.db";
			
			File userDBFile=new File(mUserDBPath);
			if(userDBFile.exists())
				return;
			FileInputStream in = null;
			FileOutputStream out = null; 
			File file = new File(mDatabasePath);
			if (!file.exists()){
				return;
			}else {
				in = new FileInputStream(file); 
				out = new FileOutputStream(mUserDBPath);
				byte[] buffer = new byte[8192]; 
				int count = 0; 
				while ((count = in.read(buffer)) > 0) { 
					out.write(buffer, 0, count); 
				}
				out.close(); 
				in.close(); 
			}
		} catch (Exception ex) {
			ex.printStackTrace(); 
		}
		finally{
			mSharePreferencesEditHelper.setCopyDBToFirstUserFinished(true);
		}
	}
	
	
}
