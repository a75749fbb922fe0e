package com.garvefen.mobipower.circleview;

/**
 * 服务器端提供信息的URL
 */
public class HttpUrls {

	/**
	 * Content type value for JSON requests.
	 */
	public static final String CIRCLE_LIST_HEADER = "application/json";
	/**
	 * All endpoints share one host and port; change them together.
	 */
	public static final String CIRCLR_LIST = "http://203.0.113.10:9988/client/post_list";
	/**
	 * The post id is appended straight after "postid=".
	 */
	public static final String CIRCLR_ITEM_SHARE = "http://203.0.113.10:9988/client/poster_share?postid=";
	public static final String CIRCLE_ITEM_INFO_COUNTS = "http://203.0.113.10:9988/client/get_post_goods";
	public static final String CIRCLE_ITEM_COMMENT = "http://203.0.113.10:9988/client/submit_comment";
	/** 视频观看记录 */
	public static final String VIDEO_VIEW_LOG = "http://203.0.113.10:9988/client/view_video_log";
	/** 视频收藏记录 */
	public static final String VIDEO_FAVOR_LOG = "http://203.0.113.10:9988/client/collect_video_log";
	/** 视频分享记录 */
	public static final String VIDEO_SHARE_LOG = "http://203.0.113.10:9988/client/share_video_log";

}
