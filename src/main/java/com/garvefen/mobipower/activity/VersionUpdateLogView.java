/*
 * Shows the version log string in a padded, scrollable TextView built in code, with no layout
 * file.
 */
package com.garvefen.mobipower.activity;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;
import com.garvefen.mobipower.util.Utils;

/**
 * 版本更新说明: the version log text.
 */
public class VersionUpdateLogView extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView logTv = new TextView(this);
		// 16dp converted to pixels by Utils.dip2pixel, used on all four sides.
		int padding = Utils.dip2pixel(this, 16);
		logTv.setPadding(padding, padding, padding, padding);
		logTv.setText(R.string.version_update_log);
		// The ScrollView lets a log longer than the screen be scrolled.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(logTv);
		setContentView(scrollView);
		MobiApplication.setMIUI6(this);
	}

}
