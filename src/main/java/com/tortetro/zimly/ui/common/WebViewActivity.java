package com.tortetro.zimly.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebViewClient;
import android.webkit.WebView;

/**
 * Shows the page of the extra URL under the extra TITLE; links open in the same view.
 */
public class WebViewActivity extends Activity {
	public static final String TITLE = WebViewActivity.class.getName() + ".TITLE";
	public static final String URL = WebViewActivity.class.getName() + ".URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getIntent().getCharSequenceExtra(TITLE));
		WebView webView = new WebView(this);
		// Without a WebViewClient a tapped link is handed to another app; with the default client,
		// links load in this same view.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(URL));
	}
}
