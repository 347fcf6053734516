// Stand-in (host side) for the device's Google Play services app: Robolectric's device has none, and the served
// basement library would check the installed app's Google signature, which no app here has. So the host answers
// the availability check itself: missing (SERVICE_MISSING, as on a device without it) until the harness installs
// Play services for a run (ZimlyHost.installPlayServices). Installed, it also answers the one screen of its own that
// the app starts: the account chooser, with the device's one Google account (picked at once, as a device does
// when there is only one).
package com.tortetro.zimly.host;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServices {
	/** The device's Google account. */
	public static final String ACCOUNT = "google.test.user@example.com";
	private static final String CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

	private static boolean sInstalled;

	static void install() {
		sInstalled = true;
	}

	/** A new device has none (Robolectric's resetters do not run for the configured shadows). */
	public static void reset() {
		sInstalled = false;
	}

	@Implementation
	public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
		// minApkVersion is ignored: the real check can also answer SERVICE_VERSION_UPDATE_REQUIRED
		// or SERVICE_DISABLED, while this gives only SUCCESS or SERVICE_MISSING.
		return sInstalled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}

	/** Play services' answer (RESULT_OK data) to a screen of its own that the app started, or null for none. */
	static Intent answer(Intent request) {
		if (!sInstalled || !CHOOSE_ACCOUNT.equals(request.getAction())) {
			return null;
		}
		return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)
				.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
	}
}
