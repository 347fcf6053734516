// Stand-in for com.google.android.gms.cast.RemoteMediaPlayer of Google Play services cast (not served by any registry
// here). A plain stand-in for the media channel of the cast receiver on this machine: it keeps the receiver's media
// session (loaded MediaInfo, play state, position) and reports each change through getMediaStatus() and its
// listeners on the main looper, as a device's status messages would. It reads the HLS playlist it is given for the
// stream's length (a playlist it cannot read fails the load, the media idle with an error); it decodes nothing, so
// the position runs with the clock while playing, and the media ends (idle, finished) at its length, which the
// sender that attached last hears, as it hears another sender's media taking its place.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.Cast.MessageReceivedCallback;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RemoteMediaPlayer implements MessageReceivedCallback {
	public static final int RESUME_STATE_UNCHANGED = 0;
	public static final int RESUME_STATE_PLAY = 1;

	// The receiver's media session, one per machine, outlives the senders' players.
	static MediaInfo sMediaInfo;
	private static int sPlayerState = MediaStatus.PLAYER_STATE_IDLE;
	private static int sIdleReason = MediaStatus.IDLE_REASON_NONE;
	private static long sPosition;
	private static long sPositionTime;
	private static long sDuration = MediaInfo.UNKNOWN_DURATION;
	/** The sender's player that the receiver's own status messages go to: the one that attached last. */
	static RemoteMediaPlayer sAttached;
	private static Handler sClock;
	private static final Runnable END = () -> {
		setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED, sDuration);
		if (sAttached != null && sAttached.mStatusListener != null) {
			sAttached.mStatusListener.onStatusUpdated();
		}
	};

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
		return sDuration;
	}

	public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient apiClient) {
		return report(apiClient, false);
	}

	public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
		if (sMediaInfo != null && sAttached != null && sAttached != this && sAttached.mStatusListener != null) {
			// Another sender's media takes the place of the attached sender's, which hears of it: the receiver
			// buffers the new media (with its sender's data), the old one interrupted.
			sMediaInfo = mediaInfo;
			setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_INTERRUPTED, 0);
			sAttached.mStatusListener.onStatusUpdated();
		}
		sMediaInfo = mediaInfo;
		sDuration = length(mediaInfo.getContentId());
		if (sDuration == MediaInfo.UNKNOWN_DURATION) {
			setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR, 0);
			report(apiClient, true);
			MediaChannelResult failed = () -> new Status(CommonStatusCodes.ERROR);
			return PendingResults.immediatePendingResult(failed, apiClient);
		}
		setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, playPosition);
		return report(apiClient, true);
	}

	/** The length (ms) of the HLS stream at the address, the sum of its playlist's segments, or UNKNOWN_DURATION. */
	private static long length(String address) {
		// Reads the playlist on the calling thread, so load blocks here; the real load only sends
		// a request.
		try (InputStream in = new URL(address).openStream()) {
			double seconds = 0;
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (line.startsWith("#EXTINF:")) {
					seconds += Double.parseDouble(line.substring(8, line.indexOf(',')));
				}
			}
			return Math.round(seconds * 1000);
		} catch (IOException | RuntimeException e) {
			return MediaInfo.UNKNOWN_DURATION;
		}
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
		if (sClock == null || sClock.getLooper() != Looper.getMainLooper()) {
			sClock = new Handler(Looper.getMainLooper());
		}
		sClock.removeCallbacks(END);
		if (playerState == MediaStatus.PLAYER_STATE_PLAYING && sDuration != MediaInfo.UNKNOWN_DURATION) {
			sClock.postDelayed(END, Math.max(0, sDuration - position));
		}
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
		sDuration = MediaInfo.UNKNOWN_DURATION;
		setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE, 0);
	}
}
