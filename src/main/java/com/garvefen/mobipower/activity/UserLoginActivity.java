/*
 * Signs a user in with an email or mobile number and password, or through WeChat, Sina Weibo or
 * QQ, then stores the returned user token and restores the profile and head portrait. Account
 * login runs nativeLogin and then UserLoginTask. Third-party login runs through the ShareSDK
 * callbacks or the QQ listeners into UserThirdPartyLoginTask, which reads the userId, nickName and
 * userSource fields set beforehand. On success, restoreUserInfo starts the profile and portrait
 * requests side by side, and the portrait chain finishes the activity. A receiver registered in
 * onCreate relays pedometer counts to the QQ health upload.
 */
package com.garvefen.mobipower.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.bean.ThirdLoginUserBean;
import com.garvefen.mobipower.db.DatabaseResetHepler;
import com.garvefen.mobipower.db.LocationDatabaseManager;
import com.garvefen.mobipower.db.PresentDatabaseManager;
import com.garvefen.mobipower.db.StayPointDatabaseManager;
import com.garvefen.mobipower.internet.PostParameter;
import com.garvefen.mobipower.service.PushService;
import com.garvefen.mobipower.tencent.TencentUtils;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.NetUtil;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.TelephonyInfo;
import com.garvefen.mobipower.util.Utils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity implements Handler.Callback,
		View.OnClickListener, PlatformActionListener {
	/** 用户授权信息的Handler */
	private static final int MSG_USERID_FOUND = 1;
	/** 用户登录 */
	private static final int MSG_LOGIN = 2;
	/** 第三方授权平台授权时取消 */
	private static final int MSG_AUTH_CANCEL = 3;
	/** 第三方授平台授权失败 */
	private static final int MSG_AUTH_ERROR = 4;
	/** 第三方授权成功 */
	private static final int MSG_AUTH_COMPLETE = 5;
	/** 微信授权失败 */
	private static final int MSG_WECHAT_AUTH_ERROR = 6;
	/** 图片名称 */
	final private static String PICTURE_NAME = "userIcon.jpg";
	/** 正在请求网络Flag **/
	private boolean isRequesting = false;
	private EditText mUsernameEt, mPasswordEt;
	private TextView mForgetPasswordTv;
	/** 登录按键 **/
	private Button loginBtn;
	private ImageView mBackIconIv, mThirdBindWeixinIv, mThirdBindSinaWeiboIv,thirdBindQQIv;
	private Platform mPlatform;
	private UserLoginTask mUserLoginTask;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	private TelephonyInfo info;
	private LoadingDialog mLoadingDialog = null;
	/**
	 * The QQ credential fields are static because the static initOpenidAndToken writes them;
	 * UserThirdPartyLoginTask saves them to preferences and UploadInfo2QQCenterTask sends them
	 * with each upload.
	 */
	private static String qq_token;
	private static String expires;
	private static String openId;
	private static String pf;
	/**
	 * Created in onCreate and used by the static initOpenidAndToken, so onCreate must run before
	 * any QQ login result arrives.
	 */
	public static Tencent mTencent;
	private UserInfo mInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login_layout);
		MobiApplication.setMIUI6(this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		info = new TelephonyInfo(this);
		// ShareSDK must be initialised before authorize creates the Wechat or SinaWeibo platform
		// objects.
		ShareSDK.initSDK(UserLoginActivity.this);
		mTencent = Tencent.createInstance(Constants.QQ_APP_O_AUTH_CONSUMER_KEY, this);
		mUsernameEt = (EditText) findViewById(R.id.username_et);
		mPasswordEt = (EditText) findViewById(R.id.password_et);
		loginBtn = (Button) findViewById(R.id.login_btn);
		mBackIconIv = (ImageView) findViewById(R.id.back_icon_iv);
		mThirdBindWeixinIv = (ImageView) findViewById(R.id.third_bind_weixin_iv);
		mThirdBindSinaWeiboIv = (ImageView) findViewById(R.id.third_bind_sina_weibo_iv);
		thirdBindQQIv = (ImageView) findViewById(R.id.third_bind_qq_iv);
		mForgetPasswordTv = (TextView) findViewById(R.id.forget_password_tv);
		loginBtn.setOnClickListener(this);
		mBackIconIv.setOnClickListener(this);
		mThirdBindWeixinIv.setOnClickListener(this);
		mThirdBindSinaWeiboIv.setOnClickListener(this);
		thirdBindQQIv.setOnClickListener(this);
		mForgetPasswordTv.setOnClickListener(this);
		// Registered for the whole life of the activity and unregistered in onDestroy; it receives
		// the pedometer reply that requestCount asks for after a third-party login.
		IntentFilter filter = new IntentFilter();
		filter.addAction(SERVICE_BROADCAST_UPDATE_ACTION);
		mReceiver = new ServiceBroadcastReceiver();
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.forget_password_tv:
			intent = new Intent(this, ForgetPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.back_icon_iv:
			finish();
			break;
		case R.id.login_btn:
			boolean isUserNameOk = false;
			// The account must pass the email or mobile check on the trimmed text; nativeLogin
			// repeats both checks on the untrimmed text to choose between the "email" and "mobile"
			// JSON keys.
			if (Utils.isEmail(mUsernameEt.getText().toString().trim())
					|| Utils.checkMobilePhone(mUsernameEt.getText().toString()
							.trim())) {
				isUserNameOk = true;
			}
			if (!isUserNameOk) {
				Utils.showToast(this, "登录账号格式不合理,请输入邮箱号或手机号");
			} else {
				nativeLogin();
			}
			break;
		// Each third-party button checks the network first, then records userSource (1 WeChat, 2
		// Sina Weibo, 3 QQ), which is later sent as user_source in the third-party login request.
		case R.id.third_bind_weixin_iv:
			if (!NetUtil.checkNetStatus(this)) {
				Utils.showToast(this, "当前无网络连接,请连接网络");
				return;
			}
			userSource = 1;
			authorize(new Wechat(UserLoginActivity.this));
			break;
		case R.id.third_bind_sina_weibo_iv:
			if (!NetUtil.checkNetStatus(this)) {
				Utils.showToast(this, "当前无网络连接,请连接网络");
				return;
			}
			userSource = 2;
			authorize(new SinaWeibo(this));
			break;
		case R.id.third_bind_qq_iv:
			if (!NetUtil.checkNetStatus(this)) {
				Utils.showToast(this, "当前无网络连接,请连接网络");
				return;
			}
			userSource = 3;
			// An existing QQ session is logged out first, so login is started in both branches and
			// its result always reaches loginListener.
			if (!mTencent.isSessionValid())
				mTencent.login(UserLoginActivity.this,
						"all", loginListener);
			else {
				mTencent.logout(UserLoginActivity.this);
				mTencent.login(UserLoginActivity.this, "all", loginListener);
			}			
			break;
		default:
			break;
		}
	}
	
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			// Null responses and empty JSON objects are both treated as a failed login and shown
			// in a dialog; only a non-empty object reaches doComplete, which subclasses override.
			if (null == response) {
				TencentUtils.showResultDialog(UserLoginActivity.this, "返回为空", "登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				TencentUtils.showResultDialog(UserLoginActivity.this, "返回为空", "登录失败");
				return;
			}
			doComplete(jsonResponse);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			TencentUtils.toastMessage(UserLoginActivity.this, "onError: "
					+ e.errorDetail);
			TencentUtils.dismissDialog();
		}

		@Override
		public void onCancel() {
			TencentUtils.toastMessage(UserLoginActivity.this, "onCancel:取消操作 ");
			TencentUtils.dismissDialog();
		}
	}
	
	/**
	 * On QQ login success, stores the token and openid first and then asks for the QQ profile,
	 * whose result drives mHandler.
	 */
	IUiListener loginListener = new BaseUiListener() {
		
		
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);
			updateUserInfo();
		}
	};
	
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			qq_token = jsonObject.getString("access_token");
			expires = jsonObject.getString("expires_in");
			openId = jsonObject.getString("openid");
			// All four keys are read before the check, so a missing "pf" throws, the exception is
			// swallowed, and the token is never applied to mTencent even when the other three are
			// present.
			pf = jsonObject.getString("pf");
			// The token is applied only when access token, expiry and openid are all non-empty; pf
			// is saved but not checked.
			if (!(TextUtils.isEmpty(qq_token) || TextUtils.isEmpty(expires) || TextUtils
					.isEmpty(openId))) {
				mTencent.setAccessToken(qq_token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Runs only while the QQ session is valid; the profile callback posts the response to mHandler
	 * with what 0, so the login request starts on the thread that created mHandler. Errors and
	 * cancels send nothing, and no further step follows.
	 */
	private void updateUserInfo() {
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {

				}

				@Override
				public void onComplete(final Object response) {
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					mHandler.sendMessage(msg);
				}

				@Override
				public void onCancel() {

				}
			};
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}
	
	/**
	 * Shared between the QQ path (mHandler) and the ShareSDK path (initData); both read it when
	 * building the third-party request body.
	 */
	private String nickName = "";
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONObject response = (JSONObject) msg.obj;
				if (response != null) {
					try {
						nickName = response.getString("nickname");
						// For QQ, the openid is sent under the access_token key; userSource is
						// still 3 from the QQ button. A response without "nickname" throws here,
						// is printed, and no request starts.
						userId = openId;
						JSONObject obj = new JSONObject();
						obj.put("nickname", nickName);
						obj.put("user_source", userSource);
						obj.put("access_token", userId);
						startProgressDialog();
						UserThirdPartyLoginTask mUserThirdPartyLoginTask = new UserThirdPartyLoginTask();
						mUserThirdPartyLoginTask.execute(obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * The last step of every login that reaches the portrait download: message 1 carries an
	 * optional file path, and both the normal and the exception branch dismiss the dialog, show
	 * the success toast and finish.
	 */
	private Handler mHeadPortraitHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					// No path when the portrait could not be fetched: the login ends all the same.
					if (msg.obj != null) {
						File mFile = new File((String) msg.obj);
						mSharePreferencesEditHelper.setUserHeadPortrait(Uri
								.fromFile(mFile));
					}
					stopProgressDialog();
					Utils.showToast(UserLoginActivity.this, "恭喜您,登录成功");
					UserLoginActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
					stopProgressDialog();
					Utils.showToast(UserLoginActivity.this, "恭喜您,登录成功");
					UserLoginActivity.this.finish();
				}
			}
		}
	};

	/**
	 * Builds the account login body with the account key, the Base64 password and the device
	 * identifiers. Any exception, for example from a null identifier, is only printed, so no
	 * request and no toast follow.
	 */
	public void nativeLogin() {
		try {
			boolean isEmail = Utils.isEmail(mUsernameEt.getText().toString());
			boolean isTelephoneNumber = Utils.checkMobilePhone(mUsernameEt
					.getText().toString());
			String device_id = info.getIMEI();
			String android_id = info.getDeviceId(this);
			String simNumber = info.getSIM();
			// The UUID is built only when a SIM serial is available; otherwise the "uuid" key is
			// left out of the request.
			UUID deviceUuid = null;
			if (simNumber != null) {
				// The high 64 bits are android_id's hash, and the low 64 bits are device_id's hash
				// shifted up 32, OR'd with the SIM hash. Because the int is sign-extended, a
				// negative SIM hash fills the upper 32 bits; for example, a SIM hash of -1 gives
				// low bits 0xFFFFFFFFFFFFFFFF.
				deviceUuid = new UUID(android_id.hashCode(),
						((long) device_id.hashCode() << 32) | simNumber.hashCode());
			}
			WifiManager wifi = (WifiManager) UserLoginActivity.this
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifi.getConnectionInfo();
			String macAddress = wifiInfo.getMacAddress();
			JSONObject obj = new JSONObject();
			if (isEmail)
				obj.put("email", mUsernameEt.getText().toString());
			else if (isTelephoneNumber)
				obj.put("mobile", mUsernameEt.getText().toString());
			String passwordStr = mPasswordEt.getText().toString();
			// Base64.DEFAULT ends the encoded text with a newline, which is sent as part of the
			// password value.
			String passwordEncode = new String(Base64.encode(
					passwordStr.getBytes("UTF-8"), Base64.DEFAULT));
			obj.put("password", passwordEncode);
			obj.put("duid", device_id);
			obj.put("mac_wifi", macAddress);
			obj.put("androidId", android_id);
			if (deviceUuid != null)
				obj.put("uuid", deviceUuid.toString());
			// The network check comes after the body is built, so an offline tap still reads the
			// device identifiers before showing the toast.
			if (!NetUtil.checkNetStatus(this)) {
				Utils.showToast(this, "当前无网络连接,请连接网络");
			} else {
				if (!isRequesting) {
					startProgressDialog();
					mUserLoginTask = new UserLoginTask();
					mUserLoginTask.execute(obj);
					isRequesting = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both requests read the user token from preferences, so the caller must have stored it first;
	 * the profile task and the portrait chain then run independently.
	 */
	public void restoreUserInfo() {
		try {
			String userToken = mSharePreferencesEditHelper.getUserToken();
			RestoreUserDataTask mRestoreUserDataTask = new RestoreUserDataTask();
			mRestoreUserDataTask.execute(userToken);
			downloadHeadPortrait();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the account login body, then stores the session or shows the server's reason code.
	 */
	private class UserLoginTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject resultObj = null;
			try {
				String url = Constants.USER_LOGIN;
				// A null body skips the request and returns null, which onPostExecute reports as a
				// network failure.
				if (params[0] != null) {
					com.garvefen.mobipower.internet.HttpClient mHttpClient = new com.garvefen.mobipower.internet.HttpClient();
					resultObj = mHttpClient.uploadJsonObject(url, params[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					String status = result.getString("status");
					// If user_token is empty on success, nothing further runs and the progress
					// dialog stays up.
					if (status.equals("success")) {
						String user_token = result.getString("user_token");
						if (!Utils.isEmpty(user_token)) {
							mSharePreferencesEditHelper
									.setUserToken(user_token);
							mSharePreferencesEditHelper
									.setDatabaseFolderName(user_token);
							// Stores an MD5 of the password field as it is now, not the Base64
							// text that was sent.
							mSharePreferencesEditHelper.setUserPass(Utils
									.md5Sign(mPasswordEt.getText().toString()));
							// Runs after the database folder name has been set from the new token
							// and before the restore requests start.
							DatabaseResetHepler.resetDatabaseManager(UserLoginActivity.this);
							restoreUserInfo();
						}
					} else if (status.equals("failed")) {
						// Reason codes outside the listed constants show no toast, but the dialog
						// is still dismissed.
						int reason_code = result.getInt("reason_code");
						switch (reason_code) {
						case Constants.LOGIN_MISSING_MOBILE_EMAIL:
							Utils.showToast(UserLoginActivity.this, "用户邮箱/手机缺失");
							break;
						case Constants.LOGIN_BOTH_MOBILE_EMAIL:
							Utils.showToast(UserLoginActivity.this, "用户填写手机和邮箱(只能二选一)");
							break;
						case Constants.LOGIN_MISSING_TOKEN:
							Utils.showToast(UserLoginActivity.this, "用户token缺失");
							break;
						case Constants.LOGIN_MISSING_PASSWD:
							Utils.showToast(UserLoginActivity.this, "用户密码缺失");
							break;
						case Constants.LOGIN_INVALID_MOBILE_NUM:
							Utils.showToast(UserLoginActivity.this, "用户手机号不合法");
							break;
						case Constants.LOGGED_IN_ANOTHER_DEV:
							Utils.showToast(UserLoginActivity.this, "用户已登录另一个设备");
							break;
						case Constants.USER_ALREADY_LOGGED_IN:
							Utils.showToast(UserLoginActivity.this, "用户已经登录");
							break;
						case Constants.LOGIN_AUTH_FAILED:
							Utils.showToast(UserLoginActivity.this, "用户认证失败");
							break;
						case Constants.LOGIN_MISSING_ARGS:
							Utils.showToast(UserLoginActivity.this, "用户token生成失败");
							break;
						}
						stopProgressDialog();
					}
				} catch (Exception e) {
					e.printStackTrace();
					stopProgressDialog();
				}
			} else {
				Utils.showToast(UserLoginActivity.this, "数据请求处理失败,请检查网络并重试");
				stopProgressDialog();
			}
			// Reset after every outcome, so a failed login lets the next tap start a new request.
			isRequesting = false;
		}
	}

	/**
	 * Fetches the full profile with the user token and copies each field into preferences; on
	 * success it also returns db_exists to the caller.
	 */
	private class RestoreUserDataTask extends
			AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject resultObj = null;
			try {
				String url = Constants.VIEW_PROFILE_ALL;
				// The token is sent as a GET parameter; a null token is passed through as it is.
				PostParameter[] params_data = {new PostParameter(
						"user_token", params[0]) };
				com.garvefen.mobipower.internet.HttpClient mHttpClient = new com.garvefen.mobipower.internet.HttpClient();
				resultObj = mHttpClient.get(url, params_data).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					String status = result.getString("status");
					if (status.equals("success")) {
						Utils.showToast(UserLoginActivity.this, "资料获取成功");
						JSONObject userProfileJSONObj = result
								.getJSONObject("user_profile");
						if (userProfileJSONObj != null) {
							try {
								// Each field has its own try, so a missing key (JSONObject.get
								// throws) or a type that does not match the cast skips only that
								// field. Sex must be a JSON boolean: true maps to SEX_MAN, false
								// to SEX_WOMAN.
								Object sex_obj = userProfileJSONObj.get("sex");
								if (sex_obj != null) {
									int sexValue = Constants.SEX_MAN;
									boolean sex = (Boolean) sex_obj;
									if (sex) {
										sexValue = Constants.SEX_MAN;
									} else {
										sexValue = Constants.SEX_WOMAN;
									}
									mSharePreferencesEditHelper
											.setUserSex(sexValue);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								Object weight_obj = userProfileJSONObj
										.get("weight");
								if (weight_obj != null) {
									// Weight must arrive as a JSON number with a fraction;
									// org.json parses a whole number such as 60 as Integer, which
									// fails the Double cast and skips weight. The value is
									// truncated, so 65.8 is stored as 65.
									double weight = (Double) weight_obj;
									mSharePreferencesEditHelper
											.setUserWeight((int) weight);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								Object height_obj = userProfileJSONObj
										.get("height");
								if (height_obj != null) {
									double height = (Double) height_obj;
									mSharePreferencesEditHelper
											.setUserHeight((float) height);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								Object nickName_obj = userProfileJSONObj
										.get("nickname");
								if (nickName_obj != null) {
									String nickName = (String) nickName_obj;
									mSharePreferencesEditHelper
											.setUserNickname(nickName);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								Object country_obj = userProfileJSONObj
										.get("country");
								if (country_obj != null) {
									String country = (String) country_obj;

								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								Object province_obj = userProfileJSONObj
										.get("province");
								if (province_obj != null) {
									String province = (String) province_obj;
									mSharePreferencesEditHelper
											.setUserProvince(province);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// A non-empty urban_area wins over city; for example, urban_area ""
							// and city "X" stores "X", while both missing stores an empty string.
							try {
								Object urbanArea_obj = userProfileJSONObj
										.get("urban_area");
								Object city_obj = userProfileJSONObj
										.get("city");
								String urbanArea = "";
								String city = "";
								if (urbanArea_obj != null) {
									urbanArea = (String) urbanArea_obj;
								}
								if (city_obj != null) {
									city = (String) city_obj;
								}
								if (Utils.isEmpty(urbanArea))
									mSharePreferencesEditHelper
											.setUserCity(city);
								else
									mSharePreferencesEditHelper
											.setUserCity(urbanArea);
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								Object email_obj = userProfileJSONObj
										.get("email");
								if (email_obj != null) {
									String email = (String) email_obj;
									mSharePreferencesEditHelper
											.setUserBindingEmail(email);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								Object personWord_obj = userProfileJSONObj
										.get("person_word");
								if (personWord_obj != null) {
									String personWord = (String) personWord_obj;
									mSharePreferencesEditHelper
											.setUserSignture(personWord);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								Object mobile_obj = userProfileJSONObj
										.get("mobile");
								if (mobile_obj != null) {
									String mobile = (String) mobile_obj;
									mSharePreferencesEditHelper
											.setUserBindingTelephoneNumber(mobile);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								Object age_obj = userProfileJSONObj.get("age");
								if (age_obj != null) {
									int age = (Integer) age_obj;
									mSharePreferencesEditHelper.setUserAge(age);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								Object sportTarget_obj = userProfileJSONObj
										.get("sport_target");
								if (sportTarget_obj != null) {
									String sport_target_str = (String) sportTarget_obj;
									// sport_target must be a digit string such as "8000", which is
									// stored as 8000; a non-numeric string throws, and the old
									// goal stays.
									int sport_target = Integer
											.parseInt(sport_target_str);
									mSharePreferencesEditHelper
											.setGoalStep(sport_target);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// After the profile is copied, a stored mobile number that fails the
							// check opens TelephoneBindActivity on top of this activity.
							String telephoneNumber = mSharePreferencesEditHelper
									.getUserBindingTelephoneNumber();
							if (!Utils.checkMobilePhone(telephoneNumber)) {
								Intent intent = new Intent(UserLoginActivity.this,TelephoneBindActivity.class);
								startActivity(intent);
							}
						}
						// db_exists goes back as the RESULT_OK result; if the key is missing,
						// getBoolean throws, and no result is set.
						boolean db_exists = result.getBoolean("db_exists");
						Intent existsData = new Intent();
						existsData.putExtra("db_exists", db_exists);
						UserLoginActivity.this.setResult(RESULT_OK,
								existsData);
					} else if (status.equals("failed")) {
						int reason_code = result.getInt("reason_code");
						switch (reason_code) {
						case Constants.VIEWPROFILEALL_MISSING_USER_TOKEN:
							Utils.showToast(UserLoginActivity.this, "用户token缺失");
							break;
						case Constants.VIEWPROFILEALL_USER_NOTEXIST:
							Utils.showToast(UserLoginActivity.this, "用户不存在");
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// With no response, the login itself has already been stored, so the activity
				// still finishes with the success toast.
				UserLoginActivity.this.finish();
				stopProgressDialog();
				Utils.showToast(UserLoginActivity.this, "恭喜您,登录成功");
			}
		}
	};

	/**
	 * 用户第三方登录
	 *
	 */
	private class UserThirdPartyLoginTask extends
			AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject resultObj = null;
			try {
				String url = Constants.USER_LOGIN_THIRD;
				// A null body skips the request and returns null, which onPostExecute reports as a
				// network failure.
				if (params[0] != null) {
					com.garvefen.mobipower.internet.HttpClient mHttpClient = new com.garvefen.mobipower.internet.HttpClient();
					resultObj = mHttpClient.uploadJsonObject(url, params[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					String status = result.getString("status");
					if (status.equals("success")) {
						String user_token = result.getString("user_token");
						// On success the token, the third-party flag, the database folder and the
						// static QQ fields are saved. For WeChat or Weibo those QQ fields hold
						// whatever a QQ login last set, or null.
						if (!Utils.isEmpty(user_token)) {
							mSharePreferencesEditHelper
									.setUserToken(user_token);
							mSharePreferencesEditHelper.setIsThridPartyLogin(true);
							mSharePreferencesEditHelper
									.setDatabaseFolderName(user_token);
							mSharePreferencesEditHelper.setQQHealthOpenId(openId);
							mSharePreferencesEditHelper.setQQHealthToken(qq_token);
							mSharePreferencesEditHelper.setQQHealthPf(pf);
							DatabaseResetHepler.resetDatabaseManager(UserLoginActivity.this);
							// Asks the pedometer service for counts; its reply reaches
							// ServiceBroadcastReceiver, which uploads to the QQ health endpoint.
							requestCount();
							startService(new Intent(UserLoginActivity.this, PushService.class));
							restoreUserInfo();
						}
					} else if (status.equals("failed")) {
						// On failure the dialog is dismissed before the reason toast; an exception
						// while parsing a response leaves the dialog showing.
						stopProgressDialog();
						int reason_code = result.getInt("reason_code");
						switch (reason_code) {
						case Constants.LOGIN_THIRD_MISSING_ARGS:
							Utils.showToast(UserLoginActivity.this, "参数缺失");
							break;
						case Constants.LOGIN_THIRD_READLY_LOGIN:
							Utils.showToast(UserLoginActivity.this, "第三方已经登录");
							break;
						case Constants.LOGIN_THIRD_GEN_TOKEN_FAILED:
							Utils.showToast(UserLoginActivity.this, "获取TOKEN失败");
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				stopProgressDialog();
				Utils.showToast(UserLoginActivity.this, "数据请求处理失败,请检查网络并重试");
			}
		}

	}

	/**
	 * Copies the ShareSDK stored id, name and token into the fields that MSG_LOGIN reads; an
	 * exception leaves the earlier values in place.
	 */
	public void initData(Platform platform) {
		try {
			userId = platform.getDb().getUserId();
			nickName = platform.getDb().getUserName();
			token = platform.getDb().getToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * UIHandler callback for the ShareSDK path. MSG_LOGIN builds the request from the userId,
	 * nickName and userSource fields, not from msg.obj; the other codes only show toasts.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_LOGIN: {
			try {
				JSONObject obj = new JSONObject();
				obj.put("nickname", nickName);
				obj.put("user_source", userSource);
				obj.put("access_token", userId);
				startProgressDialog();
				UserThirdPartyLoginTask mUserThirdPartyLoginTask = new UserThirdPartyLoginTask();
				mUserThirdPartyLoginTask.execute(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			break;
		case MSG_AUTH_CANCEL: {
			// 取消授权
			Utils.showToast(UserLoginActivity.this, "授权操作已取消");
		}
			break;
		case MSG_AUTH_ERROR: {
			// 授权失败
			Utils.showToast(UserLoginActivity.this, "很抱歉,授权操作遇到错误");
		}
			break;
		case MSG_AUTH_COMPLETE: {
			// 授权成功
			Utils.showToast(UserLoginActivity.this, "授权成功,正在跳转登录操作");
		}
			break;
		case MSG_WECHAT_AUTH_ERROR: {
			Utils.showToast(UserLoginActivity.this,
					"抱歉,您没有安装微信客户端,微信登录需要客户端支持");
		}
			break;
		}
		return false;
	}

	/**
	 * 用户授权
	 * 
	 * @param plat
	 */
	private void authorize(Platform plat) {
		// With no valid credentials, or valid ones without a stored user id, showUser(null) asks
		// the platform for the user, with SSO off, and reports through onComplete, onError or
		// onCancel. A stored id skips the platform call and logs in at once.
		if (plat == null) {
			return;
		}
		if (!plat.isValid()) {
			// 判断是否存在授权凭条的Cookie，不用每次都让用户输入用户名密码
			plat.setPlatformActionListener(this);
			plat.SSOSetting(false);
			plat.showUser(null);
		} else {
			userId = plat.getDb().getUserId();
			if (!TextUtils.isEmpty(userId)) {
				UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
				initData(plat);
				thirdPartyLogin(plat.getName(), userId, null);
				return;
			}
			plat.setPlatformActionListener(this);
			plat.SSOSetting(false);
			plat.showUser(null);
		}
	}

	/**
	 * Only the user-info action counts; the toast message is posted first, then initData fills the
	 * fields before MSG_LOGIN is queued behind it.
	 */
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			initData(platform);
			thirdPartyLogin(platform.getName(), platform.getDb().getUserId(),
					res);
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		try {
			if (action == Platform.ACTION_USER_INFOR) {
				// The platform name "Wechat" selects the message asking the user to install
				// WeChat; every other platform gets the generic error toast.
				if (platform != null && platform.getName().equals("Wechat")) {
					UIHandler.sendEmptyMessage(MSG_WECHAT_AUTH_ERROR, this);
				} else {
					UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
				}
			}
			t.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels of actions other than user info are ignored.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	/**
	 * Set by the button handlers before authorization starts and read when the third-party request
	 * is built; it stays 0 if neither path has set it.
	 */
	private int userSource;
	/**
	 * Posts MSG_LOGIN through UIHandler, so handleMessage builds the request from the fields
	 * filled by initData rather than from these arguments.
	 */
	private void thirdPartyLogin(String plat, String userId,
			HashMap<String, Object> userInfo) {
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	private String token = "";

	/**
	 * Downloads the image on a new thread, saves it as a JPEG at quality 100 to userIconPath, then
	 * records that path on userInfo.
	 */
	public void loadIcon(String imageUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL picUrl = new URL(imageUrl);
					// 获得连接
					Bitmap bitmap = BitmapFactory.decodeStream(picUrl
							.openStream());
					// 设置保存路径
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(userIconPath);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						try {
							out.flush();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					userInfo.setUserIcon(userIconPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The two action strings pair with the pedometer service: requestCount sends the request
	 * action, and the receiver listens for the update action with the step and calorie extras.
	 */
	private ServiceBroadcastReceiver mReceiver;
	private final String SERVICE_BROADCAST_UPDATE_ACTION = "com.garvefen.mobipower.pedometer.update";
	private final String SERVICE_REQUEST_COUNT = "com.garvefen.mobipower.pedometer.getCountRequest";
	private final String KEY_STEP = "com.garvefen.mobipower.key.step";
	private final String KEY_CALORIES = "com.garvefen.mobipower.key.calories";
	public String mHeadPortraitDownloadUrl = "";
	private String userIconPath;
	private String userId = "";
	private Button mTencentBtn;
	private Button mSinaWeiboBtn;
	private Button mWechatBtn;

	/**
	 * The answer arrives asynchronously as SERVICE_BROADCAST_UPDATE_ACTION, handled by
	 * ServiceBroadcastReceiver.
	 */
	public void requestCount() {
		Intent intent = new Intent();
		intent.setAction(SERVICE_REQUEST_COUNT);
		sendBroadcast(intent);
	}

	/**
	 * Each update overwrites steps and calories and starts a new upload, so every reply from the
	 * service triggers one QQ health request.
	 */
	public class ServiceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SERVICE_BROADCAST_UPDATE_ACTION)) {
				try {
					steps = intent.getIntExtra(KEY_STEP, 0);
					float cal = intent.getFloatExtra(KEY_CALORIES, 0f);
					// Calories are truncated, so 123.9 becomes 123.
					calories = (int) cal;
					sendInfo2QQCenter();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	private int steps;
	private int calories;
	private ThirdLoginUserBean userInfo ;
	/** 数据采集时间，精确到秒 **/
	private int dataCreateTime;
	/** 锻炼时间 **/
	private int durationTime;
	/** 行走距离 **/
	private int distance;
	/** 目标达成百分比 **/
	private int achieve;
	/** 目标步数 **/
	private int targetSteps;
	
	// 同步运动数据到QQ健康中心
	public void sendInfo2QQCenter() {
		// Computes the upload fields into activity fields, which UploadInfo2QQCenterTask reads
		// when it runs; any exception is printed, and no upload starts.
		try {
			StayPointDatabaseManager mStayPointDatabaseManager = StayPointDatabaseManager.getInstance(this);
			PresentDatabaseManager.getInstance(this);
			LocationDatabaseManager.getInstance(this);
			// Seconds since the epoch, e.g. 1500000000123 ms becomes 1500000000.
			dataCreateTime = (int)(System.currentTimeMillis()/1000);
			durationTime = 0;
			ArrayList<LocationPedoBean> listBean = mStayPointDatabaseManager.getListByDay(System.currentTimeMillis());
			if(listBean !=null && listBean.size()>0){
				long time = 0;
				// Sums the time gaps between consecutive stay points whose state is 1, using
				// get(i) minus get(i+1); the last entry never contributes. For example, times
				// 10000 ms and 4000 ms with the first in state 1 give 6000 ms, stored as 6.
				for(int i = 0;i < listBean.size()-1;i++){
					if(listBean.get(i).getState() == 1){
						time +=listBean.get(i).getTime()-listBean.get(i+1).getTime();
					}
				}
				durationTime = (int)(time*1F/1000);
			}
			
			float height = mSharePreferencesEditHelper.getUserHeight();
			// Scales calories by 800/70 and by height relative to 1.75; for example, 70 calories
			// at height 1.75 gives 800.
			distance = (int)(calories*800*1F/70*(height*1F/1.75F));
			targetSteps =  mSharePreferencesEditHelper.getGoalStep();
			// Percentage of the goal, e.g. 5000 of 10000 steps gives 50. With a goal of 0, the
			// float division gives Infinity, which casts to Integer.MAX_VALUE and is clamped to
			// 100, or NaN when steps is 0, which casts to 0.
			achieve = (int)(steps*1F/targetSteps*100);
			if(achieve>=100){
				achieve=100;
			}
			UploadInfo2QQCenterTask mUploadInfo2QQCenterTask = new UploadInfo2QQCenterTask();
			mUploadInfo2QQCenterTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Posts the QQ credentials and the computed exercise fields to the Tencent upload endpoint;
	 * the reply's ret and msg are only read.
	 */
	private class UploadInfo2QQCenterTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject resultObj = null;
			try {
				// The values are read when the background work starts, so a later receiver update
				// does not change an upload already built.
				PostParameter[] p = new PostParameter[]{
						new PostParameter("access_token", qq_token),
						new PostParameter("oauth_consumer_key", Constants.QQ_APP_O_AUTH_CONSUMER_KEY),
						new PostParameter("openid", openId),
						new PostParameter("pf", pf),
						new PostParameter("time", dataCreateTime),
						new PostParameter("distance", distance),
						new PostParameter("steps", steps),
						new PostParameter("duration", durationTime),
						new PostParameter("calories", calories),
						new PostParameter("achieve", achieve),
						new PostParameter("target", targetSteps),
				};
				String url = Constants.UPLOAD_RUNNING_INFO_TO_TENCENT;
				com.garvefen.mobipower.internet.HttpClient mHttpClient = new com.garvefen.mobipower.internet.HttpClient();
				resultObj = mHttpClient.post(url, p).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					result.getInt("ret");
					result.getString("msg");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still showing before the window goes away, and unregisters the
		// receiver registered in onCreate.
		stopProgressDialog();
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Runs off the main thread because it opens a network connection and writes a file, then hands
	 * the result to mHeadPortraitHandler.
	 */
	public class DownloadHeadPortraitThread extends Thread {
		@Override
		public void run() {
			try {
				Bitmap bitmap = getHttpBitmap(mHeadPortraitDownloadUrl);
				// The file is named after the user token, e.g. token "abc" gives abc.png.
				String path = saveDownloadBitmap(bitmap, mSharePreferencesEditHelper.getUserToken() + ".png");
				// Both branches send message 1, so the handler finishes the login whether or not a
				// file was saved.
				if (!Utils.isEmpty(path)) {
					mHeadPortraitHandler.sendMessage(mHeadPortraitHandler
							.obtainMessage(1, path));
				} else {
					mHeadPortraitHandler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				stopProgressDialog();
				Utils.showToast(UserLoginActivity.this, "恭喜您,登录成功");
				UserLoginActivity.this.finish();
			}
		}
	}

	/**
	 * Sends the stored token to the portrait endpoint; the rest of the chain runs in
	 * GetHeadPortraitTask.
	 */
	public void downloadHeadPortrait() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("user_token", mSharePreferencesEditHelper.getUserToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		GetHeadPortraitTask mGetHeadPortraitTask = new GetHeadPortraitTask();
		mGetHeadPortraitTask.execute(obj);
	}

	/**
	 * Writes the bitmap as a PNG at quality 100 under external storage, MobiPower/downloadPic,
	 * creating missing folders. A null bitmap returns null, which the caller treats as no file.
	 */
	public static String saveDownloadBitmap(Bitmap bitmap, String picName) {
		String filePath = null;
		if (bitmap != null) {
			// The path is set before writing, so it is returned even when an exception during
			// writing is caught.
			filePath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + "MobiPower" + File.separator
					+ "downloadPic" + File.separator + picName;
			try {
				File file = new File(filePath);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				if (!new File(filePath).exists()) {
					new File(filePath).createNewFile();
				}
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return filePath;
	}

	public static Bitmap getHttpBitmap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL("http://" + url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			// A timeout of zero means the connect call waits without a limit.
			conn.setConnectTimeout(0);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.connect();
			// Set after connect, so it affects later connections in the process rather than this
			// one.
			System.setProperty("http.keepAlive", "false");
			InputStream is = conn.getInputStream();
			// decodeStream returns null when the bytes are not an image, which saveDownloadBitmap
			// turns into a null path.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			bitmap = null;
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Looks up the portrait URL for the stored token, then either starts the download thread or
	 * ends the login directly.
	 */
	private class GetHeadPortraitTask extends
			AsyncTask<JSONObject, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject resultJson;
			try {
				String url = Constants.USER_IMG_RESTORE;
				// Uses the activity's own Apache client method, which returns null for any non-200
				// status or error.
				resultJson = uploadJsonObject(url, params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				resultJson = null;
			}
			return resultJson;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {

				try {
					String status = result.getString("status");
					// The URL is stored in a field before the thread starts, because
					// DownloadHeadPortraitThread reads it from there.
					if (status.equals("success")) {
						mHeadPortraitDownloadUrl = result
								.getString("url");
						DownloadHeadPortraitThread mDownloadHeadPortraitThread = new DownloadHeadPortraitThread();
						mDownloadHeadPortraitThread.start();
					} else if (status.equals("failed")) {
						UserLoginActivity.this.finish();
						stopProgressDialog();
						Utils.showToast(UserLoginActivity.this, "恭喜您,登录成功");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				UserLoginActivity.this.finish();
				stopProgressDialog();
				Utils.showToast(UserLoginActivity.this, "恭喜您,登录成功");
			}
		}
	}

	/**
	 * Posts the JSON as a UTF-8 body; only HTTP 200 responses are parsed, and any other status, a
	 * parse failure or a network error returns null.
	 */
	public JSONObject uploadJsonObject(String url, JSONObject params) {
		JSONObject callback = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.addHeader("Content-Type", "application/json");
			if (params != null)
				post.setEntity(new StringEntity(params.toString(), "utf-8"));
			HttpResponse httpResponse = httpClient.execute(post);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String responseStr = EntityUtils.toString(httpResponse
						.getEntity());
				JSONObject jsonObject = new JSONObject(responseStr);
				callback = jsonObject;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return callback;
	}
	
	/**
	 * 显示登录进度对话框
	 */
	private void startProgressDialog() {
		// Created once and reused; showing only when not already visible lets several login steps
		// call this without stacking dialogs.
		if (mLoadingDialog == null) {
			mLoadingDialog = LoadingDialog.createDialog(this);
			mLoadingDialog.setMessage("正在登录中,请稍等...");
		}
		if (!mLoadingDialog.isShowing())
			mLoadingDialog.show();
	}

	private void stopProgressDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
			// The reference is dropped after dismissal, so the next start builds a fresh dialog; a
			// dialog that exists but is not showing keeps its reference.
			mLoadingDialog = null;
		}
	}

}
