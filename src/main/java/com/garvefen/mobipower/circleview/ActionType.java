/*
 * Shared UI action codes and broadcast action names. Most broadcast names are APP_NAME plus a
 * suffix, e.g. ACTION_REFRESH_WEATHER is "mobipoweractionrefreshweather". Senders and receivers
 * must use these same constants for the actions to match.
 */
package com.garvefen.mobipower.circleview;

/**
 * 定义UI动作的类型*
 */
public class ActionType {

	/**常量*/
    public static final String APP_NAME = "mobipower";
	/** UI动作*/
	public static final int UI_ACTION = 100;
	/** 刷新健身视图*/
    public static final int REFRESH_LEARNVIEW = 101;
	/** 刷新域列表*/
	public static final int REFRESH_CIRCLR_LIST = 102;
	public static final int REFRESH_CIRCLR_ITEM_DETAIL = 104;
	public static final int REFRESH_NOTIFACATION_ITEM_DETAIL = 105;
	/** 刷新天气 */
	public static final int REFRESH_WEATHER = 106;
	/**
	 * Receivers match on this value, whose suffix is the background-status string rather than the
	 * field name.
	 */
	public static final String ACTION_GRID_AVATAR_REFRESH = APP_NAME
			+ "ActionDownloadBackgroundStatus";
	public static final String ACTION_REFRESH_CIRCLE_LIST = APP_NAME
			+ "actionrefreshcirclelist";
	/** 刷新号码通知 */
	public static final String ACTION_REFRESH_CIRCLE_ITEM_COUNTS_INFO = APP_NAME
			+ "actionrefreshcircleitemcountsinfo";
	public static final String ACTION_REFRESH_CIRCLE_ITEM_DETAIL = APP_NAME
			+ "actionrefreshcircleitemdetail";
	/**
	 * Unlike the broadcast actions around it, this key has no APP_NAME prefix.
	 */
	public static final String DOWNLOAD_AVATAR = "DownloadAvatar";
	public static final int DOWNLOAD_BACKGROUND = 3;
	public static final String ACTION_REFRESH_WEATHER = APP_NAME
			+ "actionrefreshweather";
	public static final String ACTION_UIACTION = APP_NAME + "UIAction";

	public static final String ACTION_SHOW_CATEGOR = APP_NAME
			+ "ActionShowCategory";
	public static final String ACTION_NETWORK_FAIL = APP_NAME
			+ "ActionNetworkFail";

}
