/*
 * Turns a result ContentValues from the service into a UI refresh broadcast. The type code chooses
 * which broadcast, and it is sent through the given MobiService.
 */
package com.garvefen.mobipower.circleview;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.garvefen.mobipower.util.MyLog;

public class ActionFactory {
	private static final String TAG = "ActionFactory";
	/**
	 * Static, and overwritten on every handleAction call with the latest context.
	 */
	private static MobiService mService;

	public static void handleAction(ContentValues res, int type,
			Context ct) {

		// Any Throwable is caught and logged, and nothing propagates. This covers a failed
		// MobiService cast or a missing key that unboxes to null, and in those cases no broadcast
		// is sent.
		try {
			mService = (MobiService) ct;
			switch (type) {
			case UIActionReceiver.TYPE_CIRCLE_LIST: {
				Intent myIntent = new Intent(
						ActionType.ACTION_REFRESH_CIRCLE_LIST);
				boolean request = res.getAsBoolean("request");
				int list_type = res.getAsInteger("type");
				// is_all is read and forwarded only for requests; e.g. request=false sends just
				// list_type and request.
				if (request) {
					boolean is_all = res.getAsBoolean("is_all");
					myIntent.putExtra("is_all", is_all);
				}
				myIntent.putExtra("list_type", list_type);
				myIntent.putExtra("request", request);
				mService.sendBroadcast(myIntent);
				break;
		    }
			case UIActionReceiver.TYPE_CIRCLE_ITEM_COMMENT: {
				Intent myIntent = new Intent(
						ActionType.ACTION_REFRESH_CIRCLE_ITEM_DETAIL);
				int status_code = res.getAsInteger("status_code");
				myIntent.putExtra("status_code", status_code);
				mService.sendBroadcast(myIntent);
				break;
			}
			case UIActionReceiver.TYPE_CIRCLE_ITEM_INFO_COUNTS: {
				MyLog.e(TAG,"UIActionReceiver.TYPE_CIRCLE_ITEM_INFO_COUNTS");
				Intent myIntent = new Intent(
						ActionType.ACTION_REFRESH_CIRCLE_ITEM_COUNTS_INFO);
				mService.sendBroadcast(myIntent);
				break;
			}
			default:
				// Unknown type codes are logged and send nothing.
				MyLog.e(TAG, "ActionFactory - createAction(): unsolved type!"
						+ type);
				break;
			}
		} catch (Throwable t) {
			MyLog.e(TAG, "ActionFactory - createAction()", t);
		}
	}

}
