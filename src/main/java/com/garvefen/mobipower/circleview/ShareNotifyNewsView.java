/*
 * Bottom-anchored share sheet for a news item that builds its link from the lid extra and its
 * thumbnail from a bundled drawable named after that lid. onCreate decodes that drawable, scales
 * it to a 100 by 100 bitmap and keeps only the scaled copy in thumbBmp. The WeChat path passes
 * thumbBmp as image data, while the QQ path first writes it to a PNG on external storage. Shares
 * go through ShareSDK, and nothing is recorded in a database. The activity finishes after any
 * choice; onStop and onDestroy remove the share folder, and recycle releases the button images.
 */
package com.garvefen.mobipower.circleview;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareNotifyNewsView extends BaseActivity implements OnClickListener {

	private static final String TAG = "ShareNotifyNewsView";
	
	private ImageView iv_weixin;
	private ImageView iv_circle;
	private ImageView iv_qq;
	private ImageView iv_sina;
	private RelativeLayout rl_cancel;
	private TextView tv_cancel;
	
	private ShareNotifyNewsView mContext ;
	/**
	 * Base of the shared link; onCreate appends the lid, so lid 12 gives this prefix followed by
	 * 12.
	 */
	private String str = "http://" + com.garvefen.mobipower.util.Constants.HOST_NAME + "/shares/";
	private int lid ;
	private Bitmap thumbBmp;
	private Bitmap bmp;
	private String url = "";
	private String title = "";
	private String description = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.layout_share);
		ShareSDK.initSDK(this);
		getWindow().setGravity(Gravity.BOTTOM);
		if(getIntent() != null) {
			//id
			 lid = getIntent().getIntExtra("lid", 0); 	
			 url = str+lid;
			//标题
			 title = getIntent().getStringExtra("title");
			//描述
			description = getIntent().getStringExtra("summary");
			// getIdentifier looks the drawable up by name at run time, so lid 7 resolves
			// item_muscle_news_head7 among this package's drawable resources.
			int resId = mContext.getResources().getIdentifier("item_muscle_news_head"+String.valueOf(lid),
	                "drawable", mContext.getPackageName());
			bmp = BitmapFactory.decodeResource(getResources(), resId);
			
			thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
			// The full-size bitmap is freed right after scaling, since only the 100 by 100 copy is
			// used from here on.
			bmp.recycle();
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
		
		// iv_sina gets no click listener here; it is looked up so recycle can clear its image.
		iv_sina = (ImageView) findViewById(R.id.iv_sina); 
		
		rl_cancel = (RelativeLayout) findViewById(R.id.rl_cancel); 
		rl_cancel.setOnClickListener(this);
		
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
				recycle();
			break;
		
			
		}		
	}  
	

	/*微信分享*/
	private void registerToWx(String scene) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setText(description);
		// WeChat takes the thumbnail as in-memory bitmap data, so no file is written on this path.
		sp.setImageData(thumbBmp);
		sp.setUrl(url);
		sp.setShareType(Platform.SHARE_WEBPAGE);

		Platform wechat= ShareSDK.getPlatform(this, scene);
		wechat.share(sp); 

	}
	
	/*qq 分享*/
	private void onClickShare() {
		String path = Environment.getExternalStorageDirectory()
                + "/mobipower/mobipower image/share";
        File sddir = new File(path);
        if (!sddir.exists()) {
                sddir.mkdirs();
        }
        //获取当前图片想要保存的名字
        File file = new File(path, "item_muscle_news_head"+String.valueOf(lid)+ ".png");
        
        String filePath = file.getAbsolutePath().toString();
        FileOutputStream out;
        try {
                out = new FileOutputStream(file);
                // The quality argument has no effect for PNG, which is lossless. The stream is
                // flushed and closed only when compress reports success.
                if (thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        out.flush();
                        out.close();
                }
        } catch (FileNotFoundException e) {
                e.printStackTrace();
        } catch (IOException e) {
                e.printStackTrace();
        } 
        // thumbBmp is freed once it is written, so after this call it can no longer be drawn or
        // shared; onClick finishes the activity right after.
        thumbBmp.recycle();
        Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setText(description);
		// QQ gets the image as a local file path rather than as bitmap data.
		sp.setImagePath(filePath);
		sp.setTitleUrl(url);
		sp.setShareType(Platform.SHARE_WEBPAGE);


		Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
		qq.share(sp);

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
         if (sddir.exists()) {
        	 sddir.delete(); 
         }
        recycle();
	}
	
	
    public void recycle() {
        //sina
		iv_sina.setDrawingCacheEnabled(true);
   	 	// Enabling the drawing cache lets getDrawingCache build a bitmap of the view's current
   	 	// contents, which is then recycled; setImageResource(0) afterwards clears the drawable
   	 	// shown in the view.
   	 	Bitmap sinaCache = iv_sina.getDrawingCache();
        if (sinaCache != null)
            sinaCache.recycle();
        
        iv_sina.setImageResource(0);
        
		    //weixin
   	 	iv_weixin.setDrawingCacheEnabled(true);
   	 	Bitmap weixinCache = iv_weixin.getDrawingCache();
        if (weixinCache != null)
            weixinCache.recycle();
        
        iv_weixin.setImageResource(0);
        
        //circle
   	 	iv_circle.setDrawingCacheEnabled(true);
   	 	Bitmap circleCache = iv_circle.getDrawingCache();
        if (circleCache != null)
            circleCache.recycle();
        
        iv_circle.setImageResource(0);
        
        //qq
   	 	iv_qq.setDrawingCacheEnabled(true);
   	 	Bitmap qqCache = iv_qq.getDrawingCache();
        if (qqCache != null)
            qqCache.recycle();
        
        iv_qq.setImageResource(0);
        
        // System.gc only asks the runtime to collect; it does not force a collection.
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
        	 // The PNG written for a QQ share leaves the folder non-empty, and File.delete removes
        	 // only empty directories, so in that case the folder and the file stay.
        	 sddir.delete(); 
         }
	}
}
