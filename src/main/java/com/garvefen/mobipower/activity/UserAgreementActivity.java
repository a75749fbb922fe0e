/*
 * Shows the user agreement layout; the back icon closes it.
 */
package com.garvefen.mobipower.activity;

import android.os.Bundle;
import android.view.View;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;

/**
 * Shows the user agreement (opened from the register screens).
 */
public class UserAgreementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement_layout);
		MobiApplication.setMIUI6(this);
		// Finishing returns to the screen that opened the agreement.
		findViewById(R.id.back_icon_iv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
