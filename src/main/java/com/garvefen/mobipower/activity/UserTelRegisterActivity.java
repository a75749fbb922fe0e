/*
 * Runs phone-number registration: it validates the form, asks the server to text a verification
 * code, fills that code in from an incoming SMS, and then creates the account. Clicking the code
 * area starts SendSmsTask, which stores the server's ver_num, and a TimeCountDownTask that ticks a
 * 120-second display through mHandler. The register button is accepted only when the typed code
 * equals that ver_num; registerUser then posts device and credential data through
 * UserRegisterTask. On success, AddMobileTask binds the number using the returned token, and only
 * its success saves preferences, resets the database manager and closes the screen.
 */
package com.garvefen.mobipower.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.db.DatabaseResetHepler;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.NetUtil;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.TelephonyInfo;
import com.garvefen.mobipower.util.Utils;

import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UserTelRegisterActivity extends BaseActivity implements View.OnClickListener{

	private ImageView mBackIconIv;
	private TextView mUserAgreementTv, mTimeRemainingTv;
	private EditText mTelephoneNumEt, mPasswordEt, mPasswordConfirmEt, mAuthCodeEt;
	private Button mRegisterBtn;
	private TelephonyInfo info;
	private LinearLayout mGetAuthCodeLinear;
	private TextView mChangeEmailTv, mChangeEmailLoginTv;
	private SendSmsTask mSendSmsTask;
	private SmsReceiver mReceiver;
	private UserRegisterTask mUserRegisterTask;
	private TimeCountDownTask mTimeCountDownTask;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	private String mUserToken;
	/**
	 * Shared by the UI thread and the countdown thread: the countdown loop runs while this is
	 * true, and the handler's VERIFY_FINISH branch and onDestroy clear it to stop that thread.
	 */
	boolean isRunning = true;
	/**
	 * Holds the ver_num from the last successful SendSmsTask; the register button compares the
	 * typed code against it.
	 */
	private String verNumFromServer = "";
	/**
	 * Guards against starting a second UserRegisterTask while one is in flight;
	 * UserRegisterTask.onPostExecute clears it on every outcome.
	 */
	private boolean isRequesting = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_tel_regiseter_layout);
		
		MobiApplication.setMIUI6(this);
		info = new TelephonyInfo(this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		
		mBackIconIv = (ImageView)findViewById(R.id.back_icon_iv);
		mUserAgreementTv = (TextView)findViewById(R.id.user_agreement_tv);
		mTelephoneNumEt = (EditText)findViewById(R.id.telephone_num_et);
		mPasswordEt = (EditText)findViewById(R.id.password_et);
		mPasswordConfirmEt = (EditText)findViewById(R.id.password_confirm_et);
		mAuthCodeEt = (EditText)findViewById(R.id.auth_code_et);
		mRegisterBtn = (Button)findViewById(R.id.register_btn);
		mChangeEmailLoginTv = (TextView)findViewById(R.id.change_email_login_tv);
		mTimeRemainingTv = (TextView)findViewById(R.id.time_remaining_tv);
		mGetAuthCodeLinear = (LinearLayout)findViewById(R.id.get_auth_code_ll);
		
		mBackIconIv.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mChangeEmailLoginTv.setOnClickListener(this);
		mGetAuthCodeLinear.setOnClickListener(this);
		mUserAgreementTv.setOnClickListener(this);
		findViewById(R.id.goto_login_tv).setOnClickListener(this);
		
		// The SMS receiver is registered here for the whole life of the activity and unregistered
		// in onDestroy, so these two calls must stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		mReceiver = new SmsReceiver();
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Runs on the main thread and turns messages from the countdown thread and the SMS receiver
	 * into UI changes, since those callers must not touch views directly.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case VERIFY_WAITING:
				// msg.obj is the Integer boxed from TimeCountDownTask.timeRemaining, so the label
				// shows 120, 119 and so on down to 1.
				mTimeRemainingTv.setText(String.valueOf((Integer) msg.obj));
				break;

			case VERIFY_FINISH:
				// Finishing resets the label to the full 120 seconds, stops the countdown loop,
				// and re-enables the get-code area so the user can ask again.
				mTimeRemainingTv.setText(String.valueOf(120));
				isRunning = false;
				mGetAuthCodeLinear.setEnabled(true);
				break;
			}
		}
	};
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.back_icon_iv: // 返回
			finish();
			break;

		case R.id.get_auth_code_ll: // 获取验证码
			
			// The same checks as the register button, in the same order, run before a code is
			// requested. Only the first failing rule is shown as a toast, for example a
			// 7-character password stops at the length rule before the letters-and-digits check.
			try {
				if (Utils.isEmpty(mTelephoneNumEt.getText()
						.toString())) {
					Utils.showToast(UserTelRegisterActivity.this, "手机号不能为空,请检查");
					return;
				}else if (!Utils.checkMobilePhone(mTelephoneNumEt.getText().toString())) {
					Utils.showToast(UserTelRegisterActivity.this, "手机号格式不符,请检查");
					return;
				}else if (mPasswordEt.getText().toString().length() < 8 || mPasswordEt.getText().toString().length() > 30) {
					Utils.showToast(UserTelRegisterActivity.this, "密码长度请介于8位和30位之间");
					return;
				}else if (!Utils.checkPassword(mPasswordEt.getText().toString())) {
					Utils.showToast(UserTelRegisterActivity.this, "密码应至少同时包含字母和数字");
					return;
				}else if (!mPasswordEt.getText().toString().equals(mPasswordConfirmEt.getText().toString())) {
					Utils.showToast(UserTelRegisterActivity.this, "两次密码输入不一致");
					return;
				}
				// The SMS request carries the request type REG and the target number; the reply is
				// handled in SendSmsTask.onPostExecute.
				JSONObject obj = new JSONObject();

				obj.put("request_type", "REG");

				obj.put("to_number", mTelephoneNumEt.getText().toString());

				if (!NetUtil.checkNetStatus(this)) {
					Utils.showToast(UserTelRegisterActivity.this, "当前无网络连接,请连接网络");
					return;
				}
				mSendSmsTask = new SendSmsTask();
				mSendSmsTask.execute(obj);
				
				// isRunning must be set true before start(), because the loop in TimeCountDownTask
				// exits at once if an earlier finish left it false. The get-code area stays
				// disabled until VERIFY_FINISH re-enables it.
				isRunning = true;
				mTimeCountDownTask = new TimeCountDownTask();
				mTimeCountDownTask.start();
				mGetAuthCodeLinear.setEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
			
		case R.id.register_btn: // 注册按钮
		
			if (Utils.isEmpty(mTelephoneNumEt.getText()
					.toString())) {
				Utils.showToast(UserTelRegisterActivity.this, "手机号不能为空,请检查");
				return;
			}else if (!Utils.checkMobilePhone(mTelephoneNumEt.getText().toString())) {
				Utils.showToast(UserTelRegisterActivity.this, "手机号格式不符,请检查");
				return;
			}else if (mPasswordEt.getText().toString().length() < 8 || mPasswordEt.getText().toString().length() > 30) {
				Utils.showToast(UserTelRegisterActivity.this, "密码长度请介于8位和30位之间");
				return;
			}else if (!Utils.checkPassword(mPasswordEt.getText().toString())) {
				Utils.showToast(UserTelRegisterActivity.this, "密码应至少同时包含字母和数字");
				return;
			}else if (!mPasswordEt.getText().toString().equals(mPasswordConfirmEt.getText().toString())) {
				Utils.showToast(UserTelRegisterActivity.this, "两次密码输入不一致");
				return;
			}else if (Utils.isEmpty(mAuthCodeEt.getText().toString())) {
				Utils.showToast(UserTelRegisterActivity.this, "验证码不能为空,请检查");
				return;
			}else if (verNumFromServer.equals(mAuthCodeEt.getText().toString())) {
				registerUser();
			}else {
				Utils.showToast(UserTelRegisterActivity.this, "验证码输入错误,请检查");
			}
			
			break;
			
		case R.id.user_agreement_tv: // 用户协议
			
			Intent agreementIntent = new Intent(this, UserAgreementActivity.class);
			startActivity(agreementIntent);
			
			break;

		case R.id.goto_login_tv:
			
			Intent gotoIntent = new Intent(this, UserLoginActivity.class);
			startActivity(gotoIntent);
			finish();
			
			break;
		case R.id.change_email_login_tv:
			Intent intent = new Intent(UserTelRegisterActivity.this,
					UserEmailRegisterActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_alpha_in, R.anim.activity_alpha_out);
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Message codes that the countdown thread and the SMS receiver send to mHandler.
	 */
	private static final int VERIFY_WAITING = 1001;
	private static final int VERIFY_FINISH = 1002;

	
	/**
	 * Collects device identifiers and the form data into one JSON body and starts
	 * UserRegisterTask. Any exception, for example a null identifier from TelephonyInfo, is caught
	 * and printed, so no request is sent and no toast appears.
	 */
	public void registerUser() {
		try {
			java.util.UUID deviceUuid = null;
			final String device_id = info.getIMEI();
			final String android_id = info.getDeviceId(this);
			final String simNumber = info.getSIM();
			// The UUID is built only when a SIM value exists. Its high 64 bits are the android id
			// hash, and its low 64 bits are the device id hash shifted left 32 bits ORed with the
			// SIM hash. For example, hashes 1 and 2 give (1<<32)|2 = 4294967298; a negative SIM
			// hash sign-extends and sets all 32 upper bits.
			if (simNumber != null) {
			    deviceUuid = new java.util.UUID(android_id.hashCode(), ((long)device_id.hashCode() << 32) | simNumber.hashCode());
			}
			
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
			WifiInfo wifiInfo = wifi.getConnectionInfo(); 
			String macAddress = wifiInfo.getMacAddress(); 
			
			JSONObject obj = new JSONObject();
			obj.put("mobile", mTelephoneNumEt.getText().toString());
			String passwordStr = mPasswordEt.getText().toString();
			// Base64.DEFAULT wraps lines and ends the output with a newline, so the string sent as
			// password includes that trailing line break.
			String passwordEncode = new String(android.util.Base64.encode(passwordStr.getBytes("UTF-8"), android.util.Base64.DEFAULT));
			obj.put("password", passwordEncode);
			obj.put("duid", device_id);
			obj.put("mac_wifi", macAddress);
			obj.put("androidId", android_id);
			
			if(deviceUuid != null){
				obj.put("uuid", deviceUuid.toString());
			}
			
			if (!NetUtil.checkNetStatus(this)) {
				Utils.showToast(UserTelRegisterActivity.this, "当前无网络连接,请连接网络");
				return;
			}
			
			// The request starts only if none is pending; a second tap during a request passes
			// validation but sends nothing.
			if (!isRequesting) {
				mUserRegisterTask = new UserRegisterTask();
				mUserRegisterTask.execute(obj);
				isRequesting = true;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing isRunning lets the countdown thread leave its loop within about one second
		// after the screen closes.
		isRunning = false;
		unregisterReceiver(mReceiver);
	}

	/**
	 * Posts the registration JSON to Constants.USER_REGISTER off the main thread. A null result
	 * means the request threw or returned nothing, and it is reported as a network failure.
	 */
	private class UserRegisterTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... obj) {

			JSONObject receiveObj = null;
			try {
				String url = Constants.USER_REGISTER;
				if (obj[0]!=null) {
					receiveObj = new HttpClient().uploadJsonObject(url, obj[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return receiveObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			
			if (result!=null) {
				try {
					String status = result.getString("status");

					if (status.equals("success")) { // 成功
						String userToken = result.getString("user_token");
						if (!Utils.isEmpty(userToken)) {
							mUserToken = userToken;
							// On success it keeps the token for AddMobileTask and later for the
							// database folder name, and it stores the token together with the
							// value Utils.md5Sign gives for the password, not the password itself.
							mSharePreferencesEditHelper
									.setUserPass(Utils.md5Sign(mPasswordEt.getText()
											.toString()));
							mSharePreferencesEditHelper.setUserToken(userToken);

						}
						
						// The number-binding request is sent after any success status, even when
						// user_token was empty, so mUserToken may still be null when AddMobileTask
						// later uses it.
						try {
							JSONObject obj = new JSONObject();
							obj.put("user_token", userToken);
							obj.put("mobile_num", mTelephoneNumEt.getText().toString());
							obj.put("check_sms", true);
							AddMobileTask mAddMobileTask = new AddMobileTask();
							mAddMobileTask.execute(obj);
							
						}catch (Exception e) {
							e.printStackTrace();
						}
						
					}else if (status.equals("failed")) { // 失败

						// Only the listed reason codes produce a toast; any other code, or a
						// status other than success or failed, ends silently.
						int reasonCode = result.getInt("reason_code");

						switch (reasonCode) {

						case Constants.REG_MISSING_MOBILE_EMAIL:
							Utils.showToast(UserTelRegisterActivity.this, "用户邮箱/手机缺失");
							break;

						case Constants.REG_BOTH_MOBILE_EMAIL:
							Utils.showToast(UserTelRegisterActivity.this, "用户填写手机和邮箱(只能二选一)");
							break;

						case Constants.REG_MISSING_TOKEN:
							Utils.showToast(UserTelRegisterActivity.this, "用户token缺失");
							break;

						case Constants.REG_MISSING_PASSWD:
							Utils.showToast(UserTelRegisterActivity.this, "用户密码缺失");
							break;

						case Constants.REG_INVALID_MOBILE_NUM:
							Utils.showToast(UserTelRegisterActivity.this, "用户手机号不合法");
							break;

						case Constants.REG_EXISTING_USER:
							Utils.showToast(UserTelRegisterActivity.this, "用户已经注册");
							break;

						case Constants.REG_GEN_TOKEN_FAILED:
							Utils.showToast(UserTelRegisterActivity.this, "用户token生成失败");
							break;

						default:
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				Utils.showToast(UserTelRegisterActivity.this, "数据请求处理失败,请检查网络并重试");
			}
			// Cleared outside the try, so a malformed reply still allows another registration
			// attempt.
			isRequesting = false;
		}
	}
	
	/**
	 * Second step of registration: binds the mobile number to the new token at
	 * Constants.ADD_MOBILE with check_sms set to true. Its success is what completes registration
	 * on this screen.
	 */
	private class AddMobileTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... obj) {

			JSONObject receiveObj = null;
			try {
				String url = Constants.ADD_MOBILE;
				if (obj[0]!=null) {
					receiveObj = new HttpClient().uploadJsonObject(url, obj[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return receiveObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				Utils.showToast(UserTelRegisterActivity.this, "数据请求处理失败,请检查网络并重试");
				return;
			}
			try {
				String status = result.getString("status");

				if (status.equals("success")) { // 成功
					
					mSharePreferencesEditHelper.setUserBindingTelephoneNumber(mTelephoneNumEt
							.getText().toString().trim());

					Utils.showToast(UserTelRegisterActivity.this, "恭喜您,注册成功");
					Utils.showToast(UserTelRegisterActivity.this, "请到个人资料页修改您的基本信息");
					// The folder name must be set before resetDatabaseManager, so that the reset
					// picks up the per-user folder named after the token saved by
					// UserRegisterTask.
					mSharePreferencesEditHelper.setDatabaseFolderName(mUserToken);
					
					DatabaseResetHepler.resetDatabaseManager(UserTelRegisterActivity.this);
					
					finish();
					
				}else if (status.equals("failed")) { // 失败
					int reasonCode = result.getInt("reason_code");

					switch (reasonCode) {

					case Constants.BM_MISSING_USER_TOKEN:
						Utils.showToast(UserTelRegisterActivity.this, "用户token缺失");
						break;

					case Constants.BM_MISSING_MOBILE_NUM:
						Utils.showToast(UserTelRegisterActivity.this, "用户手机号缺失");
						break;

					case Constants.BM_CHECK_SMS_FAILED:
						Utils.showToast(UserTelRegisterActivity.this, "用户SMS认证失败");
						break;

					case Constants.BM_USER_NOT_EXISTS:
						Utils.showToast(UserTelRegisterActivity.this, "用户不存在");
						break;

					case Constants.BM_USER_MOBILE_ALREADY_BIND:
						Utils.showToast(UserTelRegisterActivity.this, "用户手机已被绑定");
						break;

					case Constants.BM_ALREADY_BIND_BY_ANOTHER:
						Utils.showToast(UserTelRegisterActivity.this, "用户手机已被别人绑定");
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
	 * Counts down once per second from 120 on a background thread, posting each value to mHandler.
	 * It keeps no state other than its own counter, so each new instance starts again from 120.
	 */
	private class TimeCountDownTask extends Thread {
		int timeRemaining = 120;
		
		@Override
		public void run() {
			
			while (isRunning) {
				try {
					// After the counter reaches 0 the loop posts VERIFY_FINISH again every second
					// until the handler's VERIFY_FINISH branch sets isRunning to false and the
					// while condition ends it.
					if (timeRemaining > 0) {
						mHandler.sendMessage(mHandler.obtainMessage(VERIFY_WAITING, timeRemaining));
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
	
	/**
	 * Reads each message part of an incoming SMS and extracts the verification code. It fills in
	 * the code field and ends the countdown early so the user can request again.
	 */
	private class SmsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (intent.getAction().equals( "android.provider.Telephony.SMS_RECEIVED")) {          		
				     Bundle bundle = intent.getExtras();
				     if (bundle != null) {
				    	 Object[] pdus = (Object[])bundle.get("pdus");
				    	 SmsMessage[] messages = new SmsMessage[pdus.length];
				         for (int i=0; i<pdus.length; i++) {
				        	 messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
				        	 String smsContent = messages[i].getMessageBody();
				        	 
				        	 // keep only the digits of the message; the first six are the code
				        	 String regEx = "[^0-9]";
				        	 Pattern pattern = Pattern.compile(regEx);
				        	 // Removing every non-digit joins all digits of the body, for example
				        	 // "code 123456, valid 5 min" gives "1234565". substring then keeps
				        	 // the first six, and a body with one to five digits throws, which the
				        	 // outer catch absorbs. Any SMS containing digits fills the field, not
				        	 // only the server's message.
				        	 String matcherStr = pattern.matcher(smsContent.toString()).replaceAll("").trim().toString();
				        	 if (matcherStr!=null && matcherStr.length()>0) {
				        		 String authCode = matcherStr.substring(0, 6);
					        	 Toast.makeText(context, authCode, Toast.LENGTH_LONG).show(); 
					        	 mAuthCodeEt.setText(authCode);
					        	 // Sending VERIFY_FINISH here resets the label, stops the
					        	 // countdown thread and re-enables the get-code area as soon as a
					        	 // code arrives.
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
	
	/**
	 * Asks the server at Constants.SMS_AUTH to send the code by text message, and stores the
	 * returned ver_num that the register button checks against.
	 */
	private class SendSmsTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... obj) {

			JSONObject receiveObj = null;
			try {
				String url = Constants.SMS_AUTH;
				if (obj[0]!=null) {
					receiveObj = new HttpClient().uploadJsonObject(url, obj[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return receiveObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			try {
				// A null result throws inside this try and is only printed, so verNumFromServer
				// keeps its previous value and the user sees no message.
				String status = result.getString("status");

				if (status.equals("success")) { // 成功
					
					verNumFromServer = result.getString("ver_num");
				}else if (status.equals("failed")) { // 失败
					
					int reasonCode = result.getInt("reason_code");
					switch (reasonCode) {

					case Constants.SMS_AUTHENTICATE_FAILED:
						Utils.showToast(UserTelRegisterActivity.this, "短息发送失败");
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
