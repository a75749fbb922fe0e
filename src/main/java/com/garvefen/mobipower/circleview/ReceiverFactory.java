package com.garvefen.mobipower.circleview;

import com.garvefen.mobipower.util.MyLog;

public class ReceiverFactory {
	private static final String TAG = "ReceiverFactory";
	
	
	/**
	 * Maps UI_ACTION, REFRESH_CIRCLR_LIST and REFRESH_CIRCLR_ITEM_DETAIL to receivers. Any other type is logged and returns null.
	 */
	public static ActionReceiver create(int actionType) {
		ActionReceiver ret = null;
		
		switch (actionType) {
		case ActionType.UI_ACTION:
			ret = new UIActionReceiver();
			break;
		

		case ActionType.REFRESH_CIRCLR_LIST:
			ret = new MobiCircleViewReceiver();
			break;	
			
		case ActionType.REFRESH_CIRCLR_ITEM_DETAIL:
			ret = new CircleItemDetailViewReceiver();
			break;
			
		 	
		default: 
			MyLog.e(TAG, "ReceiverFactory - create(): unsolved action type!");
			break;
		}	
		
		return ret;
	}
	
}
