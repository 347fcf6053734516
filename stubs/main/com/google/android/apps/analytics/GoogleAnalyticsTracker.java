// Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker of Google Analytics for Android v1
// (not served by any registry here). It accepts the calls and sends nothing.
package com.google.android.apps.analytics;

public class GoogleAnalyticsTracker {
	public void trackPageView(String pageUrl) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void stop() {
	}
}
