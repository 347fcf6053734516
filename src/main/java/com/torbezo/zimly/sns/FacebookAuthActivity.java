package com.torbezo.zimly.sns;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torbezo.lib.account.OAuthWebViewActivity;
import com.torbezo.zimly.sns.oauth.AccessToken;
import com.torbezo.zimly.sns.oauth.FacebookOAuth;

/**
 * Facebook sign-in in a web view (FacebookOAuth's web flow): on the redirect's code it fetches the
 * token, the user's id and name and friends, and returns them as RESULT_OK extras
 * (facebookDisplayName, facebookUserId, facebookFriends), which saveLoginData keeps under the same keys.
 */
public class FacebookAuthActivity extends OAuthWebViewActivity {
	/**
	 * Index 0 holds the display name, 1 the user id, 2 the friends; result, save and clear share
	 * this order.
	 */
	private static final String[] KEYS = {"facebookDisplayName", "facebookUserId", "facebookFriends"};
	private static final String APP_ID = "zimly";
	private static final String APP_SECRET = "zimly-secret";
	private static final String CALLBACK = "zimly-auth://facebook";

	private final FacebookOAuth mOAuth = new FacebookOAuth(CALLBACK, APP_ID, APP_ID, APP_SECRET);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The scope comes from the authorize address the helper builds, so both ask for the same
		// rights.
		Uri authorize = Uri.parse(mOAuth.getAuthorizeURI());
		getIntent().putExtra(BASE_URI, FacebookOAuth.URI_AUTHORIZE).putExtra(CLIENT_ID, APP_ID)
				.putExtra(REDIRECT_URI, CALLBACK).putExtra(SCOPE, authorize.getQueryParameter("scope"))
				.putExtra(STATE, "").putExtra(EXTRA_PARAMETERS, "display=touch");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onRedirect(Uri uri) {
		final String code = uri.getQueryParameter("code");
		SnsLogin.finish(this, code != null, new SnsLogin.Exchange() {
			AccessToken token() {
				return mOAuth.makeAccessToken(code);
			}

			Intent result(AccessToken token) {
				// No token, or a token without a user id, gives a null result.
				return token == null || token.getUserId() == null ? null : new Intent().putExtra(KEYS[0], token.getScreenName())
						.putExtra(KEYS[1], token.getUserId()).putExtra(KEYS[2], token.getSerializedFriends());
			}
		});
	}

	public static void saveLoginData(Context context, Intent data) {
		// The same keys as the result extras, so what RESULT_OK returns is what is kept.
		SnsLogin.save(context, data, KEYS);
	}

	public static void clearLoginData(Context context) {
		SnsLogin.clear(context, KEYS);
	}
}
