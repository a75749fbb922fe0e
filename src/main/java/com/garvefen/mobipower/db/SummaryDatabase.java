/*
 * Holds the summary table name and schema; with time UNIQUE, a replace-on-conflict insert
 * overwrites any row at that time.
 */
package com.garvefen.mobipower.db;

class SummaryDatabase {

	public static String TABLE_NAME = "all_summary";

	public static final String CREATE_MATTER_TABLE_SQL = "CREATE TABLE "
			+ TABLE_NAME
			+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,description TEXT,time LONG UNIQUE,step INT,calorie INT,latitude DOUBLE,longitude DOUBLE,address TEXT);";
}
