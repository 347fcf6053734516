/*
 * Runs Twitter's three-step OAuth 1.0 sign-in. onCreate fetches a request token on a background
 * task and loads the authorize page in a WebView. The WebView client catches the callback URL and
 * hands it to onRedirect, which lets SnsLogin.finish trade the verifier and request token for an
 * access token. mRequestToken carries the first step's token and secret into the second, and it is
 * set only when the first step returned a token.
 */
package com.torbezo.zimly.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbezo.zimly.sns.oauth.AccessToken;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Twitter sign-in (OAuth 1.0, signed through AccessToken): a request token, the user's consent in
 * a web view, then the access token, whose screen name RESULT_OK returns as "twitterScreenName".
 */
public class TwitterAuthActivity extends Activity {
	private static final String KEY_NAME = "twitterScreenName";
	private static final String URI_REQUEST_TOKEN = "https://api.twitter.com/oauth/request_token";
	private static final String URI_AUTHORIZE = "https://api.twitter.com/oauth/authorize";
	private static final String URI_ACCESS_TOKEN = "https://api.twitter.com/oauth/access_token";
	private static final String CONSUMER_KEY = "zimly";
	private static final String CONSUMER_SECRET = "zimly-secret";
	/**
	 * Any URL the WebView is about to open that starts with this prefix is taken as the redirect
	 * back from Twitter.
	 */
	private static final String CALLBACK = "zimly-auth://twitter";

	private WebView mWebView;
	private AccessToken mRequestToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from trying to load the custom-scheme URL
				// itself.
				if (url.startsWith(CALLBACK)) {
					onRedirect(Uri.parse(url));
					return true;
				}
				return false;
			}
		});
		setContentView(mWebView);
		new AsyncTask<Void, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(Void... params) {
				// No token exists yet, so params(null) adds no oauth_token, and the signing key is
				// the consumer secret plus "&" with nothing after it.
				LinkedHashMap<String, String> request = params(null);
				request.put("oauth_callback", CALLBACK);
				return new AccessToken("POST", URI_REQUEST_TOKEN, request, CONSUMER_SECRET + "&");
			}

			@Override
			protected void onPostExecute(AccessToken requestToken) {
				// A reply without oauth_token means the first step failed, so the screen ends
				// cancelled before any page is shown.
				if (requestToken.getOauthToken() == null) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					mRequestToken = requestToken;
					// The token is put through Uri.encode because it becomes a query parameter of
					// the authorize URL.
					mWebView.loadUrl(URI_AUTHORIZE + "?oauth_token=" + Uri.encode(requestToken.getOauthToken()));
				}
			}
		}.execute();
	}

	private void onRedirect(Uri uri) {
		// A callback without oauth_verifier passes false as granted, so the screen ends cancelled
		// and no access-token request is made.
		final String verifier = uri.getQueryParameter("oauth_verifier");
		SnsLogin.finish(this, verifier != null, new SnsLogin.Exchange() {
			AccessToken token() {
				LinkedHashMap<String, String> request = params(mRequestToken.getOauthToken());
				request.put("oauth_verifier", verifier);
				// The signing key now joins the consumer secret and the request token's secret
				// with "&".
				return new AccessToken("POST", URI_ACCESS_TOKEN, request,
						CONSUMER_SECRET + "&" + mRequestToken.getOauthTokenSecret());
			}

			Intent result(AccessToken token) {
				// A null screen name gives a null result, which SnsLogin.finish turns into
				// RESULT_CANCELED.
				return token.getScreenName() == null ? null : new Intent().putExtra(KEY_NAME, token.getScreenName());
			}
		});
	}

	/** The OAuth parameters every signed request carries. */
	private static LinkedHashMap<String, String> params(String token) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("oauth_consumer_key", CONSUMER_KEY);
		// A random UUID without its dashes gives a 32-character nonce that is new for each
		// request; the timestamp is in whole seconds.
		params.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		if (token != null) {
			params.put("oauth_token", token);
		}
		params.put("oauth_version", "1.0");
		return params;
	}

	/**
	 * Copies the screen name from the RESULT_OK data into the default preferences and the shared
	 * cache.
	 */
	public static void saveLoginData(Context context, Intent data) {
		SnsLogin.save(context, data, KEY_NAME);
	}

	public static void clearLoginData(Context context) {
		SnsLogin.clear(context, KEY_NAME);
	}
}
