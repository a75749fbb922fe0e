/*
 * Collects the old and new password, checks the new one locally, then Base64-encodes both and
 * posts them with the stored user token to the change-password endpoint on a background task.
 * onClick builds the JSON request and starts ChangePasswordTask. That task's onPostExecute runs on
 * the UI thread: on success it stores an MD5 of the new password, and otherwise it shows a toast
 * chosen by the server's reason_code. UserLogoutTask has the same shape, posts to the logout
 * endpoint and clears the stored token on success.
 */
package com.garvefen.mobipower.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText mOldPasswordEt;
	private EditText mNewPasswordEt;
	
	/**
	 * Holds the latest change-password task; a new one is created on each confirm tap because an
	 * AsyncTask instance can only be executed once.
	 */
	private ChangePasswordTask mChangePasswordTask;

	
	/**
	 * Supplies the user token for the request and stores the new password hash after a successful
	 * reply.
	 */
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password_layout);
		MobiApplication.setMIUI6(this);
		mOldPasswordEt = (EditText) findViewById(R.id.old_password_et);
		mNewPasswordEt = (EditText) findViewById(R.id.new_password_et);
		
		findViewById(R.id.back_icon_iv).setOnClickListener(this);
		findViewById(R.id.confirm_modify_btn).setOnClickListener(this);
		
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon_iv:
			finish();
			break;

		case R.id.confirm_modify_btn:
			// The try covers getBytes("UTF-8"), which declares UnsupportedEncodingException, and
			// the JSONObject puts, which declare JSONException; on either failure the trace is
			// printed and no request is sent.
			try {
				String mOldPassword = mOldPasswordEt.getText().toString();
				String mNewPassword = mNewPasswordEt.getText().toString();
				// The checks run in order and stop at the first failure, so at most one toast
				// shows: old empty, new empty, new length outside 8..30 inclusive (7 or 31
				// characters are rejected, 8 and 30 pass), then Utils.checkPassword.
				if(Utils.isEmpty(mOldPassword))
					Utils.showToast(ModifyPasswordActivity.this, "请输入旧密码");
				else if(Utils.isEmpty(mNewPassword))
					Utils.showToast(ModifyPasswordActivity.this, "请输入新密码");
				else if(mNewPassword.length() < 8 || mNewPassword.length() > 30)
					Utils.showToast(ModifyPasswordActivity.this, "新密码长度请介于8位和30位之间");
				else if(!Utils.checkPassword(mNewPassword))
					Utils.showToast(ModifyPasswordActivity.this, "新密码应至少同时包含字母和数字");
				else {
					//获得base64编码的旧密码
					String mOldPasswordEncode = new String((android.util.Base64.encode(mOldPassword.getBytes("UTF-8"), Base64.DEFAULT)));
					//获得base64编码的新密码
					String mNewPasswordEncode = new String((android.util.Base64.encode(mNewPassword.getBytes("UTF-8"), Base64.DEFAULT)));
					
					// Both Base64 strings use Base64.DEFAULT, which ends the output with a
					// newline, so each value carries that newline in the request.
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("user_token", mSharePreferencesEditHelper.getUserToken());
					// sms_result is always sent as true from this screen.
					jsonObject.put("sms_result", true);
					jsonObject.put("old_password", mOldPasswordEncode);
					jsonObject.put("new_password", mNewPasswordEncode);

					mChangePasswordTask = new ChangePasswordTask();
					// execute runs doInBackground off the UI thread, with the JSON object as its
					// single varargs parameter.
					mChangePasswordTask.execute(jsonObject);
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default :
			break;
		}
	}
	
	/**
	 * Uploads the request and passes the server's JSON reply to onPostExecute; the reply is null
	 * when the parameter is null or the upload throws.
	 */
	private class ChangePasswordTask extends AsyncTask<JSONObject, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(JSONObject... param) {
			try {
				String url = Constants.CHANGE_PASSWORD;
				JSONObject jsonObj = null;
				if(param[0] != null){
					jsonObj = new HttpClient().uploadJsonObject(url, param[0]);
				}
				return jsonObj;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				// If the reply is null or has no status, the exception is caught and printed and
				// no message is shown.
				String status = jsonObject.getString("status");
				if(status.equals("success")){ //执行成功
					// The new password is re-read from the field and stored as its MD5 signature,
					// not in the Base64 form sent to the server.
					mSharePreferencesEditHelper.setUserPass(Utils.md5Sign(mNewPasswordEt.getText().toString()));
					Utils.showToast(ModifyPasswordActivity.this, "修改密码成功");
					finish();
				} else if(status.equals("failed")){ //执行失败
					switch (jsonObject.getInt("reason_code")) {
					case Constants.CHGPW_MISSING_USERTOKEN: //token 缺失
						Utils.showToast(ModifyPasswordActivity.this, "用户token缺失");
						break;
					case Constants.CHGPW_USER_NOTEXIST: //用户不存在
						Utils.showToast(ModifyPasswordActivity.this, "用户不存在");
						break;
					case Constants.CHGPW_USER_MISSING_SMS_RESULT: //sms缺失
						Utils.showToast(ModifyPasswordActivity.this, "用户SMS缺失");
						break;
					case Constants.CHGPW_USER_UNCONFIRMED: //邮箱未认证
						Utils.showToast(ModifyPasswordActivity.this, "用户没有确认邮箱");
						break;
					case Constants.CHGPW_AUTH_FILED: //用户认证失败
						Utils.showToast(ModifyPasswordActivity.this, "用户认证失败");
						break;
					case Constants.CHGPW_MISSING_NEWPASSWD: //密码缺失
						Utils.showToast(ModifyPasswordActivity.this, "用户新密码缺失");
						break;

					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Uses the same request and reply flow as ChangePasswordTask but posts to the logout endpoint;
	 * on success it sets the stored token to an empty string and closes the activity.
	 */
	private class UserLogoutTask extends AsyncTask<JSONObject, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(JSONObject... param) {
			try {
				String url = Constants.USER_LOGOUT;
				JSONObject jsonObj = null;
				if(param[0] != null){
					jsonObj = new HttpClient().uploadJsonObject(url, param[0]);
				}
				return jsonObj;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				String status = jsonObject.getString("status");
				if(status.equals("success")){ //执行成功
					mSharePreferencesEditHelper.setUserToken("");
					Utils.showToast(ModifyPasswordActivity.this, "用户退出成功");
					finish();
				} else if(status.equals("failed")){ //执行失败
					// Reason codes are matched against the Constants LOGOUT_* values, and unlisted
					// codes show nothing.
					switch (jsonObject.getInt("reason_code")) {
					case Constants.LOGOUT_USERTOKEN_MISSING: //token 缺失
						Utils.showToast(ModifyPasswordActivity.this, "用户token缺失");
						break;
					case Constants.LOGOUT_USER_NOT_EXIST: //用户不存在
						Utils.showToast(ModifyPasswordActivity.this, "用户不存在");
						break;
					case Constants.LOGOUT_USER_ALREADY_LOGGED_OUT: //用户已经退出
						Utils.showToast(ModifyPasswordActivity.this, "用户已经退出");
						break;

					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
