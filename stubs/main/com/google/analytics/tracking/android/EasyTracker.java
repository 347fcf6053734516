// Stand-in for com.google.analytics.tracking.android.EasyTracker of Google Analytics for Android v3
// (not served by any registry here). It accepts the calls and sends no hit.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public class EasyTracker {
	private static EasyTracker sInstance;

	public static EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void set(String key, String value) {
	}

	public void send(Map<String, String> params) {
	}
}
