/*
 * Defines the present table that MobiDatabaseHelper.onCreate creates. time is UNIQUE, so two rows
 * with the same time conflict.
 */
package com.garvefen.mobipower.db;

class PresentDatabase {
	public static String TABLE_NAME = "present";

	public final static String CREATE_MATTER_TABLE_SQL = "CREATE TABLE "
			+ TABLE_NAME
			+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,description TEXT,time LONG UNIQUE,latitude DOUBLE,longitude DOUBLE,address TEXT,street TEXT,step INT,calorie INT,flag INT);";
}
