// Stand-in for com.google.android.apps.analytics.SPGATracker, a Google Analytics v1 tracker of the SP SDK's build
// (not served by any registry here). It accepts the calls and sends nothing.
package com.google.android.apps.analytics;

public class SPGATracker {
	private static final SPGATracker sInstance = new SPGATracker();

	public static SPGATracker getInstance() {
		return sInstance;
	}

	public void trackPageView(String pageUrl) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public boolean dispatch() {
		return true;
	}
}
