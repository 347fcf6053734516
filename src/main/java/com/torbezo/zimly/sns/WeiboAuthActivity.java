/*
 * Sets up the shared OAuth web view screen for Weibo by putting its extras on this activity's own
 * intent. On the redirect, SnsLogin.finish has WeiboOAuth build the token from the redirect URL
 * off the UI thread, and the user's screen name becomes the result.
 */
package com.torbezo.zimly.sns;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torbezo.lib.account.OAuthWebViewActivity;
import com.torbezo.zimly.sns.oauth.AccessToken;
import com.torbezo.zimly.sns.oauth.WeiboOAuth;

/**
 * Weibo sign-in in a web view (WeiboOAuth's token flow): the redirect carries the token and uid,
 * the user's screen name is fetched, and RESULT_OK returns it as "weiboDisplayName".
 */
public class WeiboAuthActivity extends OAuthWebViewActivity {
	private static final String KEY_NAME = "weiboDisplayName";
	private static final String APP_ID = "zimly";
	private static final String CALLBACK = "zimly-auth://weibo";

	private final WeiboOAuth mOAuth = new WeiboOAuth(CALLBACK, APP_ID, APP_ID, "zimly-secret");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These extras go on the intent before super.onCreate runs; response_type=token asks for
		// the token in the redirect's fragment, not as a code.
		getIntent().putExtra(BASE_URI, WeiboOAuth.URI_AUTHORIZE).putExtra(CLIENT_ID, APP_ID)
				.putExtra(REDIRECT_URI, CALLBACK).putExtra(SCOPE, "").putExtra(STATE, "")
				.putExtra(EXTRA_PARAMETERS, "response_type=token");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onRedirect(final Uri uri) {
		// Sign-in counts as granted only when the URI fragment holds "access_token="; a redirect
		// with no fragment ends cancelled with no network call.
		SnsLogin.finish(this, uri.getFragment() != null && uri.getFragment().contains("access_token="), new SnsLogin.Exchange() {
			AccessToken token() {
				// The whole redirect URL is passed on, so the token and uid are read from its
				// fragment.
				return mOAuth.makeAccessToken(uri.toString());
			}

			Intent result(AccessToken token) {
				// An Intent is always returned here, so the screen ends with RESULT_OK and
				// whatever screen name the token holds.
				return new Intent().putExtra(KEY_NAME, token.getScreenName());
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
