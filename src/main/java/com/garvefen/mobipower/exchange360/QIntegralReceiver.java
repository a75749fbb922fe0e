/*
 * Parses each received broadcast into a QihooIntegralInfo and calls its displayInfo. When the
 * info's type is 5, it also shows a long toast with the granted credit. Intents that parse to null
 * are ignored.
 */
package com.garvefen.mobipower.exchange360;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.qihoo.gamead.QihooIntegralInfo;

public class QIntegralReceiver extends BroadcastReceiver {

    private static final String TAG = "QIntegralReceiver";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null result means the intent carried nothing parseable, so no toast is shown.
        QihooIntegralInfo info = QihooIntegralInfo.parse(ctx, intent);
        if (null != info) {
            info.displayInfo();

            // type 5: an app was activated
            if (5 == info.getType()) {
                String text = "亲，您成功激活了一个应用，赠送: " + info.getCredit();
                Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
            }
        }
    }
}
