package com.garvefen.mobipower.activity;

import android.os.Bundle;
import android.view.View;

import com.garvefen.mobipower.R;

/**
 * 第三方登录: the QQ, Sina Weibo and WeChat login of UserLoginActivity on a screen of its own.
 * It is a UserLoginActivity whose content is only the three buttons; each button hands the login
 * screen's own platform icon to UserLoginActivity.onClick, so the same authorize / QQ login /
 * login_third code runs.
 */
public class ThirdPartyLoginActivity extends UserLoginActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View qqIv = findViewById(R.id.third_bind_qq_iv);
		View sinaWeiboIv = findViewById(R.id.third_bind_sina_weibo_iv);
		View weixinIv = findViewById(R.id.third_bind_weixin_iv);
		setContentView(R.layout.activity_third_party_login_layout);
		forwardClick(R.id.tencent_btn, qqIv);
		forwardClick(R.id.sina_weibo_btn, sinaWeiboIv);
		forwardClick(R.id.wechat_btn, weixinIv);
	}

	private void forwardClick(int buttonId, final View loginIcon) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ThirdPartyLoginActivity.this.onClick(loginIcon);
			}
		});
	}
}
