/*
 * Shows the third-party binding layout and calls MobiApplication.setMIUI6 on this activity; it has
 * no listeners or state of its own.
 */
package com.garvefen.mobipower.activity;

import android.os.Bundle;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;

public class ThirdPartyBindActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_party_bind_layout);
		
		MobiApplication.setMIUI6(this);
	}
}
