// Stand-in for com.google.android.gms.cast.MediaStatus of Google Play services cast (not served by any registry
// here): one status report of the receiver's media session.
package com.google.android.gms.cast;

public final class MediaStatus {
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;
	public static final int IDLE_REASON_NONE = 0;
	public static final int IDLE_REASON_FINISHED = 1;
	public static final int IDLE_REASON_CANCELED = 2;
	public static final int IDLE_REASON_INTERRUPTED = 3;
	public static final int IDLE_REASON_ERROR = 4;
	private final int mPlayerState;
	private final int mIdleReason;

	MediaStatus(int playerState, int idleReason) {
		mPlayerState = playerState;
		mIdleReason = idleReason;
	}

	public int getPlayerState() {
		return mPlayerState;
	}

	public int getIdleReason() {
		return mIdleReason;
	}
}
