/*
 * Shows help by loading a fixed web page into a WebView when the screen opens.
 */
package com.garvefen.mobipower.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.garvefen.mobipower.MobiApplication;
import com.garvefen.mobipower.R;

public class HelpActivity extends BaseActivity{
	
	private WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_layout);
        MobiApplication.setMIUI6(this);
		mWebView = (WebView) findViewById(R.id.webview);
		
		// Any error from loading is only logged, leaving the WebView blank.
		try {
			mWebView.loadUrl("http://jingyan.baidu.com/article/4f34706ed2ba11e387b56d0c.html");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
