/*
 * Lets a user reset a forgotten password after confirming a phone number by SMS code. Tapping the
 * get-code area checks the inputs, posts an SMS request through SendSmsTask, starts a 120-second
 * countdown thread and disables itself. A successful reply stores the expected code in
 * verNumFromServer. The SMS receiver copies the first six digits of incoming texts into the code
 * field. Confirm repeats the checks, compares the typed code with the stored one and posts the
 * reset through UserResetPasswordTask. The countdown thread and receiver reach the views only
 * through mHandler messages.
 */
package com.garvefen.mobipower.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.NetUtil;
import com.garvefen.mobipower.util.Utils;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Message codes for mHandler: VERIFY_WAITING carries the remaining seconds as an Integer in
	 * msg.obj, and VERIFY_FINISH resets the label and ends the countdown.
	 */
	private static final int VERIFY_WAITING = 1001;
	private static final int VERIFY_FINISH = 1002;
	
	private TextView mTimeRemainingTv;
	private LinearLayout mGetAuthCodeLinear;
	private EditText mTelephoneBindingEt, mUsernameEt, mAuthCodeEt, mResetPasswordEt;
	
	private SendSmsTask mSendSmsTask;
	private UserResetPasswordTask mUserResetPasswordTask;
	private SmsReceiver mReceiver;
	private TimeCountDownTask mTimeCountDownTask;
	
	/**
	 * Loop flag for TimeCountDownTask, read on its background thread. It is written on the UI
	 * thread by onClick, mHandler and onDestroy.
	 */
	boolean isRunning = true;
	/**
	 * Set only when SendSmsTask gets a success reply; while empty, confirm rejects every typed
	 * code.
	 */
	private String verNumFromServer = "";
	
	/**
	 * Blocks a second reset request while one is in flight; set in onClick and cleared in
	 * UserResetPasswordTask.onPostExecute.
	 */
	boolean isRequesting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password_layout);
        MobiApplication.setMIUI6(this);
		mTimeRemainingTv = (TextView)findViewById(R.id.time_remaining_tv);
		mGetAuthCodeLinear = (LinearLayout)findViewById(R.id.get_auth_code_ll);
		mTelephoneBindingEt = (EditText)findViewById(R.id.telephone_binding_et);
		mUsernameEt = (EditText)findViewById(R.id.username_et);
		mTelephoneBindingEt = (EditText)findViewById(R.id.telephone_binding_et);
		mResetPasswordEt = (EditText)findViewById(R.id.reset_password_et);
		mAuthCodeEt = (EditText)findViewById(R.id.auth_code_et);
		
		findViewById(R.id.back_icon_iv).setOnClickListener(this);
		findViewById(R.id.confirm_modify_btn).setOnClickListener(this);
		mGetAuthCodeLinear.setOnClickListener(this);
		
		// 注册短信监听器
        IntentFilter filter = new IntentFilter();  
        // The receiver stays registered from here until onDestroy, so codes are captured only
        // while this screen exists.
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        mReceiver = new SmsReceiver();  
        registerReceiver(mReceiver, filter); 
	}
	

	
	/** 短信广播接收器 **/
	private class SmsReceiver extends BroadcastReceiver {
	 
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {  
					Bundle bundle = intent.getExtras();
			        if (bundle != null) {
			        	// The "pdus" extra holds one byte array per received message part, each
			        	// decoded separately below.
			        	Object[] pdus = (Object[])bundle.get("pdus");
			        	SmsMessage[] 
			        			messages = new SmsMessage[pdus.length];
			        	for (int i = 0; i < pdus.length; i++) {
			        		messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
			        		String smsContent = messages[i].getMessageBody();
			        		// Every non-digit is removed, e.g. "code 482915, valid 5 min" becomes
			        		// "4829155", and the first six digits "482915" are taken. A text with
			        		// one to five digits makes substring throw, which the catch absorbs.
			        		String regEx = "[^0-9]";
			        		Pattern p = Pattern.compile(regEx);
			        		String matcherStr = p.matcher(smsContent.toString()).replaceAll("").trim().toString();
			        		if (matcherStr!=null && matcherStr.length()>0) {
								String authCode = matcherStr.substring(0, 6);//提取验证码
								Toast.makeText(context, authCode, Toast.LENGTH_LONG).show();
								mAuthCodeEt.setText(authCode);
								// Ends the countdown and re-enables the get-code area once a code
								// has been filled in.
								mHandler.sendMessage(mHandler.obtainMessage(VERIFY_FINISH));
							}
			        	}
			        }
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon_iv:
			finish();
			break;

		case R.id.get_auth_code_ll:
			// Checks run in order: account, phone presence, phone format, password length, then
			// password content. The first failure shows a toast and stops.
			try {
				if (Utils.isEmpty(mUsernameEt.getText().toString())) {
					Utils.showToast(this, "账号请输入手机号或者邮箱");
					return;
				}
				if (Utils.isEmpty(mTelephoneBindingEt.getText().toString())) {
					Utils.showToast(this, "手机号不能为空");
					return;
				}
				if (!Utils.checkMobilePhone(mTelephoneBindingEt.getText().toString())) {
					Utils.showToast(this, "手机号格式不符,请检查");
					return;
				}
				// Length is measured on the untrimmed text and must be 8 to 30 characters
				// inclusive. The content check below uses the trimmed text.
				if (mResetPasswordEt.getText().toString().length()<8 || mResetPasswordEt.getText().toString().length()>30) {
					Utils.showToast(this, "密码长度请介于8位和30位之间");
					return;
				}
				if (!Utils.checkPassword(mResetPasswordEt.getText().toString().trim())) {
					Utils.showToast(this, "密码应至少同时包含字母和数字");
					return;
				}
				
				JSONObject obj = new JSONObject();
	    		obj.put("request_type", "RESET_PASSWD");
	    		obj.put("to_number", mTelephoneBindingEt.getText().toString());
	    		// Without a network nothing is sent, and the countdown and button state stay
	    		// unchanged.
	    		if (!NetUtil.checkNetStatus(ForgetPasswordActivity.this)) {
					Utils.showToast(this, "当前无网络连接,请连接网络");
					return;
				}
	    		
	    		mSendSmsTask = new SendSmsTask();
	    		mSendSmsTask.execute(obj);
	    		
	    		// Reset to true because an earlier VERIFY_FINISH left it false, which would end
	    		// the new thread's loop at once.
	    		isRunning = true;
	    		mTimeCountDownTask = new TimeCountDownTask();
	    		mTimeCountDownTask.start();
	    		// Stays disabled until a VERIFY_FINISH message, sent by the countdown or the SMS
	    		// receiver.
	    		mGetAuthCodeLinear.setEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.confirm_modify_btn:
			if (Utils.isEmpty(mUsernameEt.getText().toString())) {
				Utils.showToast(this, "账号请输入手机号或者邮箱");
				return;
			}
			if (Utils.isEmpty(mTelephoneBindingEt.getText().toString())) {
				Utils.showToast(this, "手机号不能为空");
				return;
			}
			if (!Utils.checkMobilePhone(mTelephoneBindingEt.getText().toString())) {
				Utils.showToast(this, "手机号格式不符,请检查");
				return;
			}
			if (mResetPasswordEt.getText().toString().length()<8 || mResetPasswordEt.getText().toString().length()>30) {
				Utils.showToast(this, "密码长度请介于8位和30位之间");
				return;
			}
			if (!Utils.checkPassword(mResetPasswordEt.getText().toString().trim())) {
				Utils.showToast(this, "密码应至少同时包含字母和数字");
				return;
			}
			// The typed code must equal the server's code exactly, so an empty stored code always
			// fails.
			if (Utils.isEmpty(verNumFromServer) || !verNumFromServer.equals(mAuthCodeEt.getText().toString())) {
				Utils.showToast(this, "验证码不正确,请检查");
				return;
			}
			
			try {
				// The account goes under user_email or user_mobile depending on its form; if it is
				// neither, no account key is added.
				boolean isEmail = Utils.isEmail(mUsernameEt.getText().toString());
				boolean isTelephoneNumber = Utils.checkMobilePhone(mUsernameEt.getText().toString());
			
				JSONObject obj = new JSONObject();
				if (isEmail) {
					obj.put("user_email", mUsernameEt.getText().toString());
				} else if (isTelephoneNumber) {
					obj.put("user_mobile", mUsernameEt.getText().toString());
				}
				obj.put("ver_mobile", mTelephoneBindingEt.getText().toString());
				obj.put("sms_result", true);
				
				String resetPasswordStr = mResetPasswordEt.getText().toString();
				// Encoded with Base64.DEFAULT, so the string sent ends with a line break.
				String resetPasswordEncode = new String(android.util.Base64.encode(resetPasswordStr.getBytes("UTF-8"), Base64.DEFAULT)); 
				obj.put("expect_passwd", resetPasswordEncode);
				
				if (!NetUtil.checkNetStatus(ForgetPasswordActivity.this)) {
					Utils.showToast(this, "当前无网络连接,请连接网络");
					return;
				}
				
				// Taps during a pending request pass validation but send nothing.
				if(!isRequesting){
					mUserResetPasswordTask = new UserResetPasswordTask();
					mUserResetPasswordTask.execute(obj);
					isRequesting = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag lets the countdown thread leave its loop after its current sleep.
		isRunning = false;
		unregisterReceiver(mReceiver);
	}
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case VERIFY_WAITING:
				mTimeRemainingTv.setText(String.valueOf((Integer)(msg.obj)));
				
				break;

			case VERIFY_FINISH:
				// Puts the label back to the full 120 seconds, ready for the next request.
				mTimeRemainingTv.setText(String.valueOf(120));
				isRunning = false;
				mGetAuthCodeLinear.setEnabled(true);
				break;
			}
		}
	};
	
	/**
	 * Posts the remaining seconds once per second, from 120 down to 1. On the next tick it posts
	 * VERIFY_FINISH, whose handler clears isRunning so the loop exits.
	 */
	private class TimeCountDownTask extends Thread{
		
		int timeRemaining = 120;
		
		public void run() {
			while (isRunning) {
				try {
					if (timeRemaining>0) {
						mHandler.sendMessage(mHandler.obtainMessage(VERIFY_WAITING,timeRemaining));
						timeRemaining--;
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(VERIFY_FINISH));
					}
				
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
		}
	}
	
	private class UserResetPasswordTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			// Returns null when the input is null or the upload throws; onPostExecute treats null
			// as a network failure.
			JSONObject object = null;
			try {
				String url = Constants.RESET_PASSWORD;
				if (params[0] != null) {
					object = (new HttpClient()).uploadJsonObject(url, params[0]);
				}
				return object;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			if (result!=null) {
				try {
					String status = result.getString("status");
					if(status.equals("success")){
						Utils.showToast(ForgetPasswordActivity.this, "恭喜您,修改成功");
						finish();
					}else if(status.equals("failed")){
						// Each listed reason code maps to its own toast; unlisted codes show
						// nothing.
						int reasonCode = result.getInt("reason_code");
						switch (reasonCode) {
						case Constants.POST_RESET_PASSWD_MISSING_EMAIL_MOBILE:
							Utils.showToast(ForgetPasswordActivity.this, "用户手机邮箱缺失");
							break;

						case Constants.POST_RESET_PASSWD_USER_NOT_EXIST:
							Utils.showToast(ForgetPasswordActivity.this, "用户不存在");
							break;
							
						case Constants.POST_RESET_PASSWD_USER_MOBILE_INCONSIST:
							Utils.showToast(ForgetPasswordActivity.this, "验证手机和用户绑定手机不一致");
							break;
							
						case Constants.POST_RESET_PASSWD_SMS_VERIFICATION_FAILED:
							Utils.showToast(ForgetPasswordActivity.this, "用户短信认证失败");
							break;
							
						case Constants.POST_RESET_PASSWD_MISSING_PASSWD:
							Utils.showToast(ForgetPasswordActivity.this, "用户新密码缺失");
							break;

						default:
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Utils.showToast(ForgetPasswordActivity.this, "数据请求处理失败,请检查网络并重试");
			}
			// Cleared on every outcome so confirm can send again.
			isRequesting = false;
		}
	}
	
	private class SendSmsTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject object = null;
			try {
				String url = Constants.SMS_AUTH;
				if (params[0] != null) {
					object = (new HttpClient()).uploadJsonObject(url, params[0]);
				}
				return object;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// A null result makes getString throw; the catch absorbs it, so no message
				// appears.
				String status = result.getString("status");
				if(status.equals("success")){
					// Kept for the equality check done when confirm is tapped.
					verNumFromServer = result.getString("ver_num");
				}else if(status.equals("failed")){
					int reasonCode = result.getInt("reason_code");
					switch (reasonCode) {
					case Constants.SMS_AUTHENTICATE_FAILED:
						Utils.showToast(ForgetPasswordActivity.this, "短息发送失败");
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
