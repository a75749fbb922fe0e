package com.garvefen.mobipower.circleview;

import com.garvefen.mobipower.util.MyLog;

public class ReceiverFactory {
	private static final String TAG = "ReceiverFactory";
	
	
	/**
	 * Maps 100, 102 and 104 to receivers. Any other type is logged and returns null.
	 */
	public static ActionReceiver create(int actionType) {
		ActionReceiver ret = null;
		
		switch (actionType) {
		case 100:
			ret = new UIActionReceiver();
			break;
		

		case 102:
			ret = new MobiCircleViewReceiver();
			break;	
			
		case 104:
			ret = new CircleItemDetailViewReceiver();
			break;
			
		 	
		default: 
			MyLog.e(TAG, "ReceiverFactory - create(): unsolved action type!");
			break;
		}	
		
		return ret;
	}
	
}
