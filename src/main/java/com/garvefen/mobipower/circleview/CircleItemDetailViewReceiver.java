/*
 * Reloads the CircleItemDetailView that receives it when a refresh-detail action arrives; the
 * context is cast to that activity, and other actions are ignored.
 */
package com.garvefen.mobipower.circleview;

import android.content.Context;
import android.content.Intent;

public class CircleItemDetailViewReceiver extends ActionReceiver {

	private CircleItemDetailView mCircleItemDetailView;

	@Override
	public void onReceive(Context context, Intent intent) {
		mCircleItemDetailView = (CircleItemDetailView) context;
		if (intent.getAction().equals(ActionType.ACTION_REFRESH_CIRCLE_ITEM_DETAIL)) {
			mCircleItemDetailView.load();
		} 
	}

}
