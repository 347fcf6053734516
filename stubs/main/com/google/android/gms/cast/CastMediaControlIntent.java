// Stand-in for com.google.android.gms.cast.CastMediaControlIntent of Google Play services cast (not served by any
// registry here).
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
	/** The category prefix that the cast route on this machine answers to. */
	public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

	public static String categoryForRemotePlayback(String applicationId) {
		return CATEGORY_CAST + "_REMOTE_PLAYBACK/" + applicationId;
	}
}
