/*
 * Plays a video on a Google Cast receiver through RemoteMediaPlayer and reports progress through
 * the Player callback. prepare builds a buffered HLS MediaInfo whose URLs point at this device's
 * local server, and attaches JSON custom data that carries this device's id. The load result
 * arrives in mPrepareCallback, which marks the player prepared, applies any pending play request
 * and calls onPrepared. Receiver status updates then drive isPlaying, completion, errors, seek
 * completion and the check for another sender taking over. setCallback must run before any status
 * reply arrives, because the constructor's requestStatus and every listener call mCallback
 * directly.
 */
package com.tortetro.zimly.cast;

import android.net.Uri;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.tortetro.util.Logger;
import com.tortetro.zimly.App;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.data.remote.RVideo;
import com.tortetro.zimly.data.remote.RemoteDataConnector;
import com.tortetro.zimly.ui.playback.Player;

import java.io.IOException;

import lib.zimly.cloud.nativeclass.IpInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CastMediaPlayer implements Player {

	private static final String TAG = CastMediaPlayer.class.getSimpleName();

	private GoogleApiClient mApiClient;

	private RemoteMediaPlayer mRemoteMediaPlayer;

	/**
	 * isPrepared becomes true after a successful load or a status reply of PLAYING or PAUSED. It
	 * is cleared by stop, error, completion and takeover, and it gates every command and getter.
	 */
	private boolean isPrepared;
	private boolean isPlaying;

	/**
	 * JSON of the media the receiver has loaded, refreshed whenever media info is available; its
	 * deviceId shows which sender loaded it.
	 */
	private JSONObject customData;

	private Callback mCallback;

	private int mJumpPosition;
	/**
	 * A pending play request, set from autoplay in prepare or by play() before the player is
	 * prepared, and consumed in mPrepareCallback.
	 */
	private boolean shouldPlay;

	/**
	 * Set when a seek is sent; the next PLAYING/NONE status update reports it as onSeekComplete
	 * and clears it.
	 */
	private boolean isSought;
	/**
	 * When set, the next seek completion is reported as onPrepared instead of onSeekComplete.
	 */
	private boolean shouldInvokePrepared;

	/**
	 * Adopts media already on the receiver, for example when rejoining a session: a PLAYING or
	 * PAUSED reply marks the player prepared and calls onPrepared, while any other state leaves
	 * everything unchanged.
	 */
	public void requestStatus() {
		Logger.d(TAG, "requestStatus");

		mRemoteMediaPlayer.requestStatus(mApiClient).setResultCallback(
				new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
					@Override
					public void onResult(final RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
						final MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
						if (mediaStatus == null) {
							Logger.d(TAG, "requestStatus: null");
							return;
						}

						MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
						if (mediaInfo != null) {
							Logger.d(TAG, "requestStatus:" + mediaInfo.getCustomData());
							customData = mediaInfo.getCustomData();
						} else {
							Logger.d(TAG, "requestStatus: mediaInfo-null");
						}

						Logger.d(TAG, "requestStatus:" + mediaStatus.getPlayerState() + " "
								+ mediaStatus.getIdleReason());
						if (mediaStatus.getPlayerState()
								== MediaStatus.PLAYER_STATE_PLAYING) {
							isPlaying = true;
						} else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
							isPlaying = false;
						} else {
							// Idle or buffering means there is nothing settled to attach to, so
							// onPrepared is not reported.
							return;
						}

						isPrepared = true;
						mCallback.onPrepared();
					}
				}
		);
	}

	/**
	 * The listeners are registered first, then the media namespace callbacks, so receiver replies
	 * reach mRemoteMediaPlayer before requestStatus asks for the current state.
	 */
	public CastMediaPlayer(final GoogleApiClient apiClient) {
		mApiClient = apiClient;

		mRemoteMediaPlayer = new RemoteMediaPlayer();
		mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {

			@Override
			public void onStatusUpdated() {
				Logger.d(TAG, "onStatusUpdated");
				MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
				if (mediaStatus == null) {
					Logger.d(TAG, "onStatusUpdated: null");
					return;
				}

				MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
				if (mediaInfo != null) {
					customData = mediaInfo.getCustomData();
				}

				Logger.d(TAG, "onStatusUpdated:" + mediaStatus.getPlayerState() + " "
						+ mediaStatus.getIdleReason());

				try {
					// BUFFERING and IDLE leave isPlaying as it was.
					if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
						isPlaying = true;
					} else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
						isPlaying = false;
					}

					// Only ERROR and FINISHED end the session; other idle reasons are ignored. The
					// return skips the takeover and seek checks for every idle state.
					if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
						if (mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_ERROR) {
							Logger.d(TAG, "onStatusUpdated-onError:"
									+ mediaStatus.getIdleReason());
							isPrepared = false;
							mCallback.onError(mediaStatus.getIdleReason());
						} else if (mediaStatus.getIdleReason()
								== MediaStatus.IDLE_REASON_FINISHED) {
							Logger.d(TAG, "onStatusUpdated-onCompletion");
							isPrepared = false;
							mCallback.onCompletion();
						}
						return;
					}

					if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING
							&& mediaStatus.getIdleReason()
							== MediaStatus.IDLE_REASON_INTERRUPTED) {
						Logger.d(TAG, "onStatusUpdated-onInterrupted:"
								+ mediaStatus.getIdleReason());
						// Buffering interruptions before this player is prepared are not reported.
						if (!isPrepared) {
							return;
						}
						// Another device took over the receiver
						try {
							// customData was just refreshed from the receiver's media info, so a
							// load by another sender carries that sender's deviceId. A missing key
							// or missing customData reports nothing.
							String deviceId = customData.getString("deviceId");
							if (!App.sDeviceId.equals(deviceId)) {
								isPrepared = false;
								mCallback.onError(MediaStatus.IDLE_REASON_INTERRUPTED);
							}
						} catch (JSONException | NullPointerException e) {
						}

					}

					if (isSought && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
							&& mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_NONE) {
						isSought = false;
						// The seek here is the one started by mPrepareCallback, so it finishes
						// preparation rather than counting as a user seek.
						if (shouldInvokePrepared) {
							mCallback.onPrepared();
							shouldInvokePrepared = false;
							return;
						}
						mCallback.onSeekComplete();
					}
				} catch (NullPointerException e) {
				}
			}
		});

		// Metadata changes are only logged; state is driven by the status listener.
		mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
			@Override
			public void onMetadataUpdated() {
				Logger.d(TAG, "onMetadataUpdated");

				MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
				if (mediaInfo != null) {
					Logger.d(TAG, "onMetadataUpdated:" + isPrepared + " "
							+ mediaInfo.getContentId());
				}
			}
		});

		try {
			Cast.CastApi.setMessageReceivedCallbacks(mApiClient,
					mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
		} catch (IOException e) {
		}

		requestStatus();

	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * Returns null until some media info has been read from the receiver.
	 */
	public JSONObject getCustomData() {
		return customData;
	}

	/**
	 * Handles the load result. On success it syncs isPlaying from the receiver status and then
	 * either seeks or plays before reporting onPrepared. On failure it reports code 1, the same
	 * code prepare uses.
	 */
	private ResultCallback<RemoteMediaPlayer.MediaChannelResult> mPrepareCallback
			= new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
		@Override
		public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
			Logger.d(TAG, "ResultCallback: " + mediaChannelResult.getStatus().isSuccess());
			if (mediaChannelResult.getStatus().isSuccess()) {
				isPrepared = true;
				Logger.d(TAG, "onResult: " + isPlaying);

				final MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
				if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
					isPlaying = true;
				}
				if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
					isPlaying = false;
				}

				Logger.d(TAG, "onResult2: " + isPlaying);

				if (mJumpPosition > 0) { // should seek
					seekTo(mJumpPosition, shouldPlay);
					shouldInvokePrepared = true;
					mJumpPosition = 0;
				} else {
					// This also honours a play() call made while the load was still pending.
					if (shouldPlay) {
						play();
						shouldPlay = false;
						Logger.d(TAG, "onResult - isPlaying: " + isPlaying);
					}

					MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
					if (mediaInfo != null) {
						customData = mediaInfo.getCustomData();
					}

					mCallback.onPrepared();
				}
			} else {
				isPrepared = false;
				mCallback.onError(1);
			}
		}

	};

	@Override
	public void prepare(final Video video, final boolean autoplay, final int pos) {
		// Pausing the current media before loading a new one.
		if (isPrepared) {
			// Pause current playback
			pause();
		}

		// Only RVideo is supported; any other Video type throws ClassCastException here.
		RVideo rVideo = (RVideo) video;

		// Build into MediaMetadata
		MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		mediaMetadata.putString(MediaMetadata.KEY_TITLE, video.getTitle());

		IpInfo info = DataService.getLocalIp();
		String host = info.ip + ":" + info.port;
		// This local shadows the field; the field is filled only once the receiver reports its
		// media info back.
		JSONObject customData = new JSONObject();
		try {
			customData.put("caption", getCaptionPath(host, rVideo));
			customData.put("key", rVideo.getKey());
			customData.put("serverId", RemoteDataConnector.sServerId);
			customData.put("serverIp", info.ip);
			customData.put("serverPort", info.port);
			customData.put("deviceId", App.sDeviceId);
		} catch (JSONException e) {
		}

		// Build into MediaInfo
		MediaInfo mediaInfo = new MediaInfo.Builder(getPlayPath(host, rVideo))
				.setContentType("application/x-mpegurl")
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setCustomData(customData)
				.setMetadata(mediaMetadata)
				.build();

		try {
			// shouldPlay is set before load so that mPrepareCallback sees it.
			shouldPlay = autoplay;
			mRemoteMediaPlayer.load(mApiClient, mediaInfo, autoplay, pos)
					.setResultCallback(mPrepareCallback);
		} catch (IllegalStateException e) {
			// An IllegalStateException thrown by load is reported like a failed load, with code 1.
			isPrepared = false;
			mCallback.onError(1);
		}
	}

	/**
	 * @param host  same to {@link #getPlayPath(String, RVideo)}
	 * @param video target video
	 * @return path
	 */
	public static String getCaptionPath(final String host, final RVideo video) {
		Uri uri = new Uri.Builder()
				.scheme("http")
				.encodedAuthority(host)
				.appendPath("subtitle")
				.appendQueryParameter("hash", video.getFileHash())
				.appendQueryParameter("type", "vtt")
				.build();
		assert uri != null;
		String path = uri.toString();
		return path;
	}

	/**
	 * @param host  {@code [ip]:[port]}
	 * @param video target video
	 * @return path
	 */
	public static String getPlayPath(final String host, final RVideo video) {
		String hash = video.getFileHash();
		Uri uri = new Uri.Builder()
				.scheme("http")
				.encodedAuthority(host)
				.appendPath(hash)
				.appendPath("hd")
				.appendEncodedPath(hash + ".m3u8")
				.build();

		assert uri != null;
		String path = uri.toString();
		return path;
	}

	@Override
	public void play() {
		// When the player is not ready, the request is remembered in shouldPlay instead of being
		// sent. isPlaying is set right away, without waiting for a status update.
		if (isPrepared && mApiClient.isConnected()) {
			mRemoteMediaPlayer.play(mApiClient);
			isPlaying = true;
		} else {
			shouldPlay = true;
		}
	}

	@Override
	public void pause() {
		// Ignored when the player is not prepared or not connected.
		if (isPrepared && mApiClient.isConnected()) {
			mRemoteMediaPlayer.pause(mApiClient);
			isPlaying = false;
		}
	}

	@Override
	public void stop() {
		// isPrepared is cleared before stop is sent, so later commands are ignored until the next
		// prepare.
		if (isPrepared && mApiClient.isConnected()) {
			isPrepared = false;
			mRemoteMediaPlayer.stop(mApiClient);
		}
	}

	@Override
	public void seekTo(final int msec, final boolean autoPlay) {
		if (isPrepared && mApiClient.isConnected()) {
			// autoPlay resumes playback after the seek; otherwise the play or pause state stays
			// unchanged. The follow-up requestStatus is RemoteMediaPlayer's own, not this class's,
			// so it only triggers a status update for the isSought check and never calls
			// onPrepared directly.
			mRemoteMediaPlayer.seek(mApiClient, msec, autoPlay
					? RemoteMediaPlayer.RESUME_STATE_PLAY
					: RemoteMediaPlayer.RESUME_STATE_UNCHANGED).setResultCallback(
					new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
						@Override
						public void onResult(
								final RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
							mRemoteMediaPlayer.requestStatus(mApiClient);
						}
					}
			);
			// Set only when the seek is actually sent, so an ignored seek never produces a
			// completion callback.
			isSought = true;
		}
	}

	public boolean isPrepared() {
		return isPrepared;
	}

	@Override
	public boolean isPlaying() {
		return isPrepared && isPlaying;
	}

	@Override
	public int getCurrentPosition() {
		// Positions and durations are milliseconds truncated to int, and 0 when the player is not
		// prepared.
		return isPrepared ? (int) mRemoteMediaPlayer.getApproximateStreamPosition() : 0;
	}

	@Override
	public int getDuration() {
		return isPrepared ? (int) mRemoteMediaPlayer.getStreamDuration() : 0;
	}
}
