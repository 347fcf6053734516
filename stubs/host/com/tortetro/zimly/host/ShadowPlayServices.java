// Stand-in (host side) for the device's Google Play services app: Robolectric's device has none, and the served
// basement library would check the installed app's Google signature, which no app here has. So the host answers
// the availability check itself: missing (SERVICE_MISSING, as on a device without it) until the harness installs
// Play services for a run (ZimlyHost.installPlayServices).
package com.tortetro.zimly.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServices {
	private static boolean sInstalled;

	static void install() {
		sInstalled = true;
	}

	@Resetter
	public static void reset() {
		sInstalled = false;
	}

	@Implementation
	public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
		return sInstalled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}
}
