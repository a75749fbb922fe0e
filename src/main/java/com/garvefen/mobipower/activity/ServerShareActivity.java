/*
 * Builds the share-info URL from four fixed fields and appends them as an encoded query string.
 * The separator is "?" or "&", depending on whether the base URL already has a query. The URL is
 * only assembled in onCreate; no request is sent and no layout is set.
 */
package com.garvefen.mobipower.activity;

import android.os.Bundle;

import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.internet.PostParameter;
import com.garvefen.mobipower.util.Constants;

public class ServerShareActivity extends BaseActivity {
	String user_nickname = "张三 boy";
	String word = "你好 Alex";
	int today_count = 18951;
	int history_most_count = 99999;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PostParameter[] postParameters = new PostParameter[4];
		postParameters[0] = new PostParameter("user_nickname", user_nickname);
		postParameters[1] = new PostParameter("word", word);
		postParameters[2] = new PostParameter("today_count", today_count);
		postParameters[3] = new PostParameter("history_most_count",
				history_most_count);

		String url = Constants.SHARE_INFO;

		if (null != postParameters && postParameters.length > 0) {
			// indexOf returns -1 when the base URL has no "?", so the query starts with "?";
			// otherwise it is appended after "&".
			if (-1 == url.indexOf("?")) {
				url += "?" + HttpClient.encodeParameters(postParameters);
			} else {
				url += "&" + HttpClient.encodeParameters(postParameters);
			}
		}
		System.out.println();
	}
}
