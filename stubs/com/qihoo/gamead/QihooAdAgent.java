/* Stand-in for Qihoo 360's game ad SDK (QihooAdAgent): takes the set-up calls and shows no ad. */
package com.qihoo.gamead;

import android.app.Activity;

public class QihooAdAgent {

	public static void init(Activity activity) {
	}

	public static void setActionBarColors(int backgroundColor, int textColor) {
	}

	public static void setDetailButtonColors(int normalColor, int pressedColor) {
	}

	public static void loadAd(Activity activity) {
	}
}
