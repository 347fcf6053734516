package com.tortetro.zimly.ui.playback;

import android.widget.VideoView;

import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.data.local.LVideo;

/**
 * The player VideoPlayback drives: the cast device through CastService while one is selected,
 * otherwise the local VideoView. A video of the device is not cast (VideoPlayback tells the user
 * so) and plays on the VideoView. Both report to the same callback.
 */
public class WrapperPlayer {

	private final CastService mCastService;
	private final VideoViewPlayer mVideoViewPlayer;
	private Video mVideo;

	public WrapperPlayer(CastService castService, VideoView videoView, Player.Callback callback) {
		mCastService = castService;
		// This callback stays on the shared CastService until release() clears it.
		mCastService.setCallback(callback);
		mVideoViewPlayer = new VideoViewPlayer(videoView, callback);
	}

	public boolean isRemoteDisplay() {
		// Decided on every call, so selecting or dropping a device mid-video changes which player
		// the next command reaches.
		return mCastService.getSelectedDevice() != null && !(mVideo instanceof LVideo);
	}

	private Player getPlayer() {
		return isRemoteDisplay() ? mCastService : mVideoViewPlayer;
	}

	public void load(Video video, boolean autoPlay, int playPosition) {
		// Set before getPlayer, which checks the video's type to pick the player.
		mVideo = video;
		getPlayer().prepare(video, autoPlay, playPosition);
	}

	public void play() {
		getPlayer().play();
	}

	public void pause() {
		getPlayer().pause();
	}

	public void stop() {
		getPlayer().stop();
	}

	public void seekTo(int msec, boolean autoPlay) {
		getPlayer().seekTo(msec, autoPlay);
	}

	public boolean isPlaying() {
		return getPlayer().isPlaying();
	}

	public int getCurrentPosition() {
		return getPlayer().getCurrentPosition();
	}

	/**
	 * Detaches the callback from CastService, which outlives the screen.
	 */
	public void release() {
		mCastService.setCallback(null);
		mVideoViewPlayer.release();
	}
}
