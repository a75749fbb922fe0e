/*
 * Opens the address in Constants.HOST in a full-screen WebView built in code.
 */
package com.garvefen.mobipower.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.util.Constants;

/**
 * 官方网站: the app's website (its server's address, Constants.HOST) in a WebView.
 */
public class OfficialWebsiteView extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		MobiApplication.setMIUI6(this);
		// With a WebViewClient set, followed links load inside this WebView rather than in an
		// outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Constants.HOST);
	}

}
