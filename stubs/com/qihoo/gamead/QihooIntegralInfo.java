/* Stand-in for Qihoo 360's QihooIntegralInfo: reads a "com.qihoo.gamead.INTEGRAL" broadcast's
 * extras "type" and "credit" (a credit award; type 5 = an app was activated). */
package com.qihoo.gamead;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class QihooIntegralInfo {

	public static final String ACTION = "com.qihoo.gamead.INTEGRAL";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_CREDIT = "credit";

	private final int type;
	private final int credit;

	private QihooIntegralInfo(int type, int credit) {
		this.type = type;
		this.credit = credit;
	}

	/** The award the broadcast carries, or null when it is not one. */
	public static QihooIntegralInfo parse(Context context, Intent intent) {
		if (intent == null || !ACTION.equals(intent.getAction()) || !intent.hasExtra(EXTRA_TYPE)) {
			return null;
		}
		return new QihooIntegralInfo(intent.getIntExtra(EXTRA_TYPE, 0), intent.getIntExtra(EXTRA_CREDIT, 0));
	}

	public void displayInfo() {
		Log.i("QihooIntegralInfo", "type " + type + ", credit " + credit);
	}

	public int getType() {
		return type;
	}

	public int getCredit() {
		return credit;
	}
}
