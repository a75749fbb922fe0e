/*
 * Holds the stay-point table name and schema; because time is UNIQUE, replace-on-conflict inserts
 * overwrite same-time rows.
 */
package com.garvefen.mobipower.db;

class StayPointDatabase {
	public static String TABLE_NAME = "all_staypoint";

	public static final String CREATE_MATTER_TABLE_SQL = "CREATE TABLE "
			+ TABLE_NAME
			+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,description TEXT,time LONG UNIQUE,latitude DOUBLE,longitude DOUBLE,address TEXT,street TEXT,step INT,calorie INT,flag INT);";
}
