// Stand-in for com.google.android.gms.cast.MediaInfo of Google Play services cast (not served by any registry here).
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {
	public static final int STREAM_TYPE_BUFFERED = 1;
	/** The duration of a stream the receiver has not measured. */
	public static final long UNKNOWN_DURATION = -1;
	private final String mContentId;
	private JSONObject mCustomData;

	MediaInfo(String contentId) {
		mContentId = contentId;
	}

	public String getContentId() {
		return mContentId;
	}

	public JSONObject getCustomData() {
		return mCustomData;
	}

	public static class Builder {
		private final MediaInfo mMediaInfo;

		public Builder(String contentId) {
			mMediaInfo = new MediaInfo(contentId);
		}

		/**
		 * Dropped here, like stream type and metadata; Play services keeps them.
		 */
		public Builder setContentType(String contentType) {
			return this;
		}

		public Builder setStreamType(int streamType) {
			return this;
		}

		public Builder setCustomData(JSONObject customData) {
			mMediaInfo.mCustomData = customData;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			return this;
		}

		public MediaInfo build() {
			return mMediaInfo;
		}
	}
}
