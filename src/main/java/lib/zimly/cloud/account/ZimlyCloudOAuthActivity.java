package lib.zimly.cloud.account;

import android.content.Intent;
import android.net.Uri;

import com.torbezo.lib.account.OAuthWebViewActivity;

/**
 * Web sign-in for the relay: returns the authorization code of the redirect as RESULT_AUTH_TOKEN
 * (RESULT_OK), or RESULT_CANCELED with no token when the provider answers with an error.
 */
public class ZimlyCloudOAuthActivity extends OAuthWebViewActivity {
	public static final String RESULT_AUTH_TOKEN = "RESULT_AUTH_TOKEN";

	@Override
	protected void onRedirect(Uri uri) {
		// A redirect without a "code" parameter is taken as the provider's error answer.
		String code = uri.getQueryParameter("code");
		// The extra is attached even on cancel, with a null value.
		setResult(code == null ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra(RESULT_AUTH_TOKEN, code));
		// Any redirect ends the web sign-in, whatever its result.
		finish();
	}
}
