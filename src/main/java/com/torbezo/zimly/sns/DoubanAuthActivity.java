/*
 * Puts the authorize parameters on the launching intent before the base web view activity starts.
 * On the redirect, it hands the code to SnsLogin.finish with an exchange: the code becomes an
 * AccessToken, and the token becomes the result intent. The static helpers store or drop that one
 * key.
 */
package com.torbezo.zimly.sns;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torbezo.lib.account.OAuthWebViewActivity;
import com.torbezo.zimly.sns.oauth.AccessToken;
import com.torbezo.zimly.sns.oauth.DoubanOAuth;

/**
 * Douban sign-in in a web view (DoubanOAuth's code flow): the redirect's code is exchanged for a
 * token, and RESULT_OK returns the Douban user id, the one name it gives, as "doubanDisplayName".
 */
public class DoubanAuthActivity extends OAuthWebViewActivity {
	private static final String KEY_NAME = "doubanDisplayName";
	private static final String API_KEY = "zimly";
	private static final String CALLBACK = "zimly-auth://douban";

	private final DoubanOAuth mOAuth = new DoubanOAuth(CALLBACK, API_KEY, API_KEY, "zimly-secret");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are added before super.onCreate so they are on the intent when the base class
		// starts.
		getIntent().putExtra(BASE_URI, DoubanOAuth.URI_AUTHORIZE).putExtra(CLIENT_ID, API_KEY)
				.putExtra(REDIRECT_URI, CALLBACK).putExtra(SCOPE, "shuo_basic_r,shuo_basic_w").putExtra(STATE, "")
				.putExtra(EXTRA_PARAMETERS, "response_type=code");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onRedirect(Uri uri) {
		// A redirect without a code passes false, and the login is not treated as a success.
		final String code = uri.getQueryParameter("code");
		SnsLogin.finish(this, code != null, new SnsLogin.Exchange() {
			AccessToken token() {
				return mOAuth.makeAccessToken(code);
			}

			Intent result(AccessToken token) {
				// A failed exchange gives a null token and so a null result; otherwise the token's
				// user id is returned as the display name.
				return token == null ? null : new Intent().putExtra(KEY_NAME, token.getUserId());
			}
		});
	}

	public static void saveLoginData(Context context, Intent data) {
		SnsLogin.save(context, data, KEY_NAME);
	}

	public static void clearLoginData(Context context) {
		SnsLogin.clear(context, KEY_NAME);
	}
}
