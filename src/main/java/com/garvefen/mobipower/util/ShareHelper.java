/*
 * Shares one PNG file by its path through an ACTION_SEND intent with fixed subject and text,
 * letting the user pick the sending app in the system chooser.
 */
package com.garvefen.mobipower.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareHelper {
	public static void sendWithChosenClient(Context context,
			String file_path_name) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// Needed when context is not an Activity, since starting an activity from such a context
		// otherwise fails.
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.putExtra("address", "");
		sendIntent.putExtra("sms_body", "See attached picture");
		String[] mailto = { "" };
		sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Samplesoft 莫比动力");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Samplesoft Technology Create 莫比动力");
		sendIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file://" + file_path_name));
		sendIntent.setType("image/png");
		context.startActivity(Intent.createChooser(sendIntent, "请选择"));
	}
}
