// Stand-in for com.google.android.gms.cast.MediaMetadata of Google Play services cast (not served by any registry
// here).
package com.google.android.gms.cast;

import android.os.Bundle;

public class MediaMetadata {
	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
	private final int mMediaType;
	private final Bundle mBundle = new Bundle();

	public MediaMetadata(int mediaType) {
		mMediaType = mediaType;
	}

	public void putString(String key, String value) {
		mBundle.putString(key, value);
	}
}
