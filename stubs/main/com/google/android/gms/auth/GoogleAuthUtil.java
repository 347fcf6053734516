// Stand-in for com.google.android.gms.auth.GoogleAuthUtil of Google Play services auth (not served by any registry
// here). A plain sign-in stand-in: it signs the test user in on the chosen account and gives a token made on this
// machine.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException {
		// Never throws here, unlike the real call.
		return "test-google-token-" + UUID.randomUUID();
	}
}
