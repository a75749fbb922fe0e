/*
 * Relays circle broadcasts to the MobiCircleView activity it is delivered to. The context is cast,
 * so the receiver must be registered by that activity. A refresh-list broadcast either refreshes
 * the given list type or shows the failure layout, and in both cases ends pull-to-refresh and
 * load-more. A counts broadcast refreshes the item counts.
 */
package com.garvefen.mobipower.circleview;

import android.content.Context;
import android.content.Intent;

import com.garvefen.mobipower.util.MyLog;

public class MobiCircleViewReceiver extends ActionReceiver {
	private static final String TAG = "MobiCircleViewReceiver";
	
	private MobiCircleView mMobiCircleView;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mMobiCircleView = (MobiCircleView) context;
		
		String action = intent.getAction();
		MyLog.e(TAG, "action=" + action);
		if (action.equals(ActionType.ACTION_REFRESH_CIRCLE_LIST)) {
			MyLog.e(TAG, "MobiCircleViewReceiver");
			boolean request = intent.getBooleanExtra("request",false);
			// Missing extras default to a failed request, list type 1 and is_all false.
			if(request){
				int type = intent.getIntExtra("list_type",1);
				boolean is_all=intent.getBooleanExtra("is_all", false);
				// Every case passes the type through unchanged, so any value reaches refresh.
				switch(type){
				case 1:mMobiCircleView.refresh(1,is_all);break;
				case 2:mMobiCircleView.refresh(2,is_all);break;
				default:mMobiCircleView.refresh(type,is_all);break;
				}
			}else{
				mMobiCircleView.showRequestFailRl();
			}
			mMobiCircleView.stopRefresh();
			// 停止上拉刷新
			mMobiCircleView.stopLoadMore();		
		}else if (action.equals(ActionType.ACTION_REFRESH_CIRCLE_ITEM_COUNTS_INFO)) {
			mMobiCircleView.refreshCircleItemCountsInfo();
		}
	}

}
