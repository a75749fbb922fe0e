/*
 * Confirms, then uploads the current user's database file with their token as a multipart POST to
 * Constants.USER_DB_BACKUP. The upload runs on its own thread and reports through mHandler, which
 * shows a toast for the outcome and then finishes the screen in every case. While it runs the
 * buttons are hidden and Back is ignored, so the screen stays until the reply arrives.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.db.MobiDatabaseHelper;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.NetUtil;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Counterpart of UserInfoDownloadEnsureDialogActivity: asks to confirm, then uploads the logged-in
 * user's database file to the server as a backup (multipart: "user_token" and the file as "db").
 */
public class UploadEnsureDialogActivity extends Activity implements View.OnClickListener {
	/**
	 * Message codes from the upload thread to mHandler; UPLOAD_FAILED carries the server's
	 * reason_code in arg1.
	 */
	private static final int UPLOAD_SUCCESS = 0;
	private static final int UPLOAD_FAILED = 1;
	private static final int UPLOAD_ERROR = 2;

	private Button mCancelButton, mSureButton;
	private ProgressBar mProcessingPb;// 上传中显示
	private SharePreferencesEditHelper mSharePreferencesEditHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_ensure_layout);
		MobiApplication.setMIUI6(this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(
				UploadEnsureDialogActivity.this);
		mCancelButton = (Button) findViewById(R.id.cancel_btn);
		mSureButton = (Button) findViewById(R.id.ensure_btn);
		mProcessingPb = (ProgressBar) findViewById(R.id.processing_pb);
		mCancelButton.setOnClickListener(this);
		mSureButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.ensure_btn:
			// Without a network the dialog stays open with its buttons, so the user can try again.
			boolean mNetStatus = NetUtil
					.checkNetStatus(UploadEnsureDialogActivity.this);
			if (!mNetStatus) {
				Utils.showToast(UploadEnsureDialogActivity.this, "当前无网络连接,请连接网络");
			} else {
				// Both buttons go away so the upload cannot be started twice or cancelled midway.
				mSureButton.setVisibility(View.GONE);
				mCancelButton.setVisibility(View.GONE);
				mProcessingPb.setVisibility(View.VISIBLE);
				new Thread(new UploadThread()).start();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed whenever this screen shows, also before confirming, when only
			// cancel closes it; other keys return false without reaching super.
			return true;
		}
		return false;
	}

	class UploadThread implements Runnable {
		@Override
		public void run() {
			// 得到当前用户数据库文件的路径
			MobiDatabaseHelper.getInstance(UploadEnsureDialogActivity.this);
			// getInstance is called before the static database name is read for the file path.
			File file = new File(MobiDatabaseHelper.getDATABASE_NAME());
			uploadDBFile(Constants.USER_DB_BACKUP, file);
		}
	}

	/* ***********************数据库文件上传*********************** */
	public void uploadDBFile(String target, File dbFile) {
		try {
			org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(target);
			MultipartEntity mpEntity = new MultipartEntity();
			mpEntity.addPart("user_token", new StringBody(mSharePreferencesEditHelper.getUserToken()));
			mpEntity.addPart("db", new FileBody(dbFile));
			httpPost.setEntity(mpEntity);
			HttpResponse response = httpClient.execute(httpPost);
			String responseString = EntityUtils.toString(response.getEntity());
			// An empty body counts as an error, not as a failure with a reason.
			if (Utils.isEmpty(responseString)) {
				mHandler.sendEmptyMessage(UPLOAD_ERROR);
			} else {
				JSONObject json = new JSONObject(responseString);
				String status = json.getString("status");
				if (status.equals("success")) {
					mHandler.sendEmptyMessage(UPLOAD_SUCCESS);
				} else {
					// optInt gives 0 instead of throwing when reason_code is absent.
					mHandler.obtainMessage(UPLOAD_FAILED, json.optInt("reason_code"), 0).sendToTarget();
				}
			}
		} catch (Exception e) {
			// Any exception, including a body that is not JSON or lacks "status", reports
			// UPLOAD_ERROR.
			mHandler.sendEmptyMessage(UPLOAD_ERROR);
			e.printStackTrace();
		}
	}

	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity and
	 * delivers the worker's messages there, where toasts and finish may run.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPLOAD_SUCCESS:
				Utils.showToast(UploadEnsureDialogActivity.this, "您的运动数据备份完成");
				break;
			case UPLOAD_FAILED:
				switch (msg.arg1) {
				case Constants.USERBACKUP_MISSING_FILE:
					Utils.showToast(UploadEnsureDialogActivity.this, Constants.USERBACKUP_MISSING_FILE_PROMPT);
					break;
				case Constants.USERBACKUP_INVALID_TOKEN:
					Utils.showToast(UploadEnsureDialogActivity.this, Constants.USERBACKUP_INVALID_TOKEN_PROMPT);
					break;
				case Constants.USERBACKUP_MISSING_TOKEN:
					Utils.showToast(UploadEnsureDialogActivity.this, Constants.USERBACKUP_MISSING_TOKEN_PROMPT);
					break;
				default:
					Utils.showToast(UploadEnsureDialogActivity.this, "数据请求处理失败,请检查网络并重试");
					break;
				}
				break;
			default:
				// UPLOAD_ERROR and any other unknown code land here.
				Utils.showToast(UploadEnsureDialogActivity.this, "数据请求处理失败,请检查网络并重试");
				break;
			}
			// Every outcome closes the dialog after its toast.
			finish();
		}
	};
}
