/* Stand-in for Umeng feedback's FeedbackAgent: there is no feedback service, so the feedback
 * screen is a toast saying so and sync has nothing to fetch. */
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class FeedbackAgent {

	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	public void startFeedbackActivity() {
		Toast.makeText(mContext, "意见反馈暂不可用", Toast.LENGTH_SHORT).show();
	}

	public void sync() {
	}
}
