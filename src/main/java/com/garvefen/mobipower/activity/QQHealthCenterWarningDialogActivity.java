/*
 * Shows a dialog-style screen that asks the user to sign in with QQ, or to switch to the QQ
 * account that opened it, and then carries out the account switch. The process button starts the
 * Tencent login at once when no user token is stored. Otherwise it first logs the user out on the
 * server, resets local preferences and the database folder, and removes every ShareSDK account
 * before logging in again. A completed Tencent login stores its access token, openid and pf in
 * static fields, fetches the QQ nickname and posts it to the third-party login endpoint. The
 * returned user token then drives profile restore and avatar download, with results handed back to
 * the UI thread through two Handlers using message codes 0 and 1.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.db.DatabaseResetHepler;
import com.garvefen.mobipower.internet.PostParameter;
import com.garvefen.mobipower.service.PushService;
import com.garvefen.mobipower.tencent.TencentUtils;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class QQHealthCenterWarningDialogActivity extends Activity implements View.OnClickListener {

	/**
	 * Static so that the static initOpenidAndToken can configure the session; onCreate creates a
	 * fresh instance each time with the app's consumer key.
	 */
	public static Tencent mTencent;
	private UserLogoutTask mUserLogoutTask;

	private Button mProcessBtn;
	private Button mCancelBtn;

	private SharePreferencesEditHelper mSharePreferencesEditHelper;

	private UserInfo mInfo;
	/**
	 * Set to the QQ openid in mHandler and sent to the server under the access_token key.
	 */
	private String userId = "";
	private String nickName = "";
	private String token = "";
	/**
	 * Sent as user_source in every third-party login request made here.
	 */
	private int userSource = 3;
	/**
	 * Written by GetHeadPortraitTask before it starts DownloadHeadPortraitThread, which reads it;
	 * the thread must not start earlier.
	 */
	public String mHeadPortraitDownloadUrl = "";
	
	private boolean shouldLogin = true;
	/**
	 * Filled by initOpenidAndToken from the login response. openId is read by mHandler, and all
	 * four except expires are saved by UserThirdPartyLoginTask; they keep the last login's values
	 * until overwritten.
	 */
	private static String qq_token, expires, openId, pf;
	
	private TextView mContentTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_activity_qqhealth_warning_layout);
		ShareSDK.initSDK(this);
		mTencent = Tencent.createInstance(Constants.QQ_APP_O_AUTH_CONSUMER_KEY, this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		
		mContentTv = (TextView) this.findViewById(R.id.content_tv);
		mProcessBtn = (Button) this.findViewById(R.id.process_btn);
		mCancelBtn = (Button) this.findViewById(R.id.cancel_btn);
		
		// Three outcomes follow. With no stored openid the screen asks for a QQ login. With a
		// stored openid different from the extra, including a null extra, it asks to switch
		// accounts. When they match, the layout's own text and button label stay.
		String openIDFrom = this.getIntent().getStringExtra("openIDFrom");// 判断是QQ健康哪个活动中来
		String openId = mSharePreferencesEditHelper.getQQHealthOpenId();
		if (Utils.isEmpty(openId)) {
			mContentTv.setText("您需要使用QQ登录莫比动力,才能在QQ健康中看到数据哦~");
			mProcessBtn.setText("QQ登录");
		}else {
			if (!openId.equals(openIDFrom)) {
				mContentTv.setText("您需要切换至当前的QQ号码登录莫比动力,才能在QQ健康中看到数据哦~");
				mProcessBtn.setText("切换");
			}
		}
		
		mProcessBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		// Cancel goes back to WelcomeActivity. Process logs in directly when no user token exists;
		// otherwise it logs out first, and the new login is started only after the server confirms
		// the logout.
		switch (view.getId()) {
		case R.id.cancel_btn:
			Intent intent = new Intent(this, WelcomeActivity.class);
			this.startActivity(intent);
			finish();
			break;
		case R.id.process_btn:
			String userToken = mSharePreferencesEditHelper.getUserToken();
			if (Utils.isEmpty(userToken)) {
				Utils.showToast(this, "请稍等");
				startQQLogin();
			}else {
				try {
					mUserLogoutTask = new UserLogoutTask();
					JSONObject obj = new JSONObject();
					obj.put("user_token", userToken);
					mUserLogoutTask.execute(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}
	
	public void startQQLogin(){
		// An existing session is logged out before login so the user can pick a different QQ
		// account.
		if (!mTencent.isSessionValid()) {//如果没有登录过qq用户
			mTencent.login(this, "all", loginListener);
	    }else {//如果已经是qq登录用户则先注销当前用户
	    	mTencent.logout(this);
	    	mTencent.login(this, "all", loginListener);
	    }
		// The activity finishes right after the login request is made; the result is delivered
		// later through loginListener.
		finish();
	}
	
	/**
	 * 重置配置文件
	 */
	public void resetSharePreferences() {
		// 重置配置文件
		boolean isNoticeOpen = mSharePreferencesEditHelper.getNoticeOpen();
		// These settings are read before the clear so that the device preferences survive a
		// logout. Everything else, such as the user token and the stored QQ ids, is lost. For
		// example, notifications that were on are turned back on after the reset.
		boolean isVoicePlay = mSharePreferencesEditHelper.isVoicePlay();
		int resourceId = mSharePreferencesEditHelper.getVoiceResourceId();
		boolean isPreServiceOpen = mSharePreferencesEditHelper.getPreServiceOpen();
		boolean isFloatOpen = mSharePreferencesEditHelper.getFloatOpen();

		SharedPreferences.Editor localEditor = mSharePreferencesEditHelper.getMySharePrferencesEditor().clear();
		// commit writes synchronously, so the setters below write onto the already-cleared file.
		localEditor.commit();
		//是否开启通知
		mSharePreferencesEditHelper.setNoticeOpen(isNoticeOpen);
		// 是否播放声音
		mSharePreferencesEditHelper.setVoicePlay(isVoicePlay);
		// 声音资源id
		mSharePreferencesEditHelper.setVoiceResourceId(resourceId);
		// 后台运行服务
		mSharePreferencesEditHelper.setPreServiceOpen(isPreServiceOpen);
		//是否开启浮动工具栏
		mSharePreferencesEditHelper.setFloatOpen(isFloatOpen);
		// 数据库是否拷贝完毕
		mSharePreferencesEditHelper.setCopyDBToDefaultFinished(true);
		// Both database-copy flags are set to true rather than restored from their earlier values.
		mSharePreferencesEditHelper.setCopyDBToFirstUserFinished(true);
	}
	
	/**
	 * 第三方登录退出
	 */
	public void exitThirdPartyLogin(){
		// Each platform's removeAccount runs in its own try block, so one failure does not stop
		// the others from being cleared.
		ShareSDK.removeCookieOnAuthorize(true);
		Platform[] platformList = ShareSDK.getPlatformList();
		for (int i = 0; i < platformList.length; i++) {
			try {
				if (null != platformList[i]) {
					platformList[i].removeAccount();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// After the Tencent logout, startQQLogin still runs unconditionally, so this method always
		// ends in a new login request.
		if (mTencent.isSessionValid()) {
			mTencent.logout(this);
			updateUserInfo();
		}
		startQQLogin();
		
	}
	
	/**
	 * BaseUiListener drops null or empty responses, so doComplete only sees a non-empty JSON
	 * object. It saves the session first, because updateUserInfo needs a valid session to do
	 * anything.
	 */
	IUiListener loginListener = new BaseUiListener() {
    	@Override
		protected void doComplete(JSONObject values) {
    		initOpenidAndToken(values);//保存获取到的返回数据
    		updateUserInfo();//更新用户信息
		}
	};
	
	//保存获取到的返回数据
	public static void initOpenidAndToken(JSONObject jsonObject) {
		// Any missing key throws and is silently swallowed, leaving the fields partly updated. For
		// example, a response without pf still sets qq_token, expires and openId, but skips
		// setAccessToken and setOpenId. The session is set only when token, expiry and openid are
		// all non-empty; pf is not checked.
		try {
			qq_token = jsonObject.getString("access_token");
			expires = jsonObject.getString("expires_in");
			openId = jsonObject.getString("openid");
			pf = jsonObject.getString("pf");
			if (!TextUtils.isEmpty(qq_token) && !TextUtils.isEmpty(expires) 
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(qq_token, expires);
				mTencent.setOpenId(openId);
			}
		} catch(Exception e) {}
	}
	
	/**
	 * 更新用户信息
	 */
	private  void updateUserInfo() {
		// Does nothing without a valid session. Errors and cancellations are ignored, so the login
		// flow simply stops there.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onComplete(final Object response) {
					// The response is handed to mHandler with what 0, so parsing and the next
					// network step start from the handler's thread, not the SDK callback.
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
	 * Created as an activity field without a Looper argument, so it handles messages on the thread
	 * that built the activity.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				// WelcomeActivity is started before the response is parsed, so it opens even if
				// the nickname is missing.
				Intent intentTo = new Intent(QQHealthCenterWarningDialogActivity.this,
						WelcomeActivity.class);
				QQHealthCenterWarningDialogActivity.this.startActivity(intentTo);
				
				JSONObject response = (JSONObject) msg.obj;
				if (response != null) {
					try {
						// A response without nickname throws here, and the third-party login
						// request is never sent.
						nickName = response.getString("nickname");
						userId = openId;
						JSONObject obj = new JSONObject();
						obj.put("nickname", nickName);
						obj.put("user_source", userSource);
						// The access_token key carries the QQ openid (userId), not the QQ access
						// token.
						obj.put("access_token", userId);
						UserThirdPartyLoginTask mUserThirdPartyLoginTask = new UserThirdPartyLoginTask();
						mUserThirdPartyLoginTask.execute(obj);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

		};
	};
	
	/**
	 * 恢复云端信息
	 */
	public void restoreUserInfo() {
		// Both tasks read the user token from preferences, so this must run after the new token is
		// stored. The profile request and the avatar request run at the same time.
		try {
			String userToken = mSharePreferencesEditHelper.getUserToken();
			RestoreUserDataTask mRestoreUserDataTask = new RestoreUserDataTask();
			mRestoreUserDataTask.execute(userToken);
			
			// 下载用户头像
			downloadHeadPortrait();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 下载头像
	 */
	public void downloadHeadPortrait(){
		JSONObject obj = new JSONObject();
		try {
			// If the put fails, the request is still sent, just without a user_token.
			obj.put("user_token", mSharePreferencesEditHelper.getUserToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		GetHeadPortraitTask mGetHeadPortraitTask = new GetHeadPortraitTask();
		mGetHeadPortraitTask.execute(obj);
	}
	
	/**
	 * 异步获取头像地址
	 */
	private class GetHeadPortraitTask extends AsyncTask<JSONObject, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject object = null;
			try {
				String url = Constants.USER_IMG_RESTORE;
				object = uploadJsonObject(url,params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					String status = result.getString("status");
					if (status.equals("success")) {
						mHeadPortraitDownloadUrl = result.getString("url");
						QQHealthCenterWarningDialogActivity.DownloadHeadPortraitThread mDownloadHeadPortraitThread = new QQHealthCenterWarningDialogActivity.DownloadHeadPortraitThread();
						mDownloadHeadPortraitThread.start();
					} else if (status.equals("failed")) {
						finish();
						Utils.showToast(QQHealthCenterWarningDialogActivity.this, "恭喜您,登录成功");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				finish();
				Utils.showToast(QQHealthCenterWarningDialogActivity.this, "恭喜您,登录成功");
			}
		}
	}
	
	/**
	 * 保存图片到本地,并返回地址
	 */
	public static String saveDownloadBitmap(Bitmap bitmap,String picName){
		// Returns null only for a null bitmap. Otherwise the path is returned even if writing
		// failed, because it is assigned before the try. For example, picName "abc.png" gives the
		// path external storage, then MobiPower/downloadPic/abc.png.
		String path = null;
		if (bitmap != null) {
			
			
			// The picName is used as given, so a repeated name overwrites the previous file.
			path = Environment.getExternalStorageDirectory().getPath() + File.separator+"MobiPower"+File.separator+"downloadPic"+File.separator+picName;
			
			try{
				File file = new File(path);
				if (!file.getParentFile().exists()) { //如果父文件夹不存在
					file.getParentFile().mkdirs(); //创建父文件夹
				}
				if(!new File(path).exists()){
					new File(path).createNewFile();
				}
				FileOutputStream out = new FileOutputStream(file);
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}
	
	
	/**
	 * Message 1 carries the saved file path. The avatar is stored as a file Uri, and the activity
	 * finishes whether or not storing succeeds.
	 */
	private Handler mHeadPortraitHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				try {
					String downloadPicPath = (String) msg.obj;
					File mFile = new File(downloadPicPath);
					mSharePreferencesEditHelper.setUserHeadPortrait(Uri.fromFile(mFile));
					Utils.showToast(QQHealthCenterWarningDialogActivity.this, "恭喜您,登录成功");
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					Utils.showToast(QQHealthCenterWarningDialogActivity.this, "恭喜您,登录成功");
					finish();
				}
			}

		};
	};

	/**
	 * 下载头像
	 */
	public class DownloadHeadPortraitThread extends Thread{
		/**
		 * Runs off the main thread and passes the result to mHeadPortraitHandler. The file name is
		 * the user token plus ".png".
		 */
		public void run(){
			try {
				Bitmap bitmap = getHttpBitmap(mHeadPortraitDownloadUrl);
				String fileName = "";
				fileName+=mSharePreferencesEditHelper.getUserToken();
				fileName+=".png";
				String downloadPicPath = saveDownloadBitmap(bitmap, fileName);
				// A null bitmap yields a null path, so no message is sent and the handler's finish
				// is never reached on this path.
				if (!Utils.isEmpty(downloadPicPath)) {
					mHeadPortraitHandler.sendMessage(mHeadPortraitHandler.obtainMessage(1, downloadPicPath));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.showToast(QQHealthCenterWarningDialogActivity.this, "恭喜您,登录成功");
				finish();
			}
		}
	}
	
	/** 
	 * 获取网落图片资源 
	 */  
	public static Bitmap getHttpBitmap(String url){
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {  
		   myFileUrl = new URL("http://"+url);  
		} catch (MalformedURLException e) {  
		   e.printStackTrace();   
		}  		
		try {  
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();  
			// A connect timeout of 0 means waiting with no limit.
			conn.setConnectTimeout(0);  
			conn.setDoInput(true);  
			conn.setUseCaches(false);  
			conn.connect();  
			// This system property is set after connecting, so it affects later connections, not
			// this one.
			System.setProperty("http.keepAlive", "false");  
			InputStream is = conn.getInputStream();  
			// Returns null if the stream cannot be decoded or an IOException occurs.
			bitmap = BitmapFactory.decodeStream(is);  
			is.close();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}   
		return bitmap;  
	} 
	
	/**
	 * Posts the object as a UTF-8 JSON body with a new DefaultHttpClient. It returns null for a
	 * non-200 status, an unparsable body or any exception, so callers treat null as a failed
	 * request.
	 */
	public JSONObject uploadJsonObject(String url, JSONObject obj) {
		JSONObject jsonObject = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("Content-Type", "application/json");
			if (obj != null) {
				StringEntity stringEntity = new StringEntity(obj.toString(),
						"utf-8");
				httpPost.setEntity(stringEntity);
			}
			HttpResponse response = httpClient.execute(httpPost);
			
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = response.getEntity();
				String jsonString = EntityUtils.toString(httpEntity);
				
				jsonObject = new JSONObject(jsonString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * Only non-empty JSON responses reach doComplete, which subclasses override. Null or empty
	 * responses show a failure dialog, while errors and cancels show a toast and dismiss the
	 * dialog.
	 */
	private class BaseUiListener implements IUiListener {
    	@Override
		public void onComplete(Object response) {
    		if (null == response) {
				TencentUtils.showResultDialog(QQHealthCenterWarningDialogActivity.this, "返回为空", "登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				TencentUtils.showResultDialog(QQHealthCenterWarningDialogActivity.this, "返回为空", "登录失败");
				return;
			}
			doComplete(jsonResponse);
    	}
    	
		protected void doComplete(JSONObject values) {
		}
		
		@Override
		public void onError(UiError e) {
			TencentUtils.toastMessage(QQHealthCenterWarningDialogActivity.this, "onError: " + e.errorDetail);
			TencentUtils.dismissDialog();
		}

		@Override
		public void onCancel() {
			TencentUtils.toastMessage(QQHealthCenterWarningDialogActivity.this, "onCancel: " + "取消操作");
			TencentUtils.dismissDialog();
		}
    }
	
	/**
	 * 异步恢复用户资料
	 */
	private class RestoreUserDataTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... userTokens) {
			// Sends the token as a user_token parameter through the app's own HttpClient. It
			// returns null when the request or JSON conversion fails.
			JSONObject object = null;
			try {
				String url = Constants.VIEW_PROFILE_ALL;
				PostParameter[] params = {new PostParameter(
						"user_token", userTokens[0])};
				com.garvefen.mobipower.internet.HttpClient httpClient = new com.garvefen.mobipower.internet.HttpClient();
				object = httpClient.get(url, params).asJSONObject();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Each profile field is copied in its own try block. JSONObject.get throws for a
			// missing key, and a wrong type fails the cast, so only that field is skipped and its
			// old preference value stays.
			if (result != null) {
				try {
					String status = result.getString("status");
					if (status.equals("success")) {
						Utils.showToast(QQHealthCenterWarningDialogActivity.this,
								"资料获取成功");
						// 下载用户资料
						JSONObject userProfileJSONObj = result.getJSONObject("user_profile");
						if (userProfileJSONObj != null) {
							// 性别
							try {
								Object sex_obj = userProfileJSONObj.get("sex");
								if (sex_obj != null) {
									// A JSON true maps to SEX_MAN; any other boolean maps to
									// SEX_WOMAN.
									boolean isMan = (Boolean) sex_obj;
									int sexValue;
									if (isMan) {
										sexValue = Constants.SEX_MAN;
									} else {
										sexValue = Constants.SEX_WOMAN;
									}
									mSharePreferencesEditHelper.setUserSex(sexValue);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// 体重
							try {
								Object weight_obj = userProfileJSONObj.get("weight");
								if (weight_obj != null) {
									double weight = (Double) weight_obj;
									// The cast truncates toward zero, so 70.6 is stored as 70.
									int weight_value = (int) weight;
									mSharePreferencesEditHelper
											.setUserWeight(weight_value);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// 身高
							try {
								Object height_obj = userProfileJSONObj
										.get("height");
								if (height_obj != null) {
									double height = (Double) height_obj;
									float height_value = (float) height;
									mSharePreferencesEditHelper.setUserHeight(height_value);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// 昵称
							try {
								Object nickName_obj = userProfileJSONObj.get("nickname");
								if (nickName_obj != null) {
									String nickName = (String) nickName_obj;
									mSharePreferencesEditHelper.setUserNickname(nickName);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// 国家
							try {
								Object country_obj = userProfileJSONObj.get("country");
								if (country_obj != null) {
									String country = (String) country_obj;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// 省份
							try {
								Object province_obj = userProfileJSONObj.get("province");
								if (province_obj != null) {
									String province = (String) province_obj;
									mSharePreferencesEditHelper.setUserProvince(province);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// 城市
							try {
								Object urbanArea_obj = userProfileJSONObj.get("urban_area");
								Object city_obj = userProfileJSONObj.get("city");
								String urbanArea_str = "";
								String city_str = "";
								// A non-empty urban_area wins over city. For example, urban_area
								// "" with city "X" stores "X".
								if (urbanArea_obj!=null) {
									urbanArea_str = (String)urbanArea_obj;
								}
								
								if (city_obj!=null) {
									city_str = (String)city_obj;
								}
								
								if (Utils.isEmpty(urbanArea_str)) {
									mSharePreferencesEditHelper.setUserCity(city_str);
								} else {
									mSharePreferencesEditHelper.setUserCity(urbanArea_str);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Email
							try {
								Object email_obj = userProfileJSONObj.get("email");
								if (email_obj != null) {
									String email = (String) email_obj;
									mSharePreferencesEditHelper.setUserBindingEmail(email);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// 个性签名
							try {
								Object personWord_obj = userProfileJSONObj
										.get("person_word");
								if (personWord_obj != null) {
									String personWord = (String) personWord_obj;
									mSharePreferencesEditHelper.setUserSignture(personWord);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// 手机号
							try {
								Object mobile_obj = userProfileJSONObj
										.get("mobile");
								if (mobile_obj != null) {
									String mobile = (String) mobile_obj;
									mSharePreferencesEditHelper.setUserBindingTelephoneNumber(mobile);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// 年龄
							try {
								Object age_obj = userProfileJSONObj.get("age");
								if (age_obj != null) {
									int age = (Integer) age_obj;
									mSharePreferencesEditHelper.setUserAge(age);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// 目标步数
							try {
								Object sportTarget_obj = userProfileJSONObj
										.get("sport_target");
								if (sportTarget_obj != null) {
									String sport_target_str = (String) sportTarget_obj;
									// The target must arrive as a string of digits, such as
									// "8000", which becomes 8000. A non-numeric string throws, and
									// the goal step stays unchanged.
									int sport_target = Integer.parseInt(sport_target_str);
									mSharePreferencesEditHelper.setGoalStep(sport_target);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Checks the phone number now stored, including one kept from before,
							// and reminds the user to bind a phone if it is invalid.
							String telephoneNumber = mSharePreferencesEditHelper.getUserBindingTelephoneNumber();
							boolean isTelephone = Utils.checkMobilePhone(telephoneNumber);
							if (!isTelephone) {
								Utils.showToast(QQHealthCenterWarningDialogActivity.this, "请到个人资料处绑定手机");
							}
						}
					
						// A missing db_exists throws into the outer catch, so no result is set for
						// the caller.
						boolean db_exists = result.getBoolean("db_exists");
						
						Intent existsData = new Intent();
						existsData.putExtra("db_exists",db_exists);
						setResult(RESULT_OK, existsData);
					} else if (status.equals("failed")) {
						int reason_code = result.getInt("reason_code");
						switch (reason_code) {
						case Constants.VIEWPROFILEALL_MISSING_USER_TOKEN:// 用户token缺失
						{
							Utils.showToast(QQHealthCenterWarningDialogActivity.this, "用户token缺失");
						}
							break;
						case Constants.VIEWPROFILEALL_USER_NOTEXIST:// 用户不存在
						{
							Utils.showToast(QQHealthCenterWarningDialogActivity.this, "用户不存在");
						}
						default:
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// A null result from the request finishes the activity with the same success toast
				// used on the avatar path.
				finish();
				Utils.showToast(QQHealthCenterWarningDialogActivity.this, "恭喜您,登录成功");
			}
		}
	}
	
	/**
	 * 异步用户登出
	 */
	private class UserLogoutTask extends
			AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			// Posts the user token to USER_LOGOUT. A null parameter skips the request and returns
			// null.
			JSONObject object = null;
			try {
				String url = Constants.USER_LOGOUT;
				if (params[0] != null) {
					com.garvefen.mobipower.internet.HttpClient httpClient = new com.garvefen.mobipower.internet.HttpClient();
					object = httpClient.uploadJsonObject(url, params[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result != null) {
					String status = result.getString("status");
					if (status.equals("success")) {
						// On success the token is cleared and the database folder is switched back
						// to the default before resetDatabaseManager runs, so the manager reopens
						// the default database. Preferences are reset next, and the QQ login is
						// started last through exitThirdPartyLogin.
						mSharePreferencesEditHelper.setUserToken("");
						Utils.showToast(QQHealthCenterWarningDialogActivity.this, "请稍等");

						//数据库重置为默认数据库
						mSharePreferencesEditHelper.setDatabaseFolderName(Constants.DEFAULT_DATABASE_FOLDER_NAME);
						DatabaseResetHepler.resetDatabaseManager(QQHealthCenterWarningDialogActivity.this);
						//重置配置文件
						resetSharePreferences();
						
						// 第三方退出登录清理配置
						try {
							exitThirdPartyLogin();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (status.equals("failed")) {
						int reason_code = result.getInt("reason_code");
						switch (reason_code) {
						// Codes 4001, 4002 and 4003 all show the same generic problem message; any
						// other code shows nothing.
						case 4001:// Token缺失
						{
							Utils.showToast(QQHealthCenterWarningDialogActivity.this, "操作出现问题,请反馈给我们,我们会尽快解决");
						}
							break;
						case 4002:// 不合法的Token
						{
							Utils.showToast(QQHealthCenterWarningDialogActivity.this, "操作出现问题,请反馈给我们,我们会尽快解决");
						}
							break;
						case 4003:// Token过期
						{
							Utils.showToast(QQHealthCenterWarningDialogActivity.this, "操作出现问题,请反馈给我们,我们会尽快解决");
						}
							break;
						default:
							break;
						}
					}
				} else {
					// A null result, meaning a network or parse failure, keeps the activity open
					// with a retry hint.
					Utils.showToast(QQHealthCenterWarningDialogActivity.this, "数据请求处理失败,请检查网络并重试");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 异步第三方登录
	 */
	private class UserThirdPartyLoginTask extends
			AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			// Posts nickname, user_source and openid to USER_LOGIN_THIRD, and returns null when
			// the request fails.
			JSONObject object = null;
			try {
				String url = Constants.USER_LOGIN_THIRD;
				if (params[0] != null) {
					com.garvefen.mobipower.internet.HttpClient httpClient = new com.garvefen.mobipower.internet.HttpClient();
					object = httpClient.uploadJsonObject(url, params[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					String status = result.getString("status");
					if (status.equals("success")) {
						String user_token = result.getString("user_token");
						if (!Utils.isEmpty(user_token)) {//存储用户的token
							// The database folder is named after the new user token and set before
							// resetDatabaseManager runs, so the manager switches to this user's
							// data. The QQ values saved alongside come from the static fields
							// filled during login.
							mSharePreferencesEditHelper.setUserToken(user_token);
							
							//标记用户是三方登录
							mSharePreferencesEditHelper.setIsThridPartyLogin(true);
							//将数据库地址切换至该用户
							mSharePreferencesEditHelper.setDatabaseFolderName(user_token);
							
							//保存QQ健康的token、openid与pf
							mSharePreferencesEditHelper.setQQHealthToken(qq_token);
					    	mSharePreferencesEditHelper.setQQHealthOpenId(openId);
					    	mSharePreferencesEditHelper.setQQHealthPf(pf);
					    	
					    	//重置数据库
							DatabaseResetHepler.resetDatabaseManager(QQHealthCenterWarningDialogActivity.this);
						}
						// Runs even when the returned token is empty; the restore then reads
						// whatever token is already stored.
						restoreUserInfo();
						//启动推送服务
						Intent intentService = new Intent(QQHealthCenterWarningDialogActivity.this, PushService.class);
						startService(intentService);
					} else if (status.equals("failed")) {
						int reason_code = result.getInt("reason_code");
						switch (reason_code) {
						// Each known failure code shows its own toast; unknown codes show nothing,
						// and the activity stays open.
						case Constants.LOGIN_THIRD_MISSING_ARGS:// 参数缺失
						{
							Utils.showToast(QQHealthCenterWarningDialogActivity.this, "参数缺失");
						}
							break;
						case Constants.LOGIN_THIRD_READLY_LOGIN:// 第三方已经登录
						{
							Utils.showToast(QQHealthCenterWarningDialogActivity.this, "第三方已经登录");
						}
							break;
						case Constants.LOGIN_THIRD_GEN_TOKEN_FAILED:// 获取TOKEN失败
						{
							Utils.showToast(QQHealthCenterWarningDialogActivity.this, "获取TOKEN失败");
						}
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Utils.showToast(QQHealthCenterWarningDialogActivity.this, "数据请求处理失败,请检查网络并重试");
			}
		}
	}
	
}
