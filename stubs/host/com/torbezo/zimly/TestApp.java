// Stand-in (host side) for the device's part of the app's start: Robolectric runs this subclass in
// place of the manifest's Application (its naming rule: "Test" + the class's simple name, same
// package). As a device does, it gives the app an ANDROID_ID (a random 64-bit hex number, as a device
// makes on first boot), then App.onCreate runs unchanged.
package com.torbezo.zimly;

import android.provider.Settings;

import java.security.SecureRandom;

public class TestApp extends App {
	private static final String ANDROID_ID = Long.toHexString(new SecureRandom().nextLong());

	@Override
	public void onCreate() {
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		super.onCreate();
	}
}
