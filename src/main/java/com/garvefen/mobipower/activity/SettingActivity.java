/*
 * Settings screen that ties four switch buttons to stored preferences and routes taps on rows to
 * other screens, an update check, feedback, ads and companion apps. onCreate reads each preference
 * through the preferences helper and sets the switches, and only then registers this activity as
 * their change listener. onCheckedChanged writes each change back and applies its side effect,
 * such as scheduling the daily notice, broadcasting the pre-service state, or starting and
 * stopping FloatService. Every switch uses inverted state: checked means the feature is off.
 * onClick dispatches row taps by view id, and login-gated rows send users without a stored token
 * to the login screen.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.MyScrollView;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.service.FloatService;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.NoticeUtils;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;
import com.garvefen.mobipower.view.SwitchButton;
import com.qihoo.gamead.QihooAdAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private RelativeLayout mVersionUpdateRl;
	private RelativeLayout mUserFeedbackRl;
	private RelativeLayout mMobiRecommandRl;
	private RelativeLayout mMobiVoiceRl;
	private RelativeLayout mMobiHelpRl;
	private RelativeLayout mMobiNoticeRl;
	private SwitchButton mNoticeSwitchButton;
	private SwitchButton mVoiceSwitchButton;
	private MyScrollView mScrollView;
	private RelativeLayout mVesionNewRl;
	private ImageView qihooLogo;
	private ImageView mBackIconIv;
	/**
	 * Read once in onCreate to set the notice switch; onCheckedChanged writes the preference
	 * directly and does not update this field.
	 */
	private boolean isNoticeOpen;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	private ImageView mFitnessImageView;
	private ImageView mBadmintionImageView;

	/**
	 * Shown while an update check runs and set to null once dismissed, so the update listener acts
	 * only while a dialog is showing.
	 */
	private ProgressDialog mDialog;
	private Activity mactivity;
	/**
	 * Reminder time used when notices are switched on; initData fills it from preferences,
	 * defaulting to 8:30.
	 */
	private int mNoticeHour;
	private int mNoticeMinute;
	private RelativeLayout mModifyPasswordRl;
	private RelativeLayout mUploadDataRl;
	private RelativeLayout mPreServiceRl;
	private RelativeLayout mMobiFloatRl;
	private SwitchButton mPreServiceButton;
	private SwitchButton mMobiFloatButton;
	/**
	 * The same intent serves both startService and stopService, so both calls target FloatService.
	 */
	private Intent mFloatServiceIntent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_layout);
		MobiApplication.setMIUI6(this);
		mactivity = this;
		mFloatServiceIntent = new Intent(this, FloatService.class);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		mScrollView = (MyScrollView) findViewById(R.id.scrollview);
		mVersionUpdateRl = (RelativeLayout) findViewById(R.id.version_update_rl);
		mUserFeedbackRl = (RelativeLayout) findViewById(R.id.user_feedback_rl);
		mMobiRecommandRl = (RelativeLayout) findViewById(R.id.mobi_recommand_rl);
		mVesionNewRl = (RelativeLayout) findViewById(R.id.mobi_version_rl);
		mMobiHelpRl = (RelativeLayout) findViewById(R.id.mobi_help_rl);
		mMobiNoticeRl = (RelativeLayout) findViewById(R.id.mobi_notice_rl);
		mMobiVoiceRl = (RelativeLayout) findViewById(R.id.mobi_voice_rl);
		mPreServiceRl = (RelativeLayout) findViewById(R.id.pre_serivce_rl);
		mMobiFloatRl = (RelativeLayout) findViewById(R.id.mobi_float_rl);
		mModifyPasswordRl = (RelativeLayout) findViewById(R.id.modify_password_rl);
		mUploadDataRl = (RelativeLayout) findViewById(R.id.upload_data_rl);
		mNoticeSwitchButton = (SwitchButton) findViewById(R.id.notice_switch_button);
		mVoiceSwitchButton = (SwitchButton) findViewById(R.id.voice_switch_button);
		mPreServiceButton = (SwitchButton) findViewById(R.id.pre_service_button);
		mMobiFloatButton = (SwitchButton) findViewById(R.id.mobi_float_button);
		qihooLogo = (ImageView) findViewById(R.id.qihoo_logo_iv);
		mBackIconIv = (ImageView) findViewById(R.id.back_icon_iv);
		mBadmintionImageView = (ImageView) findViewById(R.id.badmintion_download);
		mFitnessImageView = (ImageView) findViewById(R.id.fitness_download);
		
		mVesionNewRl.setOnClickListener(this);
		qihooLogo.setOnClickListener(this);
		mVersionUpdateRl.setOnClickListener(this);
		mUserFeedbackRl.setOnClickListener(this);
		mMobiRecommandRl.setOnClickListener(this);
		mMobiHelpRl.setOnClickListener(this);
		mMobiNoticeRl.setOnClickListener(this);
		mMobiVoiceRl.setOnClickListener(this);
		mModifyPasswordRl.setOnClickListener(this);
		mUploadDataRl.setOnClickListener(this);
		mBackIconIv.setOnClickListener(this);
		mBadmintionImageView.setOnClickListener(this);
		mFitnessImageView.setOnClickListener(this);
		
		isNoticeOpen = mSharePreferencesEditHelper.getNoticeOpen();
		// A checked switch means notices are off, and the row that opens the notice time screen is
		// clickable only while notices are on.
		if(isNoticeOpen){
			mNoticeSwitchButton.setChecked(false);
			mMobiNoticeRl.setClickable(true);
		}else{
			mNoticeSwitchButton.setChecked(true);
			mMobiNoticeRl.setClickable(false);
		}
		
		// Voice follows the same inverted convention: the row opening the voice screen is
		// clickable only while voice playback is on.
		if(mSharePreferencesEditHelper.isVoicePlay()){
			mVoiceSwitchButton.setChecked(false);
			mMobiVoiceRl.setClickable(true);
		}else{
			mVoiceSwitchButton.setChecked(true);
			mMobiVoiceRl.setClickable(false);
		}
		
		//预服务开关
		if(mSharePreferencesEditHelper.getPreServiceOpen()){
			mPreServiceButton.setChecked(false);
		}else{
			mPreServiceButton.setChecked(true);
		}
		
		//悬浮图标开关
		if(mSharePreferencesEditHelper.getFloatOpen()){
			mMobiFloatButton.setChecked(false);
		}else{
			mMobiFloatButton.setChecked(true);
		}
		
		
		// Registered after the initial setChecked calls, so restoring saved state above cannot
		// reach onCheckedChanged and trigger writes, broadcasts or service changes.
		mNoticeSwitchButton.setOnCheckedChangeListener(this);
		mVoiceSwitchButton.setOnCheckedChangeListener(this);
		mPreServiceButton.setOnCheckedChangeListener(this);
		mMobiFloatButton.setOnCheckedChangeListener(this);
		
		// Closing through the scroll view finishes the activity, the same as the back icon.
		mScrollView.setOnCloseActivityListener(new MyScrollView.OnCloseActivityListener() {
			
			@Override
			public void close() {
				finish();
			}
		});
		// Initialises the ad agent with this activity; loadAd is only called later, from a row
		// tap.
		QihooAdAgent.init(mactivity);
        QihooAdAgent.setActionBarColors(Color.BLACK, Color.BLACK);
        QihooAdAgent.setDetailButtonColors(Color.GREEN, Color.BLUE);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.notice_switch_button:
			if(isChecked){
				mMobiNoticeRl.setClickable(false);
				mSharePreferencesEditHelper.setNoticeOpen(false);
				NoticeUtils.cancleNotification(Constants.ACTION_NOTICE);
			}else{
				initData();
				mMobiNoticeRl.setClickable(true);
				mSharePreferencesEditHelper.setNoticeOpen(true);
				NoticeUtils.openNotification(mNoticeHour, mNoticeMinute, Constants.ACTION_NOTICE);
			}
			break;
		case R.id.voice_switch_button:
			// The voice preference is simply the inverse of the checked state.
			mSharePreferencesEditHelper.setVoicePlay(!isChecked);
			if(isChecked){
				mMobiVoiceRl.setClickable(false);
			}else{
				mMobiVoiceRl.setClickable(true);
			}
			break;
		case R.id.pre_service_button:
			// The pre-service state is both saved and broadcast, with the action and an
			// isPreServiceOpen extra, so receivers registered for that action get the new value.
			if(isChecked){
				mSharePreferencesEditHelper.setPreServiceOpen(false);
				Intent intent = new Intent();
				intent.setAction("com.garvefen.mobipower.preservice");
				intent.putExtra("isPreServiceOpen", false);
				sendBroadcast(intent);
				
			}else{
				mSharePreferencesEditHelper.setPreServiceOpen(true);
				Intent intent = new Intent();
				intent.setAction("com.garvefen.mobipower.preservice");
				intent.putExtra("isPreServiceOpen", true);
				sendBroadcast(intent);
			}
			break;
		case R.id.mobi_float_button:
			// The float icon preference is saved first, then FloatService is stopped or started to
			// match it.
			if(isChecked){
				mSharePreferencesEditHelper.setFloatOpen(false);
				stopService(mFloatServiceIntent);
				
			}else{
				mSharePreferencesEditHelper.setFloatOpen(true);
				startService(mFloatServiceIntent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a progress dialog that can't be cancelled, allows the check on any network, requests
	 * the check, turns off the agent's own popup and installs a listener. The listener dismisses
	 * the dialog. For code 0 it shows the update dialog with the response; for codes 1 to 3 it
	 * shows a toast; any other code only closes the dialog.
	 */
	public void checkNewVer(){
		mDialog = ProgressDialog.show(mactivity, "", "正在检查更新...", false, false);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
            public void onUpdateReturned(int returnCode, UpdateResponse updateResponse) {
                    // Skips callbacks that arrive after the dialog has already been dismissed and
                    // cleared, so each shown dialog is handled once.
                    if(mDialog != null){
	                    mDialog.dismiss();
	                    mDialog = null;
	                    // 0: update available, 1: no update, 2: no Wi-Fi, 3: timeout
	                    switch (returnCode) {
	                    case 0:
	                            UmengUpdateAgent.showUpdateDialog(mactivity, updateResponse);
	                            break;
	                    case 1:
	                            Utils.showToast(SettingActivity.this, getResources().getString(R.string.activity_setting_no_update));
	                            break;
	                    case 2:
	                            Utils.showToast(SettingActivity.this, getResources().getString(R.string.activity_setting_no_wifi));
	                            break;
	                    case 3:
	                            Utils.showToast(SettingActivity.this, getResources().getString(R.string.activity_setting_time_out));
	                            break;
	                    }
                    }
            }
		});
	}
	
	
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back_icon_iv:
				finish();
				break;
			case R.id.mobi_notice_rl:
				Intent intentNotice = new Intent(mactivity, NoticeActivity.class);
				startActivity(intentNotice);
				break;
			case R.id.mobi_voice_rl:
				Intent intentVoice = new Intent(mactivity, VoiceActivity.class);
				startActivity(intentVoice);
				break;
			case R.id.version_update_rl:
				checkNewVer();
				break;
			case R.id.user_feedback_rl:
				// Opens the feedback screen and syncs feedback through the agent.
				FeedbackAgent agent = new FeedbackAgent(this);
				agent.startFeedbackActivity();
				agent.sync();
				break;
			case R.id.mobi_recommand_rl:
				QihooAdAgent.loadAd(mactivity);
				break;
			case R.id.qihoo_logo_iv:
				Uri uri = Uri.parse("http://openbox.mobilem.360.cn/channel/getUrl?src=cp&app=360box");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				break;
			case R.id.fitness_download:
				// Collects every installed package name to decide between launching the companion
				// app and opening its download page in a browser.
				PackageManager packageManager = getPackageManager();
		        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		        List<String> pName = new ArrayList<String>();
		        if (pinfo != null) {
		            for (int i = 0; i < pinfo.size(); i++) {
		                String pn = pinfo.get(i).packageName;
		                pName.add(pn);
		            }
		        }
		        
		        boolean muscleInstalled=pName.contains("com.mobi.muscle"); //判断系统是否已安装该应用
		        if (muscleInstalled){
		        	// Started through the package manager's launch intent for that package.
		        	RunApp("com.mobi.muscle");
		        	}else{
					Uri uri1 = Uri.parse("http://203.0.113.10:9999/client/muscle_download");
					Intent it1 = new Intent(Intent.ACTION_VIEW, uri1);
					startActivity(it1);
				}
				break;
			case R.id.badmintion_download:
				// Same check as the fitness row, with a different package and download page.
				PackageManager packageManager1 = getPackageManager();
		        List<PackageInfo> pinfo1 = packageManager1.getInstalledPackages(0);
		        List<String> pName1 = new ArrayList<String>();
		        if (pinfo1 != null) {
		            for (int i = 0; i < pinfo1.size(); i++) {
		                String pn = pinfo1.get(i).packageName;
		                pName1.add(pn);
		            }
		        }
		        boolean customInstalled=pName1.contains("com.mobi.custom"); //判断系统是否已安装该应用
		        if (customInstalled){
		        	RunApp("com.mobi.custom");
		        	}else{
					Uri uri1 = Uri.parse("http://203.0.113.10:9999/client/badminton_download");
					Intent it1 = new Intent(Intent.ACTION_VIEW, uri1);
					startActivity(it1);
				}
				break;
			case R.id.upload_data_rl:
				// An empty stored token means no one is logged in. The user gets a prompt and the
				// login screen instead of the upload confirmation dialog.
				if(Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())){
					Utils.showToast(this, "请您先登录");
					Intent intentLogin = new Intent(this, UserLoginActivity.class);
					startActivity(intentLogin);
				}else{
					Intent intentDialog = new Intent(this, UploadEnsureDialogActivity.class);
					startActivity(intentDialog);
				}
				break;
			case R.id.modify_password_rl:
				// Same login gate as the upload row, but it leads to the password change screen.
				if(Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())){
					Utils.showToast(this, "请您先登录");
					Intent intentLogin = new Intent(mactivity, UserLoginActivity.class);
					startActivity(intentLogin);
				}else {
					Intent intentModify = new Intent(mactivity, ModifyPasswordActivity.class);
					startActivity(intentModify);
				}
				break;
			case R.id.mobi_version_rl:
				Intent intent = new Intent(mactivity, GuideViewActivity.class);
				intent.putExtra("introduce", false);
				startActivity(intent);
				break;
			case R.id.mobi_help_rl:
				Intent intentHelp = new Intent(mactivity, HelpActivity.class);
				startActivity(intentHelp);
				break;
		}
	}
	
	/**
	 * Loads the reminder time and treats -1 from the helper as unset. Hour and minute default
	 * separately: hour -1 becomes 8 and minute -1 becomes 30, so a stored 21 and -1 give 21:30.
	 */
	private void initData(){
		mNoticeHour = mSharePreferencesEditHelper.getNoticeHour();
		if(mNoticeHour == -1){
			mNoticeHour = 8;
		}
		mNoticeMinute = mSharePreferencesEditHelper.getNoticeMinute();
		if(mNoticeMinute == -1){
			mNoticeMinute = 30;
		}
	}
	
	/**
	 * Starts the launch activity that the package manager reports for the given package.
	 */
	private void RunApp(String packageName) {
	    PackageManager pm = getPackageManager();
	    Intent intent = pm.getLaunchIntentForPackage(packageName);
	    startActivity(intent);
	}

}
