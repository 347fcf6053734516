package com.torbezo.zimly.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.torbezo.swplayer.NomadSWPlayer;
import com.torbezo.zimly.content.ArrayPlayList;
import com.torbezo.zimly.content.PlayList;
import com.torbezo.zimly.content.PlayListManager;
import com.torbezo.zimly.content.SocialMovieProvider.UTMovie;

import java.util.ArrayList;

/**
 * Plays a list of YouTube movies through the software video player, on the surface and seek bar that
 * the showing screen hands in, with its notification. Its screens hear of it through local broadcasts:
 * BROADCAST_PLAYER_INIT, _LOADING, _PLAY (EXTRA_CURRENT_SONG_POSITION), _PAUSE and _OPEN_FAIL
 * ("message"). Started with ACTION_TOGGLE_PLAY_PAUSE or ACTION_NEXT, it does that. Times are in
 * seconds.
 */
public class PlayerService extends Service implements NomadSWPlayer.OnOpenedListener,
		NomadSWPlayer.OnCurrentDurationChangedListener, NomadSWPlayer.OnCompletionListener,
		NomadSWPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * One id, so each startForeground replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = 17;

	public enum PlayerState {
		STOPPED, LOADING, PLAYING, PAUSED
	}

	public class PlayerBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	private final PlayerBinder mBinder = new PlayerBinder();
	private final ArrayPlayList mPlayList = new ArrayPlayList();
	private NomadSWPlayer mPlayer;
	private PlayerState mState = PlayerState.STOPPED;
	private NomadSWPlayer.MODE mMode = NomadSWPlayer.MODE.YOUTUBE_HTTP_640x360_fps30;
	private int mGroupId = -1;
	/**
	 * Seconds to seek to once the next open completes; 0 starts from the beginning.
	 */
	private int mResumeSec;
	private PendingIntent mReturningPoint;
	private FrameLayout mSurfaceFrame;
	private GLSurfaceView mSurface;
	private SeekBar mSeekBar;
	private SeekBar.OnSeekBarChangeListener mSeekBarListener;
	private ZimlyNotification mNotification;
	private AudioFocusGetter mAudioFocusGetter;
	private LocalBroadcastManager mBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new NomadSWPlayer(this, false);
		mPlayer.setOnOpenedListener(this);
		mPlayer.setOnCurrentDurationChangedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mAudioFocusGetter = new AudioFocusGetter(this);
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action only returns.
		String action = intent == null ? null : intent.getAction();
		if ("ACTION_TOGGLE_PLAY_PAUSE".equals(action)) {
			if (mState == PlayerState.PLAYING) {
				pause();
			} else {
				play();
			}
		} else if ("ACTION_NEXT".equals(action)) {
			next();
		}
		// Not restarted after being killed; the play list lives only in memory.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops and leaves the foreground before the player is destroyed.
		stop();
		mPlayer.Destroy();
		super.onDestroy();
	}

	public PlayerState getState() {
		return mState;
	}

	public void addAllToPlayList(ArrayList<UTMovie> movies) {
		mPlayList.addAll(movies);
	}

	/** True when the play list holds these movies in this order. */
	public boolean checkPlayListEqual(ArrayList<UTMovie> movies) {
		// A null list or one of another length is unequal without comparing items.
		if (movies == null || movies.size() != mPlayList.size()) {
			return false;
		}
		for (int i = 0; i < movies.size(); i++) {
			// Item by item with UTMovie.equals, so order matters.
			if (!movies.get(i).equals(mPlayList.get(i))) {
				return false;
			}
		}
		return true;
	}

	public void clearPlayList() {
		mPlayList.clear();
	}

	public ArrayList<PlayListManager.MediaSpec> getPlayList() {
		return mPlayList.toArrayList();
	}

	public int getCurrentSongIndex() {
		return mPlayList.getCurrentIndex();
	}

	/** Plays the movie at index of the play list. */
	public void setCurrentSong(int index) {
		mPlayList.setCurrent(index);
		// Choosing a movie always starts it from the beginning.
		mResumeSec = 0;
		open();
	}

	public int getCurrentPosition() {
		return mPlayer.GetCurrentDuration();
	}

	public int getDuration() {
		return mPlayer.GetTotalDuration();
	}

	public int getGroupId() {
		return mGroupId;
	}

	public void setGroupId(int groupId) {
		mGroupId = groupId;
	}

	/** A new play list is in place: its screen shows the controls and, with play, the first movie plays. */
	public void initiailze(boolean play, NomadSWPlayer.MODE mode) {
		mMode = mode;
		mBroadcastManager.sendBroadcast(new Intent("BROADCAST_PLAYER_INIT"));
		// With an empty list, or play false, only the init broadcast goes out.
		if (play && mPlayList.size() > 0) {
			setCurrentSong(0);
		}
	}

	public NomadSWPlayer.MODE getResolutionMode() {
		return mMode;
	}

	/** The movie that is open goes on in the new resolution where it was. */
	public void setResolution(NomadSWPlayer.MODE mode) {
		// The same mode does nothing, so the movie is not reopened.
		if (mode == mMode) {
			return;
		}
		mMode = mode;
		// When LOADING or STOPPED the new mode is only stored and is used by the next open.
		if (mState == PlayerState.PLAYING || mState == PlayerState.PAUSED) {
			mResumeSec = mPlayer.GetCurrentDuration();
			open();
		}
	}

	public void next() {
		step(1);
	}

	public void previous() {
		step(-1);
	}

	private void step(int step) {
		int size = mPlayList.size();
		if (size > 0) {
			// Wraps whatever the repeat mode says; adding size keeps the sum non-negative. Size 5:
			// index 4 with +1 gives 0, index 0 with -1 gives 4. An index below 0 counts as 0.
			setCurrentSong((Math.max(mPlayList.getCurrentIndex(), 0) + step + size) % size);
		}
	}

	public void play() {
		// Paused resumes in place; stopped opens the current movie again; LOADING and PLAYING do
		// nothing.
		if (mState == PlayerState.PAUSED) {
			mPlayer.Start();
			playing();
		} else if (mState == PlayerState.STOPPED && mPlayList.getCurrent() != null) {
			open();
		}
	}

	public void pause() {
		if (mState == PlayerState.PLAYING) {
			mPlayer.Pause();
			mState = PlayerState.PAUSED;
			mBroadcastManager.sendBroadcast(new Intent("BROADCAST_PLAYER_PAUSE"));
			// The notification stays, now showing the play button.
			showNotification(false);
		}
	}

	public void stop() {
		mPlayer.Stop();
		mState = PlayerState.STOPPED;
		// Also removes the notification.
		stopForeground(true);
	}

	/** Puts a new surface for the video into the frame that setPlaySurface gave. */
	public void regenerateSurface() {
		// The old surface goes first, so the frame never holds two.
		removeSurface();
		if (mSurfaceFrame != null) {
			mSurface = new GLSurfaceView(this);
			mSurface.setTag("player_surface");
			// Index 0 puts the video under the frame's other children.
			mSurfaceFrame.addView(mSurface, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mPlayer.SetDisplay(mSurface);
		}
	}

	/** Lets go of the showing screen's surface; the movie plays on unseen. */
	public void removeDisplay() {
		removeSurface();
		mSurfaceFrame = null;
	}

	private void removeSurface() {
		// The player lets go of the surface before the view leaves the frame.
		mPlayer.SetDisplay(null);
		if (mSurface != null && mSurface.getParent() != null) {
			((ViewGroup) mSurface.getParent()).removeView(mSurface);
		}
		mSurface = null;
	}

	/** The frame the video shows in and, if not null, the seek bar that shows and moves its time. */
	public void setPlaySurface(FrameLayout frame, SeekBar seekBar) {
		mSurfaceFrame = frame;
		mSeekBar = seekBar;
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(this);
			// Max is set before progress, since a seek bar clamps progress to its max.
			seekBar.setMax(mPlayer.GetTotalDuration());
			seekBar.setProgress(mPlayer.GetCurrentDuration());
		}
		regenerateSurface();
	}

	/** Hears the seek bar of setPlaySurface too. */
	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		mSeekBarListener = listener;
	}

	public void setRepeatMode(PlayList.RepeatMode repeatMode) {
		mPlayList.setRepeatMode(repeatMode);
	}

	/** Where the notification leads. */
	public void setReturningPoint(PendingIntent returningPoint) {
		mReturningPoint = returningPoint;
	}

	private void open() {
		// The state stays LOADING until onOpened or onError. The play list must have a current
		// movie.
		mState = PlayerState.LOADING;
		mBroadcastManager.sendBroadcast(new Intent("BROADCAST_PLAYER_LOADING"));
		mPlayer.Open(mPlayList.getCurrent().getMediaUri(), mMode);
	}

	private void playing() {
		mState = PlayerState.PLAYING;
		mAudioFocusGetter.requestAudioFocus();
		Intent intent = new Intent("BROADCAST_PLAYER_PLAY");
		intent.putExtra("EXTRA_CURRENT_SONG_POSITION", mPlayList.getCurrentIndex());
		mBroadcastManager.sendBroadcast(intent);
		showNotification(true);
	}

	private void showNotification(boolean isPlaying) {
		// A fresh notification each time, so a changed returning point is used.
		mNotification = new ZimlyNotification(this, mReturningPoint);
		mNotification.setMediaSpec(mPlayList.getCurrent());
		mNotification.setPlaying(isPlaying);
		startForeground(NOTIFICATION_ID, mNotification);
	}

	@Override
	public void onOpened(NomadSWPlayer.PlayerEvent e) {
		mPlayer.Start();
		if (mResumeSec > 0) {
			// The seek is done after Start, to where a resolution change left off.
			mPlayer.SeekTo(mResumeSec);
		}
		if (mSeekBar != null) {
			// The total is known only once the movie is open.
			mSeekBar.setMax(mPlayer.GetTotalDuration());
		}
		playing();
	}

	@Override
	public void OnCurrentDurationChanged(NomadSWPlayer.PlayerEvent e, int currentSec, int totalSec) {
		if (mSeekBar != null) {
			mSeekBar.setMax(totalSec);
			mSeekBar.setProgress(currentSec);
		}
	}

	/** The next movie plays as the repeat mode says; at the end of the list the player stops. */
	@Override
	public void onCompletion(NomadSWPlayer.PlayerEvent e) {
		mResumeSec = 0;
		// Follows the repeat and random modes; null only at the end of the list.
		if (mPlayList.next() != null) {
			open();
		} else {
			stop();
			// Screens are told PAUSE even though the state is now STOPPED.
			mBroadcastManager.sendBroadcast(new Intent("BROADCAST_PLAYER_PAUSE"));
		}
	}

	@Override
	public void onError(NomadSWPlayer.PlayerEvent e, NomadSWPlayer.ERROR errorId, String errorMessage) {
		// The notification is left as it was; play() opens the same movie again.
		mState = PlayerState.STOPPED;
		Intent intent = new Intent("BROADCAST_PLAYER_OPEN_FAIL");
		intent.putExtra("message", errorMessage);
		mBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the user's drags seek; setProgress from the player comes in with fromUser false.
		if (fromUser) {
			mPlayer.SeekTo(progress);
		}
		if (mSeekBarListener != null) {
			mSeekBarListener.onProgressChanged(seekBar, progress, fromUser);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (mSeekBarListener != null) {
			mSeekBarListener.onStartTrackingTouch(seekBar);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mSeekBarListener != null) {
			mSeekBarListener.onStopTrackingTouch(seekBar);
		}
	}
}
