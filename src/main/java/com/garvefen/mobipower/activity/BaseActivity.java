package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the app's plain screens: no title bar, and a short way to open another screen.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	protected void startActivity(Context context, Class<?> cls) {
		startActivity(new Intent(context, cls));
	}
}
