// Stand-in for com.google.android.gms.cast.MediaMetadata of Google Play services cast (not served by any registry
// here).
package com.google.android.gms.cast;

public class MediaMetadata {
	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

	public MediaMetadata(int mediaType) {
	}

	/**
	 * Drops the value here; the real one keeps it.
	 */
	public void putString(String key, String value) {
	}
}
