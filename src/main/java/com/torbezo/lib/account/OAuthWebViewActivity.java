package com.torbezo.lib.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * OAuth 2 authorization in a WebView: loads BASE_URI with the client id, redirect uri, scope
 * (already encoded), state and EXTRA_PARAMETERS ("name=value&..."), and hands the redirect to
 * REDIRECT_URI to onRedirect instead of loading it. While a page under LOAD_START_URL (the
 * provider's sign-in submit) loads, a progress dialog is shown.
 */
public abstract class OAuthWebViewActivity extends Activity {
	public static final String BASE_URI = "BASE_URI";
	public static final String CLIENT_ID = "CLIENT_ID";
	public static final String REDIRECT_URI = "REDIRECT_URI";
	public static final String SCOPE = "SCOPE";
	public static final String STATE = "STATE";
	public static final String EXTRA_PARAMETERS = "EXTRA_PARAMETERS";
	public static final String LOAD_START_URL = "LOAD_START_URL";

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be started with extras. A null REDIRECT_URI makes the startsWith check below throw.
		Bundle extras = getIntent().getExtras();
		final String redirectUri = extras.getString(REDIRECT_URI);
		final String loadStartUrl = extras.getString(LOAD_START_URL);
		// SCOPE goes in as given; the other values are encoded here. EXTRA_PARAMETERS is appended
		// raw, so the caller encodes its values.
		String url = extras.getString(BASE_URI)
				+ "?client_id=" + Uri.encode(extras.getString(CLIENT_ID))
				+ "&redirect_uri=" + Uri.encode(redirectUri)
				+ "&scope=" + extras.getString(SCOPE)
				+ "&state=" + Uri.encode(extras.getString(STATE));
		if (extras.getString(EXTRA_PARAMETERS) != null) {
			url += "&" + extras.getString(EXTRA_PARAMETERS);
		}

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A prefix match: the redirect, with its query, is caught here and never loaded by
				// the WebView.
				if (url.startsWith(redirectUri)) {
					onRedirect(Uri.parse(url));
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The null check keeps a second dialog from opening when several loads under the
				// prefix start before one finishes.
				if (loadStartUrl != null && url.startsWith(loadStartUrl) && mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(OAuthWebViewActivity.this, null, null, true);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Any finished page closes the dialog, not only the one that opened it.
				dismissProgress();
			}
		});
		setContentView(webView);
		webView.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		// Dismissed before the window goes, or the dialog would leak it.
		dismissProgress();
		super.onDestroy();
	}

	private void dismissProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * The provider redirected to REDIRECT_URI; uri carries its answer (e.g. code, state or error).
	 */
	protected abstract void onRedirect(Uri uri);
}
