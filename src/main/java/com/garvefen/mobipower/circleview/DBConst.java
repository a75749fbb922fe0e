/*
 * Constants for the app's local storage: absolute paths under the package's data directory,
 * relative media folder names, column names and table names used by the table classes and
 * adapters. Every value is built by plain string concatenation when the class loads.
 */
package com.garvefen.mobipower.circleview;

public class DBConst {

	public static final String APP_NAME = "mobipower";
	public static final String PACKAGE_NAME = "com.garvefen.mobipower";
	/**
	 * Resolves to /data/data/com.garvefen.mobipower/databases; PATH_DB_FILE is data.db inside it.
	 */
	public static final String PATH_DB_DIR = "/data/data/" + PACKAGE_NAME
			+ "/databases";
	public static final String PATH_DB_FILE = PATH_DB_DIR + "/data.db";
	public static final String PATH_FILE_DIR = "/data/data/" + PACKAGE_NAME
			+ "/files";
	public static final String PATH_APK_FILE = "/data/app" + "/" + PACKAGE_NAME
			+ ".apk";
	/**
	 * Relative path "mobipower/mobipower video", including the space; PATH_IMAGE follows the same
	 * pattern.
	 */
	public static final String PATH_VIDEO = APP_NAME + "/" + APP_NAME
			+ " video";
	public static final String PATH_IMAGE = APP_NAME + "/" + APP_NAME
			+ " image";

	/**
	 * thumb, title and _id match circle_share's columns and are read by CircleLogView's adapter.
	 * circle_new uses post_-prefixed names instead.
	 */
	public static final String COLUMN_LOCAL_ID = "_id";
	public static final String COLUMN_THUMB = "thumb";
	public static final String COLUMN_TITLE = "title";
	/**
	 * COLUMN_TIME and COLUMN_PUSH_TIME hold the same value, so both refer to one column named
	 * time.
	 */
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_PUSH_TIME = "time";
	public static final String COLUMN_FAVOR = "favor";
	public static final String COLUMN_SCAN = "scan";
	public static final String COLUMN_UPDATE_COUNT = "update_count";
	public static final String COLUMN_GIF_URL = "gif_url";
	public static final String COLUMN_GIF_TEXT = "gif_text";
	public static final String COLUMN_ANDPACKAGE = "andpackage";
	public static final String COLUMN_ERROR = "gif_error";
	public static final String COLUMN_VIDEO_URL = "video_url";
	public static final String COLUMN_VIDEO_NAME = "video_name";
	public static final String COLUMN_VIDEO_TEXT = "video_text";

	public static final String TABLE_HELP = "help";
	public static final String TABLE_PUSH = "push";
	public static final String TABLE_NEWS_NPTIFYED = "news_notifyed";
	public static final String TABLE_FAVORITE = "favorite";
	public static final String TABLE_COURSEITEM_SAVED = "courseitem_saved";
	public static final String TABLE_PLAN_SAVED = "plan_saved";

	public static final String TABLE_EXERCISE_LOG = "exercise_log";
	public static final String TABLE_PLAN_LIST = "plan_list";
	public static final String TABLE_COURSE_LIST = "course_list";

	public static final String TABLE_VIDEO = "video";

	/**
	 * TABLE_CIRCLE_NEW and TABLE_CIRCLE_SHARE equal the names written into CircleNewTable's and
	 * CircleShareTable's create statements.
	 */
	public static final String TABLE_CIRCLE_NEW = "circle_new";
	public static final String TABLE_CIRCLE_HOT = "circle_hot";
	public static final String TABLE_CIRCLE_FAVOR = "circle_favor";
	public static final String TABLE_CIRCLE_SHARE = "circle_share";
	public static final String TABLE_CIRCLE_COMMENT = "circle_comment";
}
