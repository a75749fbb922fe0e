package com.garvefen.mobipower.circleview;

import android.app.Activity;
import android.content.Intent;

public class TabCollectionUtil {
	public static void startService(Activity context){
		if (MobiService.mTabCollection == null) {
			// The service is created on this (main) thread once the caller returns, so no wait
			// here could see it: callers check the collection for null.
			context.startService(new Intent(context, MobiService.class));
		}
	}
}
