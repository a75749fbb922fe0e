/*
 * Shows a warning dialog layout whose only wired control, the ensure button, closes the activity;
 * it keeps no state and returns no result.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garvefen.mobipower.R;

public class WarningDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_input_warning_layout);
		findViewById(R.id.ensure_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
