package com.garvefen.mobipower.circleview;

import android.app.Activity;
import android.content.Intent;

public class TabCollectionUtil {
	public static void startService(Activity context){
		if (MobiService.mTabCollection == null) {
			context.startService(new Intent(context, MobiService.class));
			try {
				new Thread();
				// Gives the newly started service one second before the caller goes on.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
