/*
 * Lets a logged-in user bind or change the email on their account. On creation it sets up the
 * form, hides the password row for third-party logins, starts a GetAuthPicTask to fetch a captcha
 * picture and its answer string, and opens WarningDialogActivity on top. Pressing confirm runs
 * local checks in order: the email is present and well-formed, the captcha matches the stored
 * answer, a user token is saved, and, unless the login is third-party, the typed password's MD5
 * matches the saved one. It then posts a JSON body through BindEmailTask, and the isRequesting
 * flag, set at start and cleared in that task's onPostExecute, keeps a second request from being
 * sent while one is pending.
 */
package com.garvefen.mobipower.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.DrawableManager;
import com.garvefen.mobipower.util.ImageOper;
import com.garvefen.mobipower.util.NetUtil;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import org.json.JSONObject;

/**
 * 邮箱绑定界面
 * 
 */
public class EmailBindActivity extends BaseActivity implements View.OnClickListener {
	private EditText mEmailIdEt;
	private EditText mAuthCodeEt;
	private EditText mPasswordEt;
	private ProgressBar mAuthGettingProgressBar;
	private ImageView mAuthCodeIv;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	private RelativeLayout mGetAuthCodeRelativeLayout;
	/**
	 * Answer text from the latest captcha response; it stays empty until a fetch succeeds, so
	 * confirm is rejected before then.
	 */
	private String authPicAnswerStr = "";
	/**
	 * Counts manual captcha refreshes; the fetch started in onCreate is not counted.
	 */
	private int refreshNum = 0;
	private BindEmailTask mBindEmailTask;
	/**
	 * True from the moment a BindEmailTask is started until its onPostExecute runs.
	 */
	private boolean isRequesting = false;
	private TextView mLayoutTitleTv;
	private GetAuthPicTask mGetAuthPicTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_bind_layout);
		MobiApplication.setMIUI6(this);
		Intent intentFrom = this.getIntent();
		// The launching intent must carry extras, since getExtras() is dereferenced directly; a
		// true "isBound" switches the title to the change-email wording.
		boolean isBound = intentFrom.getExtras().getBoolean("isBound");
		if (isBound) {
			mLayoutTitleTv = (TextView) this
					.findViewById(R.id.layout_title_tv);
			mLayoutTitleTv.setText("修改绑定邮箱");
		}
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		mEmailIdEt = (EditText) this.findViewById(R.id.email_id_et);
		mAuthCodeEt = (EditText) this.findViewById(R.id.auth_code_et);
		mPasswordEt = (EditText) this.findViewById(R.id.password_et);
		boolean isThirdPartyLogin = mSharePreferencesEditHelper
				.isThridPartyLogin();
		// Third-party accounts have no saved password to compare against, so the row is hidden
		// here and its check is skipped in onClick.
		if (isThirdPartyLogin) {
			this.findViewById(R.id.password_rl).setVisibility(View.GONE);
		}
		mAuthCodeIv = (ImageView) this.findViewById(R.id.auth_code_iv);
		mGetAuthCodeRelativeLayout = (RelativeLayout) this
				.findViewById(R.id.get_auth_code_rl);
		mAuthGettingProgressBar = (ProgressBar) this
				.findViewById(R.id.auth_getting_pb);
		this.findViewById(R.id.confirm_bind_btn).setOnClickListener(this);
		this.findViewById(R.id.refresh_auth_code_iv).setOnClickListener(this);
		this.findViewById(R.id.back_icon_iv).setOnClickListener(this);
		mGetAuthPicTask = new GetAuthPicTask();
		mGetAuthPicTask.execute();
		
		// WarningDialogActivity is started right after the captcha fetch begins, so it opens on
		// top of this screen while the picture loads.
		Intent intent = new Intent(EmailBindActivity.this,
				WarningDialogActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon_iv:
			finish();
			break;
		case R.id.refresh_auth_code_iv:
			// With refreshNum starting at 0 the check passes for 0 through 5, allowing six
			// refreshes; the seventh press only shows a toast.
			if (refreshNum < 6) {
				mGetAuthPicTask = new GetAuthPicTask();
				mGetAuthPicTask.execute();
				refreshNum++;
			} else {
				Utils.showToast(EmailBindActivity.this, "刷新已达最大次数,请稍后再试");
			}
			break;
		case R.id.confirm_bind_btn:
			if (Utils.isEmpty(mEmailIdEt.getText().toString())) {
				Utils.showToast(EmailBindActivity.this, "邮箱不能为空,请检查");
				break;
			}
			if (!Utils.isEmail(mEmailIdEt.getText().toString())) {
				Utils.showToast(EmailBindActivity.this, "邮箱格式不正确,请检查");
				break;
			}
			// The typed code is trimmed and compared case-insensitively; while no captcha has
			// loaded the stored answer is empty, so this branch always rejects.
			if (Utils.isEmpty(authPicAnswerStr) || !authPicAnswerStr.equalsIgnoreCase(mAuthCodeEt.getText()
					.toString().trim())) {
				Utils.showToast(EmailBindActivity.this, "验证码输入错误,请检查");
				break;
			}
			// Without a token there is nothing to send, so the user is taken to UserLoginActivity
			// instead.
			if (Utils.isEmpty(mSharePreferencesEditHelper.getUserToken())) {
				Utils.showToast(EmailBindActivity.this, "请您先登录");
				Intent intent = new Intent(EmailBindActivity.this,
						UserLoginActivity.class);
				startActivity(intent);
				break;
			}
			boolean isThirdPartyLogin = mSharePreferencesEditHelper
					.isThridPartyLogin();
			// The saved password is kept as an MD5 sign, so the typed text goes through
			// Utils.md5Sign before the equals check.
			if (!isThirdPartyLogin
					&& !Utils.md5Sign(mPasswordEt.getText().toString()).equals(
							mSharePreferencesEditHelper.getUserPass())) {
				Utils.showToast(EmailBindActivity.this, "请输入用户正确的密码");
				break;
			}
			try {
				JSONObject obj = new JSONObject();
				obj.put("user_token", mSharePreferencesEditHelper.getUserToken());
				obj.put("new_email", mEmailIdEt.getText().toString());
				// sms_result is always sent as true; the captcha was checked on the device above.
				obj.put("sms_result", true);
				// The network check runs before any task starts, so an offline press leaves
				// isRequesting false and can be retried.
				if (!NetUtil.checkNetStatus(EmailBindActivity.this)) {
					Utils.showToast(EmailBindActivity.this, "当前无网络连接,请连接网络");
					break;
				}
				// Presses made while a request is pending are dropped without a message.
				if (!isRequesting) {
					mBindEmailTask = new BindEmailTask();
					mBindEmailTask.execute(obj);
					isRequesting = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the JSON to Constants.BIND_EMAIL off the UI thread; any exception leaves the result
	 * null, which onPostExecute reports as a request failure.
	 */
	private class BindEmailTask extends AsyncTask<JSONObject, Void, JSONObject> {
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject object = null;
			try {
				String url = Constants.BIND_EMAIL;
				if (params[0] != null) {
					object = new HttpClient().uploadJsonObject(url, params[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					String status = result.getString("status");
					// On "success" the new email is stored in preferences and the screen closes;
					// on "failed" the reason_code picks a toast, and codes outside the listed
					// cases, or any other status, show nothing.
					if (status.equals("success")) {
						Utils.showToast(EmailBindActivity.this, "邮箱绑定成功");
						mSharePreferencesEditHelper.setUserBindingEmail(mEmailIdEt.getText().toString().trim());
						finish();
					} else if (status.equals("failed")) {
						int reason_code = result.getInt("reason_code");
						switch (reason_code) {
						case Constants.CHGEMAIL_MISSING_OLD_MAIL:
							Utils.showToast(EmailBindActivity.this, "旧邮箱缺失");
							break;
						case Constants.CHGEMAIL_MISSING_NEW_MAIL:
							Utils.showToast(EmailBindActivity.this, "新邮箱缺失");
							break;
						case Constants.CHGEMAIL_MISSING_USER_TOKEN:
							Utils.showToast(EmailBindActivity.this, "用户token缺失");
							break;
						case Constants.CHGEMAIL_SMS_VERIFICATION_RESULT_FAILED:
							Utils.showToast(EmailBindActivity.this, "验证码验证失败");
							break;
						case Constants.CHGEMAIL_USER_NOT_EXIST:
							Utils.showToast(EmailBindActivity.this, "用户不存在");
							break;
						case Constants.CHGEMAIL_NEW_MAIL_TOOLONG:
							Utils.showToast(EmailBindActivity.this, "邮箱太长");
							break;
						case Constants.CHGEMAIL_EMAIL_ALREADY_BIND:
							Utils.showToast(EmailBindActivity.this, "邮箱已经被绑定");
							break;
						case Constants.CHGEMAIL_EMAIL_ALREADY_BIND_BY_ANOTHER:
							Utils.showToast(EmailBindActivity.this, "邮箱已经被别人注册");
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Utils.showToast(EmailBindActivity.this, "数据请求处理失败,请检查网络并重试");
			}
			// Cleared in every outcome, including caught parse errors, so confirm can send again.
			isRequesting = false;
		}
	}

	/**
	 * 获取验证码的AsynTask
	 */
	private class GetAuthPicTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Fetches the captcha JSON from Constants.REG_PIC; a failure returns null and is
			// reported in onPostExecute.
			JSONObject object = null;
			try {
				String url = Constants.REG_PIC;
				object = new HttpClient().get(url).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result != null) {
					// Only status_code 200 is used; ans_str is stored before the picture loads, so
					// the answer is already in place even if the image appears later.
					int status_code = result.getInt("status_code");
					if (status_code == 200) {
						String path = result.getString("ans_pic");
						authPicAnswerStr = result.getString("ans_str");
						if (!Utils.isEmpty(path)) {
							// The container size is read on the UI thread and captured as final
							// for the callback; both are 0 if the layout has not been measured
							// yet.
							final int mWidth = mGetAuthCodeRelativeLayout.getWidth();
							final int mHeight = mGetAuthCodeRelativeLayout.getHeight();
							// A non-null return is shown right away; otherwise the callback shows
							// a drawable delivered later. Each path scales it to the container,
							// shows the image view and hides the progress bar.
							Drawable drawable = DrawableManager.getInstance()
									.fetchDrawableOnThread(path, new DrawableManager.ImageCallback() {
										@Override
										public void imageLoaded(
												Drawable imageDrawable,
												String imageUrl) {
											if (imageDrawable != null) {
												// The cast requires the loader to deliver a
												// BitmapDrawable.
												Bitmap bitmap1 = ((BitmapDrawable) imageDrawable).getBitmap();
												bitmap1 = ImageOper.createBitmapThumbnail(bitmap1, mWidth, mHeight);
												mAuthCodeIv.setImageBitmap(bitmap1);
												mAuthCodeIv.setVisibility(View.VISIBLE);
												mAuthGettingProgressBar.setVisibility(View.GONE);
											}
										}
									});
							if (drawable != null) {
								Bitmap bitmap1 = ((BitmapDrawable) drawable).getBitmap();
								bitmap1 = ImageOper.createBitmapThumbnail(bitmap1, mWidth, mHeight);
								mAuthCodeIv.setImageBitmap(bitmap1);
								mAuthCodeIv.setVisibility(View.VISIBLE);
								mAuthGettingProgressBar.setVisibility(View.GONE);
							}
						} else {
							Utils.showToast(EmailBindActivity.this, "验证码图片获取失败,请检查网络并重试");
						}
					} else {
						Utils.showToast(EmailBindActivity.this, "验证码图片获取失败,请检查网络并重试");
					}
				} else {
					Utils.showToast(EmailBindActivity.this, "验证码图片获取失败,请检查网络并重试");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
