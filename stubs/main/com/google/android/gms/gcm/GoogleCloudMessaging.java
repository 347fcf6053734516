// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services GCM (not served by any
// registry here). Registration returns an id made on this machine, the same for the whole run.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final String REGISTRATION_ID = "test-gcm-registration-" + UUID.randomUUID();
	private static GoogleCloudMessaging sInstance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}

	public String register(String... senderIds) throws IOException {
		// Ignores the sender ids and never throws, unlike the real register.
		return REGISTRATION_ID;
	}
}
