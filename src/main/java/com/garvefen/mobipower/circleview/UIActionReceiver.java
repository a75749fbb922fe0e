/*
 * Turns UI broadcasts into background uploads. For the ACTION_UIACTION action, it reads the
 * integer ActionType extra, copies the extras that type needs into a ContentValues together with
 * the type, and starts an UploadConn with the service and context. The receiving Context is cast
 * to MobiService, so a receiver registered by any other Context fails the cast. That error and any
 * other are caught and logged rather than thrown.
 */
package com.garvefen.mobipower.circleview;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.garvefen.mobipower.util.MyLog;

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
		  mService = (MobiService)context;
		  mContext = context;
		  String action = intent.getAction();
		  MyLog.d(TAG, "UIAction="+action);
		  // A null action throws here and is caught below.
		  if(action.equals(ActionType.ACTION_UIACTION)){
		  // A missing ActionType extra gives -1, which falls to the default branch and is only
		  // logged.
		  int type = intent.getIntExtra(ACTION_TYPE, -1);
		  MyLog.d(TAG, "type="+type);
		  switch(type)
		  {
		  	// Avatar downloads are accepted but start no work.
		  	case TYPE_DOWNLOAD_AVATAR:
		  	  
		  	  break;
		  	case TYPE_CIRCLE_LIST:
		  		ContentValues listValues = new ContentValues();	  
        listValues.put(ACTION_TYPE, type);	   
        // Missing extras default to list type 1, start position 0 and circle level 0.
        int listType = intent.getIntExtra("type", 1);
        int startPosition = intent.getIntExtra("start_position", 0);
        int circleLevel = intent.getIntExtra("circle_level", 0);
        listValues.put("type", listType);
        listValues.put("start_position", startPosition);
        listValues.put("circle_level", circleLevel);
        UploadConn listConn = new UploadConn(mService,listValues,mContext);
        listConn.start();
        MyLog.e(TAG, "TYPE_CIRCLE_LIST receiver");
		  		break;
		  	case TYPE_CIRCLE_ITEM_SHARE:	
		  	  		ContentValues shareValues = new ContentValues();	  
			        shareValues.put(ACTION_TYPE, type);	   
			        // A missing postid extra is stored as a null value under "postid".
			        String postid = intent.getStringExtra("postid");
			        shareValues.put("postid", postid);
			        UploadConn shareConn = new UploadConn(mService,shareValues,mContext);
			        shareConn.start();
		  		break;	
		  	case TYPE_CIRCLE_ITEM_COMMENT:
		  		        ContentValues commentValues = new ContentValues();	  
				        commentValues.put(ACTION_TYPE, type);	   
				        String commentPostid = intent.getStringExtra("postid");
				        // Post id and comment text are both passed on unchecked, so either may be
				        // null.
				        String comment = intent.getStringExtra("comment");		
				        commentValues.put("postid", commentPostid);
				        commentValues.put("comment", comment);
				        UploadConn commentConn = new UploadConn(mService,commentValues,mContext);
				        commentConn.start();
		  		break;	
		  	case TYPE_CIRCLE_ITEM_INFO_COUNTS:
		  		         ContentValues countsValues = new ContentValues();	  
					        countsValues.put(ACTION_TYPE, type);	   
					        // Only the post URL is sent, under the same key it arrived with.
					        String post_url = intent.getStringExtra("post_url");
					        countsValues.put("post_url", post_url);
					        UploadConn countsConn = new UploadConn(mService,countsValues,mContext);
					        countsConn.start();
			  		break;	
		  	default:
		  		MyLog.e(TAG, "UIActionReceiver - unsolved UIAction Type " +type);
		  }
		  }
						    
		}catch(Throwable e)
		{
			// Catching Throwable keeps a failed cast or malformed intent from escaping onReceive.
			MyLog.e(TAG, "onReceive", e);
		}
		
	}
	
	
}
