/*
 * Name and CREATE statement of a location table, with the columns that LocationDatabaseManager's
 * per-day tables also use.
 */
package com.garvefen.mobipower.db;

class LocationDatabase {
	public static String TABLE_NAME = "all_location";

	public final static String CREATE_MATTER_TABLE_SQL = "CREATE TABLE "
			+ TABLE_NAME
			+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,description TEXT,time LONG,latitude DOUBLE,longitude DOUBLE,address TEXT,street TEXT);";
}
