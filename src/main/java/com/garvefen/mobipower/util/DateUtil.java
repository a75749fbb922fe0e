package com.garvefen.mobipower.util;

import java.util.Calendar;


public class DateUtil {
	public static boolean getSpecial() {
        Calendar calendar = Calendar.getInstance();
		int two_month = calendar.get(Calendar.MONTH);
		int two_day = calendar.get(Calendar.DAY_OF_MONTH);
		if (two_month == 11 && two_day >= 30 && two_day <= 31
				|| two_month == 0 && two_day >= 1 && two_day <= 4) {
			return true;
		} else {
			return false;
		}
	}
}
