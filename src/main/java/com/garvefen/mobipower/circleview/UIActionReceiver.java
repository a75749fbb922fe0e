package com.garvefen.mobipower.circleview;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.garvefen.mobipower.util.MyLog;

/**
 * Turns "mobipowerUIAction" broadcasts into ContentValues requests run by an UploadConn thread;
 * other actions are ignored.
 */
public class UIActionReceiver extends ActionReceiver
{
	private static final String TAG = "UIActionReceiver";
	private Context mContext;
	public static final int TYPE_DOWNLOAD_AVATAR = 0; 
	
	public static final String ACTION_TYPE = "ActionType";
  public static final int TYPE_CIRCLE_LIST = 3;
  public static final int TYPE_CIRCLE_ITEM_SHARE = 4;
  public static final int TYPE_CIRCLE_ITEM_COMMENT = 6;
  public static final int TYPE_CIRCLE_ITEM_INFO_COUNTS = 7;
	
	@Override
	public void onReceive(Context context, Intent intent) {					
		try
		{	
		  // context must be the MobiService, or the cast throws and is logged below.
		  mService = (MobiService)context;
		  mContext = context;
		  String action = intent.getAction();
		  MyLog.d(TAG, "UIAction="+action);
		  if(action.equals("mobipowerUIAction")){
		  // A missing ActionType gives -1, which falls to the default branch.
		  int type = intent.getIntExtra(ACTION_TYPE, -1);
		  MyLog.d(TAG, "type="+type);
		  switch(type)
		  {
		  	case TYPE_DOWNLOAD_AVATAR:
		  	  
		  	  break;
		  	case TYPE_CIRCLE_LIST:
		  		ContentValues res = new ContentValues();	  
        res.put(ACTION_TYPE, type);	   
        // Missing extras default to type 1, start_position 0 and circle_level 0.
        int type1 = intent.getIntExtra("type", 1);
        int s_p = intent.getIntExtra("start_position", 0);
        int c_l = intent.getIntExtra("circle_level", 0);
        res.put("type", type1);
        res.put("start_position", s_p);
        res.put("circle_level", c_l);
        UploadConn uploadConn = new UploadConn(mService,res,mContext);
        uploadConn.start();
        MyLog.e(TAG, "TYPE_CIRCLE_LIST receiver");
		  		break;
		  	case TYPE_CIRCLE_ITEM_SHARE:	
		  	  		ContentValues res1 = new ContentValues();	  
			        res1.put(ACTION_TYPE, type);	   
			        // A missing postid is stored as null.
			        String postid = intent.getStringExtra("postid");
			        res1.put("postid", postid);
			        UploadConn uc = new UploadConn(mService,res1,mContext);
			        uc.start();
		  		break;	
		  	case TYPE_CIRCLE_ITEM_COMMENT:
		  		        ContentValues res3 = new ContentValues();	  
				        res3.put(ACTION_TYPE, type);	   
				        String postid1 = intent.getStringExtra("postid");
				        String comment = intent.getStringExtra("comment");		
				        res3.put("postid", postid1);
				        res3.put("comment", comment);
				        UploadConn uc2 = new UploadConn(mService,res3,mContext);
				        uc2.start();
		  		break;	
		  	case TYPE_CIRCLE_ITEM_INFO_COUNTS:
		  		         ContentValues res4 = new ContentValues();	  
					        res4.put(ACTION_TYPE, type);	   
					        String post_url = intent.getStringExtra("post_url");
					        res4.put("post_url", post_url);
					        UploadConn uc3 = new UploadConn(mService,res4,mContext);
					        uc3.start();
			  		break;	
		  	default:
		  		MyLog.e(TAG, "UIActionReceiver - unsolved UIAction Type " +type);
		  }
		  }
						    
		}catch(Throwable e)
		{
			MyLog.e(TAG, "onReceive", e);
		}
		
	}
	
	
}
