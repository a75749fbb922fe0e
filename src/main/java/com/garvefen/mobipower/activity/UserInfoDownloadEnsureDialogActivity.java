/*
 * Asks whether to restore the user's backed-up sports database from the server, then downloads it
 * and swaps it in. Confirming checks the network, hides both buttons, shows the progress bar and
 * posts the user token through RestoreUserDBFileTask. A "success" reply supplies the file
 * location, which is stored in mDbDownlaodUrl before a MyThread worker streams the file to disk.
 * The worker reports through mHandler: what 1 means restored, anything else means failure. Cancel
 * and a successful restore both create the finishWrite.txt marker before closing, and the back key
 * is swallowed so only these paths end the dialog.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.db.DatabaseResetHepler;
import com.garvefen.mobipower.db.MobiDatabaseHelper;
import com.garvefen.mobipower.internet.HttpClient;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.NetUtil;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;
import com.garvefen.mobipower.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class UserInfoDownloadEnsureDialogActivity extends Activity implements View.OnClickListener {
	private Button mCancelButton, mSureButton;
	private ProgressBar mProcessingPb;// 加载中显示
	/**
	 * Written on the main thread in onPostExecute just before MyThread starts, then read by that
	 * worker thread.
	 */
	public String mDbDownlaodUrl="";
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo_download_ensure_layout);
		MobiApplication.setMIUI6(this);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(
				UserInfoDownloadEnsureDialogActivity.this);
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
		try{
			// The empty marker sits in the "data" subfolder of the per-user database folder under
			// the app's databases directory; createNewFile leaves an existing marker as it is, and
			// any failure is only logged.
			String path="/data/data/com.garvefen.mobipower/databases/"+mSharePreferencesEditHelper.getDatabaseFolderName()+"/data";
			path+="/finishWrite.txt";
			File file=new File(path);
			file.createNewFile();
		}catch(Exception e){
			e.printStackTrace();
		}
			finish();
			break;
		case R.id.ensure_btn:
			boolean mNetStatus = NetUtil
			.checkNetStatus(UserInfoDownloadEnsureDialogActivity.this);
	// Without a network the dialog stays open with its buttons visible, so the user can retry or
	// cancel.
	if (!mNetStatus) {
		Utils.showToast(UserInfoDownloadEnsureDialogActivity.this, "当前无网络连接,请连接网络");
	} else {
			// Hiding both buttons stops the request being started twice; the progress bar then
			// stays until a later step calls finish().
			mSureButton.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.GONE);
			mProcessingPb.setVisibility(View.VISIBLE);
			downloadDBFile();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming BACK keeps the dialog up during the download; other keys return false without
		// reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds {"user_token": token} and runs it on RestoreUserDBFileTask; a JSON failure is only
	 * logged.
	 */
	public void downloadDBFile(){
		try{
			JSONObject obj=new JSONObject();
			obj.put("user_token", mSharePreferencesEditHelper.getUserToken());
			RestoreUserDBFileTask mRestoreUserDBFileTask=new RestoreUserDBFileTask();
			mRestoreUserDBFileTask.execute(obj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	
private class RestoreUserDBFileTask extends  AsyncTask<JSONObject, Void,JSONObject>{

		
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject object=null;
			try {
				String url = Constants.USER_DB_RESTORE;
				object =new HttpClient().uploadJsonObject(url, params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if(result!=null){
			try {
					String status = result.getString("status");
					if (status.equals("success")) {
						// 开始接收数据库文件
						Utils.showToast(UserInfoDownloadEnsureDialogActivity.this, "开始恢复数据");
						mDbDownlaodUrl="http://"+result.getString("url");
						new Thread(new MyThread()).start();
					} else if (status.equals("failed")) {
						switch (result.getInt("reason_code")) {
						case Constants.DB_DOWNLOAD_USERRESTORE_MISSING_TOKEN:
							Utils.showToast(UserInfoDownloadEnsureDialogActivity.this, "用户token缺失");
							break;
						case Constants.DB_DOWNLOAD_USERBACKUP_INVALID_TOKEN:
							Utils.showToast(UserInfoDownloadEnsureDialogActivity.this, "用户token不正确");
							break;
						}
						finish();
					}
			
					} catch (Exception e) {
					e.printStackTrace();
					Utils.showToast(UserInfoDownloadEnsureDialogActivity.this, "数据请求处理失败,请检查网络并重试");
					finish();
				}
		}else{
			Utils.showToast(UserInfoDownloadEnsureDialogActivity.this, "数据请求处理失败,请检查网络并重试");
			finish();
		}
	}
}
/**
 * Runs off the main thread because both the fetch and the write block; a null stream is reported
 * as failure (what 0).
 */
class MyThread implements Runnable {
    @Override
    public void run() {
         new HttpClient();
         //从服务器获取数据库文件的二进制流
         InputStream in=getHttpFile(mDbDownlaodUrl);
         //把二进制数据写入本地数据库文件
         if(in!=null){
        	 write2SDFromInput(in);
         } else {
        	 mHandler.sendEmptyMessage(0);//下载失败
         }
    }
}
 
 //根据传入的urlStr获取文件的InputStream
 public InputStream getHttpFile(String urlStr) {
     URL myFileUrl = null;
     InputStream is = null;
     try {
         myFileUrl = new URL(urlStr);
     } catch (MalformedURLException e) {
         e.printStackTrace();
     }
 
     try {
         HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
         conn.setConnectTimeout(0);
         conn.setDoInput(true);
         conn.setUseCaches(false);
         conn.connect();
         System.setProperty("http.keepAlive", "false");
         is = conn.getInputStream();
     } catch (IOException e) {
         e.printStackTrace();
     }
 
     return is;
 }
 
 //把数据写入数据库文件
 public File write2SDFromInput(InputStream is) {
   File file = null;
   OutputStream output = null;
   boolean restored = false;
   try {
	  //得到数据库文件的路径
      file = new File(MobiDatabaseHelper.getDATABASE_NAME());
       //先写入临时文件，完整后再替换数据库文件
       File part = new File(file.getPath() + ".part");
       output = new FileOutputStream(part);
       byte buffer[] = new byte[4 * 1024];
       while (true) {
           int temp = is.read(buffer);
           if (temp <= 0)
               break;
           output.write(buffer, 0, temp);
       }
       output.flush();
       //如果文件已存在，先删除
       if (file!=null&&file.exists()) {
    	   file.delete();
       }
       restored = part.renameTo(file);
   } catch (Exception e) {
       e.printStackTrace();
   } finally {
       try {
           is.close();
           if (output != null) {
               output.close();
           }
       } catch (IOException e) {
           e.printStackTrace();
       }
       mHandler.sendEmptyMessage(restored ? 1 : 0);//通知恢复结束
   }
 
   return file;
 }
 
	/**
	 * The field is created with the activity on the main thread, so the Handler binds to the main
	 * looper and can show toasts and call finish().
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what != 1) {
				Utils.showToast(UserInfoDownloadEnsureDialogActivity.this, "数据请求处理失败,请检查网络并重试");
				finish();
				return;
			}
			Utils.showToast(UserInfoDownloadEnsureDialogActivity.this,"您的运动数据恢复完成");
			// Runs only after write2SDFromInput has reported a successful rename.
			DatabaseResetHepler.resetDatabaseManager(
					UserInfoDownloadEnsureDialogActivity.this);
			try{
				// Same marker that the cancel button creates.
				String path="/data/data/com.garvefen.mobipower/databases/"+mSharePreferencesEditHelper.getDatabaseFolderName()+"/data";
				path+="/finishWrite.txt";
				File file=new File(path);
				file.createNewFile();
			}catch(Exception e){
				e.printStackTrace();
			}
			finish();
		}
	};
}
