/*
 * About screen: onCreate inflates the layout, and autoLoad_about_muscle makes this activity the
 * single click listener for the back icon and every row, then shows the app name with the
 * installed version. onClick picks an action by view id. Most rows start another activity or open
 * a market URI. Feedback goes to the Umeng feedback agent. The update row shows a progress dialog
 * that the Umeng update listener closes before it reports the result. Back presses from the key or
 * the icon both end in onBackPressed, which closes the activity.
 */
package com.garvefen.mobipower.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.util.Utils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AboutMuscleView extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "AboutMuscleView";
	/**
	 * Set to this in onCreate and used as the Context for intents, dialogs and toasts, including
	 * inside the update listener callback.
	 */
	private AboutMuscleView mContext = null;
	private ImageView back_icon_iv;
	private RelativeLayout rl_like_to_goals;
	private RelativeLayout rl_official_website;
	private RelativeLayout rl_user_agreement;
	private RelativeLayout rl_check_update;

	private RelativeLayout rl_upgrade_instructions;

	private TextView tv_version_info;
	private RelativeLayout mUserFeedbackRl;
	private RelativeLayout mVesionNewRl;
	private RelativeLayout mMobiHelpRl;

	/**
	 * Progress dialog for the update check. It is non-null only from the click that shows it until
	 * the first listener callback, which dismisses it and clears the field.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.about_muscle);
		autoLoad_about_muscle();

	}

	/**
	 * 初始化各组件
	 */
	public void autoLoad_about_muscle() {

		back_icon_iv = (ImageView) findViewById(R.id.back_icon_iv);
		back_icon_iv.setOnClickListener(this);

		rl_like_to_goals = (RelativeLayout) findViewById(R.id.rl_like_to_goals);
		rl_like_to_goals.setOnClickListener(this);

		rl_official_website = (RelativeLayout) findViewById(R.id.rl_official_website);
		rl_official_website.setOnClickListener(this);

		rl_user_agreement = (RelativeLayout) findViewById(R.id.rl_user_agreement);
		rl_user_agreement.setOnClickListener(this);

		rl_upgrade_instructions = (RelativeLayout) findViewById(R.id.rl_upgrade_instructions);
		rl_upgrade_instructions.setOnClickListener(this);

		rl_check_update = (RelativeLayout) findViewById(R.id.rl_check_update);
		rl_check_update.setOnClickListener(this);

		tv_version_info = (TextView) findViewById(R.id.tv_version_info);
		// Shows the app name, " v" and the version name. If the version lookup fails,
		// getVersionName returns an empty string, so the text ends in " v".
		tv_version_info.setText(getString(R.string.app_name) + " v"
				+ getVersionName());

		mUserFeedbackRl = (RelativeLayout) findViewById(R.id.user_feedback_rl);
		mUserFeedbackRl.setOnClickListener(this);
		mVesionNewRl = (RelativeLayout) findViewById(R.id.mobi_version_rl);
		mVesionNewRl.setOnClickListener(this);
		mMobiHelpRl = (RelativeLayout) findViewById(R.id.mobi_help_rl);
		mMobiHelpRl.setOnClickListener(this);
	}

	private String getVersionName() {
		// This empty default is what gets returned when the package lookup throws
		// NameNotFoundException.
		String versionName = "";
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	@Override
	public void onBackPressed() {

		// Every back path ends here: the activity is finished and a garbage collection is
		// requested.
		super.onBackPressed();
		finish();
		System.gc();
	}

	/**
	 * Only the back key's ACTION_DOWN is intercepted, and it is not passed on. Its ACTION_UP and
	 * all other keys go through normal dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 返回键按下时交给onBackPressed处理
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			this.onBackPressed();
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		System.gc();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon_iv:
			onBackPressed();
			break;
		case R.id.rl_like_to_goals:
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("market://details?id=");
			stringBuilder.append("com.garvefen.mobipower");
			Uri uri = Uri.parse(stringBuilder.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		case R.id.rl_official_website:

			Intent _intent = new Intent(mContext, OfficialWebsiteView.class);
			startActivity(_intent);
			break;
		case R.id.rl_user_agreement:

			Intent _intent2 = new Intent(mContext, UserAgreementActivity.class);
			startActivity(_intent2);
			break;
		case R.id.user_feedback_rl:
			// A new FeedbackAgent is made on each click; it opens the feedback screen and then
			// syncs.
			FeedbackAgent agent = new FeedbackAgent(mContext);
			agent.startFeedbackActivity();
			agent.sync();
			break;
		case R.id.rl_upgrade_instructions:

			Intent _intent3 = new Intent(mContext, VersionUpdateLogView.class);
			startActivity(_intent3);
			break;
		case R.id.rl_check_update:
			// Not indeterminate, but cancelable by the user. Cancelling leaves mDialog set, so a
			// later callback still dismisses it and reports the result.
			mDialog = ProgressDialog.show(mContext, "",
					getString(R.string.checking_update), false, true);
			UmengUpdateAgent.update(mContext);
			// Auto popup is turned off so that the listener below decides what to show for each
			// status.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(final int updateStatus,
						UpdateResponse updateInfo) {
					// The dialog doubles as a guard: only the first callback after a click, while
					// mDialog is set, reports a result. Later callbacks return early.
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					} else {
						return;
					}
					// Status codes other than 0 to 3 close the dialog but show nothing.
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
						break;
					case 1: // no update
						Utils.showToast(mContext, getResources().getString(
								R.string.activity_setting_no_update));
						break;
					case 2: // no wifi
						Utils.showToast(mContext, getResources().getString(
								R.string.activity_setting_no_wifi));
						break;
					case 3: // time out
						Utils.showToast(mContext, getResources().getString(
								R.string.activity_setting_time_out));
						break;
					}
				}
			});
			break;
		case R.id.mobi_version_rl:
			Intent _intent4 = new Intent(mContext, GuideViewActivity.class);
			_intent4.putExtra("introduce", false);
			startActivity(_intent4);
			break;
		case R.id.mobi_help_rl:
			Intent intentHelp = new Intent(mContext, HelpActivity.class);
			startActivity(intentHelp);
			break;
		default:
			break;
		}

	}

}
