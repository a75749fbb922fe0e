/*
 * Shares the image at the path passed in the "filePath" extra and closes after one choice. QQ goes
 * through QQShareHelper, the two WeChat choices through ShareSDK as a picture-only share, and
 * "more" through ShareHelper's client chooser.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.share.QQShareHelper;
import com.garvefen.mobipower.util.ShareHelper;

/**
 * 分享对话框: shares the saved PNG given in the extra "filePath" to QQ, WeChat, WeChat moments or,
 * through the system chooser, any other client. Each choice closes the dialog.
 */
public class ShareDialogActivity extends Activity implements View.OnClickListener {

	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_dialog_activity_layout);
		ShareSDK.initSDK(this);
		// getStringExtra returns null when the extra is missing, and that null is passed on to
		// every share path.
		filePath = getIntent().getStringExtra("filePath");
		findViewById(R.id.share_qq_friend_btn).setOnClickListener(this);
		findViewById(R.id.button_share_weixin_friend_btn).setOnClickListener(this);
		findViewById(R.id.button_share_weixin_circle_btn).setOnClickListener(this);
		findViewById(R.id.more_share_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_qq_friend_btn:
			new QQShareHelper().startShare(this, filePath);
			break;
		case R.id.button_share_weixin_friend_btn:
			shareToWechat(Wechat.NAME);
			break;
		case R.id.button_share_weixin_circle_btn:
			shareToWechat(WechatMoments.NAME);
			break;
		case R.id.more_share_btn:
			ShareHelper.sendWithChosenClient(this, filePath);
			break;
		default:
			break;
		}
		// Runs for every click, including ids not handled above, so the dialog never stays open
		// after a tap.
		finish();
	}

	/* 微信分享: the picture alone */
	private void shareToWechat(String scene) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setImagePath(filePath);
		sp.setShareType(Platform.SHARE_IMAGE);
		// scene picks the platform: Wechat.NAME for a chat, WechatMoments.NAME for moments.
		Platform wechat = ShareSDK.getPlatform(this, scene);
		wechat.share(sp);
	}
}
