// Stand-in for com.google.android.gms.cast.RemoteMediaPlayer of Google Play services cast (not served by any registry
// here). A plain stand-in for the media channel of the cast receiver on this machine: it keeps the receiver's media
// session (loaded MediaInfo, play state, position) and reports each change through getMediaStatus() and its
// listeners on the main looper, as a device's status messages would. It reads no stream, so the stream's
// duration stays unknown and the position runs with the clock while playing.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.Cast.MessageReceivedCallback;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements MessageReceivedCallback {
	public static final int RESUME_STATE_UNCHANGED = 0;
	public static final int RESUME_STATE_PLAY = 1;

	// The receiver's media session, one per machine, outlives the senders' players.
	static MediaInfo sMediaInfo;
	private static int sPlayerState = MediaStatus.PLAYER_STATE_IDLE;
	private static int sIdleReason = MediaStatus.IDLE_REASON_NONE;
	private static long sPosition;
	private static long sPositionTime;

	private OnStatusUpdatedListener mStatusListener;
	private OnMetadataUpdatedListener mMetadataListener;

	public interface OnStatusUpdatedListener {
		void onStatusUpdated();
	}

	public interface OnMetadataUpdatedListener {
		void onMetadataUpdated();
	}

	public interface MediaChannelResult extends Result {
	}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
		mStatusListener = listener;
	}

	public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
		mMetadataListener = listener;
	}

	public String getNamespace() {
		return "urn:x-cast:com.google.cast.media";
	}

	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
	}

	public MediaStatus getMediaStatus() {
		return sMediaInfo == null ? null : new MediaStatus(sPlayerState, sIdleReason);
	}

	public MediaInfo getMediaInfo() {
		return sMediaInfo;
	}

	public long getApproximateStreamPosition() {
		return sPlayerState == MediaStatus.PLAYER_STATE_PLAYING ? sPosition + SystemClock.elapsedRealtime() - sPositionTime : sPosition;
	}

	public long getStreamDuration() {
		return MediaInfo.UNKNOWN_DURATION;
	}

	public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient apiClient) {
		return report(apiClient, false);
	}

	public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
		sMediaInfo = mediaInfo;
		setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, playPosition);
		return report(apiClient, true);
	}

	public PendingResult<MediaChannelResult> play(GoogleApiClient apiClient) {
		setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, getApproximateStreamPosition());
		return report(apiClient, false);
	}

	public PendingResult<MediaChannelResult> pause(GoogleApiClient apiClient) {
		setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, getApproximateStreamPosition());
		return report(apiClient, false);
	}

	public PendingResult<MediaChannelResult> stop(GoogleApiClient apiClient) {
		setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, getApproximateStreamPosition());
		return report(apiClient, false);
	}

	public PendingResult<MediaChannelResult> seek(GoogleApiClient apiClient, long position, int resumeState) {
		setState(resumeState == RESUME_STATE_PLAY ? MediaStatus.PLAYER_STATE_PLAYING : sPlayerState, MediaStatus.IDLE_REASON_NONE, position);
		return report(apiClient, false);
	}

	private static void setState(int playerState, int idleReason, long position) {
		sPlayerState = playerState;
		sIdleReason = idleReason;
		sPosition = position;
		sPositionTime = SystemClock.elapsedRealtime();
	}

	/** The receiver's status message: the listeners hear it first, then the request's result arrives. */
	private PendingResult<MediaChannelResult> report(GoogleApiClient apiClient, final boolean metadataChanged) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> {
			if (metadataChanged && mMetadataListener != null) {
				mMetadataListener.onMetadataUpdated();
			}
			if (mStatusListener != null) {
				mStatusListener.onStatusUpdated();
			}
		});
		MediaChannelResult result = () -> Status.RESULT_SUCCESS;
		return PendingResults.immediatePendingResult(result, apiClient);
	}

	/** The receiver app stopped: its media session ends. */
	static void endSession() {
		sMediaInfo = null;
		setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE, 0);
	}
}
