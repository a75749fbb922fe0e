/*
 * Shows today's and the best day's step counts from StayPointDatabaseManager and shares them. Each
 * platform button first draws the share area into a bitmap and saves it as the share image, then
 * builds a page link with the user's nickname, signature and counts, and hands both to ShareSDK.
 * The counts read once in onCreate feed both the screen and every share.
 */
package com.garvefen.mobipower.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.bean.StepRecordInfoBean;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.internet.PostParameter;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.ScreenCaptureHelper;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;

/**
 * 分享页面: shows today's step count and the best day's count, and shares them to WeChat,
 * WeChat moments or QQ as the server's share page (Constants.SHARE_INFO with the counts), with a
 * picture of the share area saved at Constants.SHARE_LOGO_PATH as its image. A tap on the share
 * area saves its watermarked picture and passes it on to ShareDialogActivity.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout mShareAreaRl;
	private TextView mTodayStepTv, mHistoryMaxStepTv;
	private ImageView mShareWeixinIv, mShareFriendCircleIv, mShareQQIv;
	private StepRecordInfoBean mStepRecordInfo;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_layout);
		MobiApplication.setMIUI6(this);
		// ShareSDK is initialised before any click can reach ShareSDK.getPlatform.
		ShareSDK.initSDK(this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		mShareAreaRl = (RelativeLayout) findViewById(R.id.share_area_rl);
		mTodayStepTv = (TextView) findViewById(R.id.today_step_tv);
		mHistoryMaxStepTv = (TextView) findViewById(R.id.history_max_step_tv);
		mShareWeixinIv = (ImageView) findViewById(R.id.share_weixin_iv);
		mShareFriendCircleIv = (ImageView) findViewById(R.id.share_friend_circle_iv);
		mShareQQIv = (ImageView) findViewById(R.id.share_qq_iv);
		mShareWeixinIv.setOnClickListener(this);
		mShareFriendCircleIv.setOnClickListener(this);
		mShareQQIv.setOnClickListener(this);
		mShareAreaRl.setOnClickListener(this);

		// Read once; the screen and later shares keep these counts even if the database changes
		// while it is open.
		mStepRecordInfo = StayPointDatabaseManager.getInstance(this).getShareInfo();
		mTodayStepTv.setText(String.valueOf(mStepRecordInfo.getTodayStepCount()));
		mHistoryMaxStepTv.setText(String.valueOf(mStepRecordInfo.getHistoryMaxStepCount()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_weixin_iv:
			share(Wechat.NAME);
			break;
		case R.id.share_friend_circle_iv:
			share(WechatMoments.NAME);
			break;
		case R.id.share_qq_iv:
			share(QQ.NAME);
			break;
		case R.id.share_area_rl:
			new ScreenCaptureHelper().addMarkerAndSave(this, captureShareArea());
			break;
		default:
			break;
		}
	}

	/**
	 * 分享到指定平台: WeChat takes the page link through setUrl, QQ through setTitleUrl.
	 */
	private void share(String platformName) {
		// The picture is written before the parameters point at SHARE_LOGO_PATH, so the platform
		// reads the share area as it looks at this moment.
		ScreenCaptureHelper.saveLogoBitmap(this, captureShareArea());
		String shareUrl = createShareUrl();
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(getString(R.string.app_name));
		sp.setText(getString(R.string.activity_share_today)
				+ mStepRecordInfo.getTodayStepCount()
				+ getString(R.string.activity_share_step) + ","
				+ getString(R.string.activity_share_history_max)
				+ mStepRecordInfo.getHistoryMaxStepCount()
				+ getString(R.string.activity_share_step));
		sp.setImagePath(Constants.SHARE_LOGO_PATH);
		if (QQ.NAME.equals(platformName)) {
			sp.setTitleUrl(shareUrl);
		} else {
			sp.setUrl(shareUrl);
		}
		// Shared as a web page made of title, text, image and link.
		sp.setShareType(Platform.SHARE_WEBPAGE);
		Platform platform = ShareSDK.getPlatform(this, platformName);
		platform.share(sp);
	}

	/**
	 * 分享页面地址: nickname, signature and the two counts as query parameters.
	 */
	private String createShareUrl() {
		// Nickname and signature come from the preferences, the counts from the record read in
		// onCreate.
		PostParameter[] params = new PostParameter[] {
				new PostParameter("user_nickname", mSharePreferencesEditHelper.getUserNickName()),
				new PostParameter("word", mSharePreferencesEditHelper.getUserSignture()),
				new PostParameter("today_count", mStepRecordInfo.getTodayStepCount()),
				new PostParameter("history_most_count", mStepRecordInfo.getHistoryMaxStepCount()) };
		return Constants.SHARE_INFO + "?" + HttpClient.encodeParameters(params);
	}

	/**
	 * 截取分享区域
	 */
	private Bitmap captureShareArea() {
		// Uses the view's laid-out size; before layout both are 0 and createBitmap throws, and
		// here it is only reached from click handlers.
		Bitmap bitmap = Bitmap.createBitmap(mShareAreaRl.getWidth(),
				mShareAreaRl.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the view onto a Canvas over the bitmap copies what it currently shows,
		// background and children.
		mShareAreaRl.draw(new Canvas(bitmap));
		return bitmap;
	}
}
