/*
 * Shares a local image file to QQ through the Tencent SDK. startShare stores the activity and
 * path, creates the auth, Tencent and share objects, and fills a Bundle with the image path, app
 * name, share type and extra flag. doShareToQQ then calls the SDK with a listener that reports the
 * outcome as toasts.
 */
package com.garvefen.mobipower.share;

import android.app.Activity;
import android.os.Bundle;

import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.Utils;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQShareHelper {

	private String filePath;
	// 分享类型
	private int shareType = QQShare.SHARE_TO_QQ_TYPE_IMAGE;

	private Tencent mTencent;

	private int mExtarFlag = 0x00;

	private Activity activity;

	private QQShare mQQShare = null;

	/**
	 * Static, so every instance shares these two fields and each startShare call replaces them.
	 */
	public static QQAuth mQQAuth;
	public static String mAppid;

	public void startShare(Activity context, String filePath) {

		this.activity = context;
		this.filePath = filePath;
		
		mAppid = Constants.QQ_APP_O_AUTH_CONSUMER_KEY;
		// 1.创建InstanceQQAuth和Tencent实例
		mQQAuth = QQAuth.createInstance(mAppid, context);
		mTencent = Tencent.createInstance(mAppid, context);
		// The share object takes its token from the QQAuth instance created just above, so that
		// call must come first.
		mQQShare = new QQShare(context, mQQAuth.getQQToken());

		final Bundle params = new Bundle();
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, filePath);

		params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "莫比动力");
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, shareType);
		// mExtarFlag is 0x00, so no extra share options are set.
		params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, mExtarFlag);

		doShareToQQ(params);
	}

	private void doShareToQQ(final Bundle params) {
		// shareToQQ runs on the UI thread, where the listener's toasts can show.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mQQShare.shareToQQ(activity, params, new IUiListener() {

					@Override
					public void onCancel() {
						// shareType stays at the image type, so a cancelled image share shows no
						// toast.
						if (shareType != QQShare.SHARE_TO_QQ_TYPE_IMAGE) {
							Utils.showToast(activity, "onCancel:" + "取消分享 ");
						}
					}

					@Override
					public void onComplete(Object response) {
						// The success toast shows the raw SDK response as text.
						Utils.showToast(activity,
								"onComplete: " + response.toString());
					}

					@Override
					public void onError(UiError e) {
						Utils.showToast(activity, "onError: " + e.errorMessage);
					}
				});
			}
		});
	}

}
