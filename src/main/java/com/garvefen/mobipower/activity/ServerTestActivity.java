/*
 * Test screen whose buttons open the registration, login, third-party login and SMS verification
 * screens, build a share link from fixed sample values, and log the stored user out. Logout runs
 * as a UserLogoutTask. The click handler wraps the saved user token in a JSON object, and
 * doInBackground posts it to the logout endpoint off the main thread. onPostExecute then reads the
 * reply's status and, on success, clears the token kept by the preferences helper that onCreate
 * creates.
 */
package com.garvefen.mobipower.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.internet.PostParameter;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import org.json.JSONObject;

public class ServerTestActivity extends BaseActivity {
	/**
	 * Created in onCreate before any button can be pressed; it supplies the token for logout and
	 * clears it after a successful one.
	 */
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_test_layout);
		MobiApplication.setMIUI6(this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ServerTestActivity.this, UserTelRegisterActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ServerTestActivity.this, UserLoginActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The task is created before the token is put, but it is executed only after
					// the put succeeds, so a JSONException reaches the catch and no request is
					// sent.
					UserLogoutTask task = new UserLogoutTask();
					JSONObject obj = new JSONObject();
					obj.put("user_token", mSharePreferencesEditHelper.getUserToken());
					task.execute(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createShareUrl();
			}
		});
		
		findViewById(R.id.third_login_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ServerTestActivity.this, ThirdPartyLoginActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.reg_sms_authenticate_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ServerTestActivity.this, SmsAuthenticateActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Appends the four fixed sample fields to Constants.SHARE_INFO as encoded query parameters. If
	 * the base URL has no '?', the parameters start a query string with '?'. If it already has
	 * one, they are joined with '&' so the existing parameters are kept.
	 */
	public String createShareUrl(){
	    String user_nickname = "小明 boy";
	    String word = "你好 Tom";
	    int today_count = 18951;
	    int history_most_count = 99999;
	    
		PostParameter[] params = new PostParameter[]{
				new PostParameter("user_nickname", user_nickname),
				new PostParameter("word", word),
				new PostParameter("today_count", today_count),
				new PostParameter("history_most_count", history_most_count)
		};
		String url = Constants.SHARE_INFO;
		if(params != null && params.length > 0){
			if(url.indexOf("?") == -1){
				url = url + "?" + HttpClient.encodeParameters(params);
			}else{
				url = url + "&" + HttpClient.encodeParameters(params);
			}
		}
		return url;
	}
	private class UserLogoutTask extends AsyncTask<JSONObject, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject jsonObject = null;
			try {
				String url = Constants.USER_LOGOUT;
				if(params[0] != null){
					jsonObject = new HttpClient().uploadJsonObject(url, params[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				String status = result.getString("status");
				if(status.equals("success")){
					mSharePreferencesEditHelper.setUserToken("");
					Utils.showToast(ServerTestActivity.this, "用户退出成功");
				}else if(status.equals("failed")){
					int reason_code = result.getInt("reason_code");
					switch(reason_code){
					case Constants.LOGOUT_USERTOKEN_MISSING:
						Utils.showToast(ServerTestActivity.this, "用户token缺失");
						break;
					case Constants.LOGOUT_USER_NOT_EXIST:
						Utils.showToast(ServerTestActivity.this, "用户不存在");
						break;
					case Constants.LOGOUT_USER_ALREADY_LOGGED_OUT:
						Utils.showToast(ServerTestActivity.this, "用户已经退出");
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
