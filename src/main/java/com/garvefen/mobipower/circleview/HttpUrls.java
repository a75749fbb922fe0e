package com.garvefen.mobipower.circleview;

import com.garvefen.mobipower.util.Constants;

/**
 * 服务器端提供信息的URL
 */
public class HttpUrls {

	/**
	 * Content type value for JSON requests.
	 */
	public static final String CIRCLE_LIST_HEADER = "application/json";
	/**
	 * All endpoints share one host and port; change them together: Constants' host, the port from
	 * the JVM property mobipower.circle.port.
	 */
	public static final String CIRCLE_SERVER = "http://" + Constants.HOST_NAME + ":" + System.getProperty("mobipower.circle.port", "9988") + "/client";
	public static final String CIRCLR_LIST = CIRCLE_SERVER + "/post_list";
	/**
	 * The post id is appended straight after "postid=".
	 */
	public static final String CIRCLR_ITEM_SHARE = CIRCLE_SERVER + "/poster_share?postid=";
	public static final String CIRCLE_ITEM_INFO_COUNTS = CIRCLE_SERVER + "/get_post_goods";
	public static final String CIRCLE_ITEM_COMMENT = CIRCLE_SERVER + "/submit_comment";
	/** 视频观看记录 */
	public static final String VIDEO_VIEW_LOG = CIRCLE_SERVER + "/view_video_log";
	/** 视频收藏记录 */
	public static final String VIDEO_FAVOR_LOG = CIRCLE_SERVER + "/collect_video_log";
	/** 视频分享记录 */
	public static final String VIDEO_SHARE_LOG = CIRCLE_SERVER + "/share_video_log";

}
