// Stand-in for com.crashlytics.android.Crashlytics (not served by any registry here): accepts the call, reports nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	public static void start(Context context) {
	}
}
