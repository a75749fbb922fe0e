/*
 * Bottom-anchored share sheet for a circle item. onCreate reads the link, title, description and
 * two thumbnail strings from the launching intent, then binds click handlers to the WeChat,
 * Moments, QQ and cancel views. Each share choice hands a webpage share to ShareSDK, records the
 * item in the circle share table held by MobiService, and then the activity finishes. The title,
 * description, url and thumb fields are set once in onCreate and read by both share methods.
 * Stopping or destroying the activity removes the share folder on external storage.
 */
package com.garvefen.mobipower.circleview;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.activity.BaseActivity;
import com.garvefen.mobipower.util.MyLog;

import java.io.File;

/** 
 * 描述：mobiPowerCircle的详情view分享界面
 */
public class ShareCircleItemView extends BaseActivity implements OnClickListener {

	private static final String TAG = "ShareCircleItemView";
	
	private ImageView iv_weixin;
	private ImageView iv_circle;
	private ImageView iv_qq;
	private ImageView iv_sina;
	private RelativeLayout rl_cancel;
	private TextView tv_cancel;
	
	private ShareCircleItemView mContext ;
	private String url = "";
	private String title = "";
	private String description = "";
	private String thumb = "";

	/**
	 * Kept only for the database row's thumb column, while thumb is what the share platforms get
	 * as the image URL.
	 */
	private String mThumb = "";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.layout_share);
		ShareSDK.initSDK(this);
		getWindow().setGravity(Gravity.BOTTOM);
		// Any extra missing from the intent comes back null and replaces the empty default, so the
		// share params and the database row then carry null.
		if(getIntent() != null) {
			//分享链接
			 url = getIntent().getStringExtra("video_share_url");
			//标题
			 title = getIntent().getStringExtra("video_title");
			//预览图
			 thumb = getIntent().getStringExtra("thumb_data");

			 mThumb = getIntent().getStringExtra("thumb");

			 MyLog.e(TAG, "thumb_data="+thumb);
			//描述
			description = getIntent().getStringExtra("description");
			
		}
         
		autoLoad_layout_share();
	}
	
	public void autoLoad_layout_share()
	{
		iv_weixin = (ImageView) findViewById(R.id.iv_weixin); 
		iv_weixin.setOnClickListener(this);
		
		iv_circle = (ImageView) findViewById(R.id.iv_circle); 
		iv_circle.setOnClickListener(this);
		
		iv_qq = (ImageView) findViewById(R.id.iv_qq); 
		iv_qq.setOnClickListener(this);
		
		iv_sina = (ImageView) findViewById(R.id.iv_sina); 
		iv_sina.setOnClickListener(this);
		
		rl_cancel = (RelativeLayout) findViewById(R.id.rl_cancel); 
		rl_cancel.setOnClickListener(this);
		
		// A ColorStateList takes the first state set that matches. Pressed and selected give gray,
		// and the empty set, which matches every state, must stay last as the white default.
		ColorStateList colors = new ColorStateList(new int[][]
		{
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_selected},
				new int[]{} //默认
				
		},new int[]{
				
				this.getResources().getColor(R.color.gray),
				this.getResources().getColor(R.color.gray),
				this.getResources().getColor(R.color.white)
		});
		
		
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_cancel.setTextColor(colors);  
	}
        
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // An ACTION_DOWN outside the window is consumed here so Activity.onTouchEvent, which can
        // finish a dialog-style activity on an outside touch, never sees it; the sheet closes only
        // through its buttons.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isOutOfBounds(this, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
	
	 private boolean isOutOfBounds(Activity context, MotionEvent event) {
	        final int x = (int) event.getX();
	        final int y = (int) event.getY();
	        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
	        final View decorView = context.getWindow().getDecorView();
	        // Coordinates are relative to the window, so out of bounds means past an edge by more
	        // than the slop. With a slop of 16 and a width of 720, x = -20 or x = 740 is outside,
	        // but x = 730 is not.
	        return (x < -slop) || (y < -slop)
	                || (x > (decorView.getWidth()+slop))
	                || (y > (decorView.getHeight()+slop));
	    }
	
	 @Override
	public void onPause() {
		super.onPause();
	}

	

	@Override
	public void onClick(View v) {
		// Each share or cancel path ends in finish, which closes the sheet right after
		// ShareSDK.share is called.
		switch(v.getId()){
			case R.id.iv_weixin:
				registerToWx(Wechat.NAME);
				finish();
				 
			break;
			case R.id.iv_circle:
				registerToWx(WechatMoments.NAME);
			   	finish();
				 
			break;
			
			case R.id.iv_qq:
				onClickShare();
				finish();
			break;
			
			case R.id.rl_cancel:
				finish();
			break;
		
			
		}		
	}  
	

	/*微信分享*/
	private void registerToWx(String scene) {
	
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setText(description);
		sp.setImageUrl(thumb);
		sp.setUrl(url);
		// Wechat and WechatMoments both take the webpage link through setUrl, while the QQ path
		// uses setTitleUrl.
		sp.setShareType(Platform.SHARE_WEBPAGE);

		Platform wechat= ShareSDK.getPlatform(this, scene);
		wechat.share(sp); 
		
		//分享后加入数据库 
		long ct = System.currentTimeMillis();
		ContentValues cvs = new ContentValues();
		cvs.put("thumb", mThumb);
		cvs.put("share_thumb", thumb);
		cvs.put("title", title);
		cvs.put("url", url);
		cvs.put("unixtime", ct);
		
		// MobiService opens the database and sets mTabCollection in its onCreate. If
		// mTabCollection is still null at this point, the row is not written and this share goes
		// unrecorded.
		TabCollectionUtil.startService(mContext);
		
		 if(MobiService.mTabCollection != null) {
			 long insertResult =MobiService.mTabCollection.mCircleShareTable.insert(cvs);
			 MyLog.e(TAG, "qq onComplete:insert share item"+insertResult);
		 }

	}
	
	/*qq 分享*/
	private void onClickShare() {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setText(description);
		sp.setImageUrl(thumb);
		sp.setTitleUrl(url);
		sp.setShareType(Platform.SHARE_WEBPAGE);


		Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
		qq.share(sp);
		//分享后加入数据库 
		long ct = System.currentTimeMillis();
		ContentValues cvs = new ContentValues();
		cvs.put("thumb", mThumb);
		cvs.put("share_thumb", thumb);
		cvs.put("title", title);
		cvs.put("url", url);
		cvs.put("unixtime", ct);
		
		
		TabCollectionUtil.startService(mContext);
		
		 if(MobiService.mTabCollection != null) {
			 long insertResult =MobiService.mTabCollection.mCircleShareTable.insert(cvs);
			 MyLog.e(TAG, "qq onComplete:insert share item"+insertResult);
		 }

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		 //删除截屏文件夹
		 String path = Environment.getExternalStorageDirectory()
                 + "/mobipower/mobipower image/share";
         File sddir = new File(path);
         // File.delete removes a directory only when it is empty, so a folder that still holds
         // files stays in place.
         if (sddir.exists()) {
        	 sddir.delete(); 
         }
        System.gc();
	}
	
	
	@Override
	public void onStop() {
		super.onStop(); 
		 //删除截屏文件夹
		 String path = Environment.getExternalStorageDirectory()
                 + "/mobipower/mobipower image/share";
         File sddir = new File(path);
         if (sddir.exists()) {
        	 sddir.delete(); 
         }
         System.gc();
	}
}
