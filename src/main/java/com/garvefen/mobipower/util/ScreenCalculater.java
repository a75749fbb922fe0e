/*
 * Runnable that, when run, reads the activity window's visible display frame into a Rect and reads
 * the display's horizontal and vertical dpi, printing any exception instead of throwing it.
 */
package com.garvefen.mobipower.util;

import android.app.Activity;
import android.graphics.Rect;

public class ScreenCalculater implements Runnable {
    private Activity _activity;

    public ScreenCalculater(final Activity activity) {
        _activity = activity;
    }

    @Override
    public void run() {
        try {
            Rect rect = new Rect();
            _activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

            float xdpi = _activity.getResources().getDisplayMetrics().xdpi;
            float ydpi = _activity.getResources().getDisplayMetrics().ydpi;
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
