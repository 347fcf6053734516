// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException of Google Play services auth (not served by
// any registry here).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {
	private Intent mIntent;

	public Intent getIntent() {
		return mIntent;
	}
}
