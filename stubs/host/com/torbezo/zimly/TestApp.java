// Stand-in (host side) for the device's part of the app's start: Robolectric runs this subclass in
// place of the manifest's Application (its naming rule: "Test" + the class's simple name, same
// package). As a device does, it gives the app an ANDROID_ID (a random 64-bit hex number, as a device
// makes on first boot), no Play services, libzimly with no connection, and its network, the remote servers up
// (LocalServer, fresh for each device), and, as each new process, the app's prefs manager unset; then App.onCreate
// runs unchanged.
package com.torbezo.zimly;

import android.provider.Settings;

import java.security.SecureRandom;

import com.tortetro.zimly.host.LocalServer;
import com.tortetro.zimly.host.ShadowPlayServices;
import com.tortetro.zimly.host.ShadowZCore;

public class TestApp extends App {
	/**
	 * Static: devices made in one JVM share it; each real device has its own.
	 */
	private static final String ANDROID_ID = Long.toHexString(new SecureRandom().nextLong());
	/** The servers outside stay up while the app's process ends and starts again (ZimlyHost). */
	private boolean mNetworkUp;

	@Override
	public void onCreate() {
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		// A process starts with the app's statics unset: its one prefs manager then reads this device's preferences
		// (the JVM keeps a class's statics from an earlier test's device).
		try {
			java.lang.reflect.Field prefs = lib.zimly.cloud.SharedPreferenceManager.class.getDeclaredField("instance");
			prefs.setAccessible(true);
			prefs.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		if (!mNetworkUp) {
			ShadowPlayServices.reset();
			ShadowZCore.reset();
			LocalServer.start();
			mNetworkUp = true;
		}
		super.onCreate();
	}
}
