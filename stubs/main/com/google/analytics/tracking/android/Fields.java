// Stand-in for com.google.analytics.tracking.android.Fields of Google Analytics for Android v3
// (not served by any registry here).
package com.google.analytics.tracking.android;

public class Fields {
	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
