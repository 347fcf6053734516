/*
 * Runs a background music player around one MediaPlayer, playing a queue of item keys that are
 * resolved to songs through a bound DataService. When the data service connects, a worker thread
 * restores the saved queue, modes and position, then sends an init-complete broadcast. Playback
 * runs from requestPrepareAudio to prepareAudio, which calls prepareAsync; onPrepared then calls
 * startPlay, and onCompletion moves the queue forward. Every state change goes through
 * changeServiceState, which checks the transition, refreshes the widget and sends a local
 * broadcast. Network, phone, headset, screen-off and audio-focus events pause, skip, stop or
 * resume playback, and onDestroy saves the queue context for the next start.
 */
package com.torbezo.zimly.service.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.general.ServiceSleepTimer;
import com.torbezo.zimly.service.media.PlayingQueue;
import com.torbezo.zimly.service.media.RepeatMode;
import com.torbezo.zimly.service.media.ShuffleMode;
import com.torbezo.zimly.service.media.SimpleMediaPlayer;
import com.tortetro.util.LocalBinder;
import com.tortetro.util.Logger;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Media;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.remote.RSong;
import com.tortetro.zimly.ui.playback.AudioPlayback;
import com.tortetro.zimly.ui.widget.AudioWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.zimly.cloud.SharedPreferenceManager;
import lib.zimly.cloud.audio.LockScreen;
import lib.zimly.cloud.audio.MediaButtonReceiver;

/**
 * The service is its own listener for prepared, completion, error and buffering events from the
 * single player. A static instance gives other code access to the running service without binding.
 */
@SuppressWarnings("deprecation")
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener {

	public static final String TAG = AudioService.class.getSimpleName();
	public static final String className = AudioService.class.getName();
	/**
	 * Sent through LocalBroadcastManager after restoreContext has finished on the post-initialise
	 * worker thread.
	 */
	public static final String NOTIFY_INIT_COMPLETE = className + ".NOTIFY_INIT_COMPLETE";
	/**
	 * Each intent with this action carries the new state under EXTRA_STATE, and also the current
	 * item key when one is set.
	 */
	public static final String NOTIFY_STATE_CHANGE = className + ".ACTION_SERVICE_EVENT";
	public static final String EXTRA_STATE = className + ".NOTIFY_STATE_CHANGE";

	/**
	 * Custom Message Constants
	 */
	private static final int CM_STOP_AUDIO_WHEN_DISCONNECTED = 9775170;
	/**
	 * Message codes for the Handler built in buildCustomMessageHandler. CM_POP_NOTIFICATION is
	 * also removed and re-posted, so that bursts of requests are merged into one.
	 */
	private static final int CM_POP_NOTIFICATION = 557824;

	/**
	 * Gates pause, resume, stop, seek and position reads. After onCreate it is written only by
	 * changeServiceState.
	 */
	private AudioServiceState mAudioServiceState;

	private IBinder mBinder;
	private MediaPlayer mMediaPlayer;

	/**
	 * Buffered fraction of the current item, from 0 to 1. It is 1.0 for local or downloaded songs,
	 * takes the cache ratio for streamed ones, and is then updated from onBufferingUpdate.
	 */
	private float mCurrentBufferRatio;
	/**
	 * Duration in milliseconds, recorded in onPrepared. It is not cleared when an error resets the
	 * player.
	 */
	private int mCurrentItemDuration;

	private ServiceSleepTimer mSleepTimer;
	private ShuffleMode mShuffleMode;
	private RepeatMode mRepeatMode;
	/**
	 * Holds null until buildPlayingQueue succeeds. onCompletion, cacheNextSong, getPrevSong,
	 * getNextSong and the Force variants assume it has been built.
	 */
	private PlayingQueue<String> mPlayingQueue;
	private String mCurrentItemKey;
	/**
	 * Pending resume point: an item key and an offset in milliseconds, set by restoreContext.
	 * restorePlayPosition seeks to it once that item starts, then clears it.
	 */
	private Pair<String, Integer> mPlayPosition;

	/**
	 * Holds null until onServiceConnected runs. requestPrepareAudio, getCurrentSong and
	 * restoreContext all read it, so playback depends on the binding having completed.
	 */
	private DataService mDataService;
	private ServiceConnection mDataServiceConn;

	/**
	 * Set when a phone call interrupts playback, so that the call-idle broadcast resumes it. It is
	 * cleared on resume and when the headset is unplugged.
	 */
	private boolean mAutoResumeFlag;
	/**
	 * When true, the next startPlay only seeks to the restored position and does not start the
	 * player. restoreContext sets it so the restored song is prepared but stays silent.
	 */
	private boolean mPlayHoldFlag;
	/**
	 * Written only by the connectivity broadcast handler. Until one arrives it stays false, so
	 * streamed songs count as not playable.
	 */
	private boolean mNetworkConnected;

	private Handler mCMHandler;
	private BroadcastReceiver mLocalBroadcastReceiver;
	private LocalBroadcastManager mLocalBroadcaster;
	private BroadcastReceiver mBroadcastReceiver;
	private AudioManager.OnAudioFocusChangeListener mFocusListener;
	/**
	 * Set at the end of onCreate and cleared after onDestroy. getInstance returns null outside
	 * that window.
	 */
	private static AudioService instance;

	@Override
	public void onCreate() {
		Logger.d(TAG, "onCreate");

		// Bound clients get this service object directly through the LocalBinder.
		mBinder = new LocalBinder<>(this);
		mDataServiceConn = buildDataServiceConnector();
		// Binding is asynchronous. Restoring the queue waits for onServiceConnected, which calls
		// postInitialize.
		bindService(new Intent(this, DataService.class), mDataServiceConn, Context.BIND_AUTO_CREATE);

		mLocalBroadcaster = LocalBroadcastManager.getInstance(this);
		mMediaPlayer = new SimpleMediaPlayer();
		mAudioServiceState = AudioServiceState.IDLE;

		registerBroadcastReceiver();
		registerLocalBroadCastReceiver();
		// Needs the player created above. Once the listeners are attached, this service receives
		// the player's callbacks.
		registerMediaPlayerEventListener();
		registerAudioFocusChangeListener();

		mCMHandler = buildCustomMessageHandler();
		// Sleep timer with a 60-second delay. pauseAudio starts it, and resumeAudio and
		// prepareAudio cancel it.
		mSleepTimer = new ServiceSleepTimer(this, TimeUnit.SECONDS.toMillis(60));

		instance = this;
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d(TAG, "onStartCommand");
		// The system does not restart the service after killing it. The started state only comes
		// from preemptForeground while playback starts.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy");

		removeNotification();
		// Must run before the player is released, because archiveContext reads the play position
		// from mMediaPlayer.
		archiveContext();

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		unregisterFocusChangeListener();
		unregisterReceiver(mBroadcastReceiver);
		mLocalBroadcaster.unregisterReceiver(mLocalBroadcastReceiver);
		unbindService(mDataServiceConn);

		super.onDestroy();

		instance = null;
	}

	/**
	 * Runs restoreContext on a new thread, so the archive and song keys are read off the main
	 * thread. The init-complete broadcast goes out only after restoration, including any prepare
	 * request it issued.
	 */
	private void postInitialize() {
		Thread postWorker = new Thread() {
			@Override
			public void run() {
				restoreContext();
				Intent intent = new Intent(NOTIFY_INIT_COMPLETE);
				mLocalBroadcaster.sendBroadcast(intent);
				super.run();
			}
		};
		postWorker.start();
	}

	/**
	 * Starting the service by intent makes it a started service, so it outlives unbinding.
	 * popNotification applies foreground status later, and only while playing.
	 */
	private void preemptForeground() {
		Logger.d(TAG, "preemptForeground");
		Intent intent = new Intent(this, AudioService.class);
		startService(intent);
		// noti is started from CM_POP_NOTIFICATION
	}

	/**
	 * Prepares the queue's current item again, from the start. It does nothing while a cast
	 * session is prepared and requires mPlayingQueue to be built.
	 */
	public void playAudio() {
		CastService syncService = CastService.get();
		if (syncService != null && syncService.isPrepared()) {
			try {
				Toast.makeText(this, R.string.cast_audio_block, Toast.LENGTH_SHORT).show();
			}
			catch(RuntimeException e) {
				// Toast may fail when called off the main thread.
			}
			return;
		}

		String itemKey = mPlayingQueue.getCurrentItem();
		if (itemKey != null) {
			requestPrepareAudio(itemKey);
		}
	}

	/**
	 * Replaces the queue with one built from asc. If the context's queue is empty,
	 * buildPlayingQueue returns null, mPlayingQueue becomes null and nothing plays.
	 */
	public void playAudio(AudioServiceContext asc) {
		CastService syncService = CastService.get();
		if (syncService != null && syncService.isPrepared()) {
			Toast.makeText(this, R.string.cast_audio_block, Toast.LENGTH_SHORT).show();
			return;
		}

		mPlayingQueue = buildPlayingQueue(asc);
		if (mPlayingQueue != null) {
			String itemKey = mPlayingQueue.getCurrentItem();
			if (itemKey != null) {
				requestPrepareAudio(itemKey);
			}
		}
	}

	/**
	 * Moves forward until an item prepares. requestPrepareAudio fails for unknown keys and for
	 * streamed songs while offline. Example: queue [a, b, c] at a, with b streamed and offline,
	 * and c local. The loop moves to b and fails, then moves to c and returns true. If every
	 * attempt fails, the queue stays where the loop stopped.
	 */
	public boolean playNextAudio() {
		CastService syncService = CastService.get();
		if (syncService != null && syncService.isPrepared()) {
			Toast.makeText(this, R.string.cast_audio_block, Toast.LENGTH_SHORT).show();
			return false;
		}

		boolean result = false;
		String beginItemKey;
		if (mPlayingQueue != null) {
			beginItemKey = mPlayingQueue.getCurrentItem();
			while (!result) {
				if (mPlayingQueue.lookupNextItem() == null) {
					break;
				}
				String itemKey = mPlayingQueue.moveToNextItem();
				result = requestPrepareAudio(itemKey);

				// Reference comparison. The loop ends here only when moveToNextItem returns the
				// same String object as beginItemKey.
				if (result == false && itemKey == beginItemKey) {
					break;
				}
			}
		}
		return result;
	}

	public boolean playPrevAudio() {
		CastService syncService = CastService.get();
		if (syncService != null && syncService.isPrepared()) {
			Toast.makeText(this, R.string.cast_audio_block, Toast.LENGTH_SHORT).show();
			return false;
		}

		/**
		 * Restart if playing position has passed.
		 */
		if (isPlayRequested() && getPlayPosition() > 5000) {
			// Once a started or preparing item is past 5000 ms, "previous" rewinds to 0 and
			// returns false instead of moving. At 7200 ms it seeks to 0; at 3000 ms, or at -1
			// while the position cannot be read, it moves back.
			seekTo(0);
			return false;
		}

		boolean result = false;
		String beginItemKey;
		if (mPlayingQueue == null) {
			return result;
		}

		beginItemKey = mPlayingQueue.getCurrentItem();
		while (!result) {
			if (mPlayingQueue.lookupPrevItem() == null) {
				break;
			}
			String itemKey = mPlayingQueue.moveToPrevItem();
			result = requestPrepareAudio(itemKey);

			// Same reference check as in playNextAudio. It stops after wrapping round to the
			// starting item.
			if (result == false && itemKey == beginItemKey) {
				break;
			}
		}
		return result;
	}

	/**
	 * A user skip under REPEAT_ONE. Repeat is set to NONE on the queue for this one move and then
	 * set back, directly on the queue, so mRepeatMode is left untouched.
	 */
	public boolean playNextAudioForce() {
		RepeatMode bRepeatMode = getRepeatMode();
		if (bRepeatMode != RepeatMode.REPEAT_ONE) {
			return playNextAudio();
		}
		mPlayingQueue.setRepeatMode(RepeatMode.NONE);
		boolean result = playNextAudio();
		mPlayingQueue.setRepeatMode(RepeatMode.REPEAT_ONE);
		return result;
	}

	public boolean playPrevAudioForce() {
		RepeatMode bRepeatMode = getRepeatMode();
		if (bRepeatMode != RepeatMode.REPEAT_ONE) {
			return playPrevAudio();
		}
		mPlayingQueue.setRepeatMode(RepeatMode.NONE);
		boolean result = playPrevAudio();
		mPlayingQueue.setRepeatMode(RepeatMode.REPEAT_ONE);
		return result;
	}

	public void pauseAudio() {
		// The sleep timer started here is cancelled by resumeAudio or by the next prepareAudio.
		if (mAudioServiceState.isPausable()) {
			mMediaPlayer.pause();
			changeServiceState(AudioServiceState.PAUSED);
			requestPopNotification();
			mSleepTimer.startTimer();
		}
	}

	/**
	 * Used for phone calls. It skips the isPausable check and does not start the sleep timer, and
	 * the flag lets the call-idle handler resume.
	 */
	public void interruptAudio() {
		mAutoResumeFlag = true;
		mMediaPlayer.pause();
		changeServiceState(AudioServiceState.PAUSED);
		requestPopNotification();
	}

	public void resumeAudio() {
		CastService syncService = CastService.get();
		if (syncService != null && syncService.isPrepared()) {
			Toast.makeText(this, R.string.cast_audio_block, Toast.LENGTH_SHORT).show();
			return;
		}

		if (isPlaying()) {
			return;
		}
		mSleepTimer.cancelTimer();
		mAutoResumeFlag = false;

		// When the state does not allow start, the queue's current item is prepared again from
		// scratch instead of calling start.
		if (!mAudioServiceState.isStartable()) {
			playAudio();
			return;
		}

		startPlay();
	}

	public void stopAudio() {
		// Pauses rather than stops, so the player keeps its data source. stopForeground(true) also
		// removes the notification, and stopSelf ends the started state; the service is destroyed
		// only when no client is still bound.
		if (mAudioServiceState.isStoppable()) {
			mMediaPlayer.pause();
			stopForeground(true);
			changeServiceState(AudioServiceState.PAUSED);
			stopSelf();
		}
	}

	public boolean seekTo(int ms) {
		if (!mAudioServiceState.isSeekable()) {
			return false;
		}
		// The seek runs asynchronously inside MediaPlayer; this method returns true as soon as the
		// request is issued.
		mMediaPlayer.seekTo(ms);
		return true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		boolean result = true;
		switch (what) {
			case -38: //MediaPlayer Error(-38, 0), 부드럽지않은 재생(예기지 못한 에러. 무시.)
				break;
			// The IO and SYSTEM extras reset the player through handleError and clear the current
			// item. Every other error code moves the state to ERROR.
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				if (extra == MediaPlayer.MEDIA_ERROR_IO) {
					handleError();
					break;
				}
				if (extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
					handleError();
					break;
				}
				changeServiceState(AudioServiceState.ERROR);
				result = false;
				break;
			default:
				changeServiceState(AudioServiceState.ERROR);
				result = false;
				break;
		}
		return result;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When no next item exists (lookupNextItem returns null) the service stops. Otherwise
		// playNextAudio moves on, skipping unplayable items.
		changeServiceState(AudioServiceState.PLAYBACKCOMPLETED);
		String nextItemKey = mPlayingQueue.lookupNextItem();
		if (nextItemKey == null) {
			stopAudio();
		}
		else {
			playNextAudio();
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The duration is stored before the PREPARED broadcast, so listeners reading getDuration
		// see the new value. startPlay may then only seek, if a hold is pending, and the next
		// remote song is prefetched.
		int duration = mp.getDuration();
		setDuration(duration);
		changeServiceState(AudioServiceState.PREPARED);

		startPlay();
		cacheNextSong();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Converts a percentage to a fraction, so 45 becomes 0.45.
		mCurrentBufferRatio = (float) percent/100;
		Logger.d("AudioService", "onBufferingUpdate:"+mCurrentBufferRatio);
	}

	/**
	 * Returns true only when a prepare started: the key resolves to a Song that is playable now,
	 * and the current key is still set afterwards. A setDataSource failure runs handleError, which
	 * clears the key, so the result is false.
	 */
	private boolean requestPrepareAudio(String itemKey) {
		boolean result = false;
		if (itemKey != null) {
			Song song = (Song) mDataService.getMedia(itemKey);
			if (song != null && isPlayableNow(song)) {
				setCurrentItem(itemKey);
				prepareAudio(song);
				result = getCurrentItemKey() != null;
			}
		}
		return result;
	}

	private void prepareAudio(Song song) {
		mSleepTimer.cancelTimer();

		String playUri = song.getPlayUri();
		if (isRemoteSong(song)) {
			if (!((RSong) song).isOnDevice()) {
				// A streamed song starts with the part already cached; onBufferingUpdate then
				// overwrites the ratio.
				mCurrentBufferRatio = ((RSong) song).getCacheRatio();
				Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.AUDIO_SOURCE, "streaming", 0l);
			}
			else {
				mCurrentBufferRatio = 1.0f;
				Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.AUDIO_SOURCE, "Downloaded", 0l);
			}
		}
		else {
			mCurrentBufferRatio = 1.0f;
			Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.AUDIO_SOURCE, "Local", 0l);
		}
		try {
			// reset returns the player to its Idle state, so setDataSource is valid from any
			// earlier state. The service state follows it through IDLE, INITIALIZED and PREPARING.
			mMediaPlayer.reset();
			changeServiceState(AudioServiceState.IDLE);
			mMediaPlayer.setDataSource(playUri);
			changeServiceState(AudioServiceState.INITIALIZED);

			changeServiceState(AudioServiceState.PREPARING);
			// Playback starts from onPrepared. Exceptions from setDataSource or prepareAsync reset
			// the player through handleError.
			mMediaPlayer.prepareAsync();
		}
		catch (Exception e) {
			handleError();
			// Clears any pending hold, so a later play request is not silenced.
			mPlayHoldFlag = false;
		}
	}

	/**
	 * Called from onPrepared and resumeAudio, and does nothing unless the state allows start. With
	 * a pending hold it only seeks to the restored position, leaving the player in PREPARED.
	 * Otherwise it starts the player, refreshes the notification, stores a "played" flag, requests
	 * audio focus and registers the media-button receiver.
	 */
	private void startPlay() {
		if (!mAudioServiceState.isStartable()) {
			return;
		}

		preemptForeground();
		// Seeks before start, so playback begins at the saved offset.
		restorePlayPosition();
		if (mPlayHoldFlag) {
			mPlayHoldFlag = false;
		}
		else {
			mMediaPlayer.start();
			mMediaPlayer.setOnSeekCompleteListener(null);
			changeServiceState(AudioServiceState.STARTED);
			requestPopNotification();

			SharedPreferences sp = getSharedPreferences(className, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("played", true);
			// commit writes the preference synchronously, on the calling thread.
			edit.commit();

			AudioManager audioMgr = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
			audioMgr.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			audioMgr.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
		}
	}

	/**
	 * Only the next song is prefetched, and only when it is streamed and not on the device. A null
	 * song fails isRemoteSong, so the cache call is skipped.
	 */
	private void cacheNextSong() {
		String itemKey = mPlayingQueue.lookupNextItem();
		if (itemKey != null) {
			Song song = (Song) mDataService.getMedia(itemKey);
			if (isRemoteSong(song) && !song.isOnDevice()) {
				((RSong) song).requestCache();
			}
		}
	}

	/**
	 * Local and downloaded songs are always playable. Streamed ones are playable only while
	 * mNetworkConnected is true.
	 */
	private boolean isPlayableNow(Song song) {
		boolean playable;
		if (isRemoteSong(song) && !song.isOnDevice()) {
			playable = isOnline();
		}
		else {
			playable = true;
		}
		return playable;
	}

	/**
	 * Clearing the current item makes requestPrepareAudio report failure and getCurrentSong return
	 * null.
	 */
	private void handleError() {
		removeNotification();
		mMediaPlayer.reset();
		changeServiceState(AudioServiceState.IDLE);
		setCurrentItem(null);
	}

	/**
	 * Debounces refreshes. A pending message is replaced by one posted 25 ms later, so several
	 * state changes in a row produce one rebuild. Nothing is posted when there is no current song.
	 */
	private void requestPopNotification() {
		Song bCurrentSong = getCurrentSong();
		if (bCurrentSong == null) {
			return;
		}

		if (mCMHandler.hasMessages(CM_POP_NOTIFICATION)) {
			mCMHandler.removeMessages(CM_POP_NOTIFICATION);
		}
		mCMHandler.sendEmptyMessageDelayed(CM_POP_NOTIFICATION, 25);
	}

	private void popNotification() {
        Thread worker = new Thread() {
			@Override
			public void run() {
				// Builds off the Handler's thread. While playing, startForeground makes the
				// service foreground; otherwise a plain notify keeps the notification without
				// foreground status.
				NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				try {
					Notification noti = buildNotification();
					if (isPlaying()) {
						startForeground(R.id.audio_service_notification, noti);
					}
					else {
						notifyMgr.notify(R.id.audio_service_notification, noti);
					}
				}
				catch (NullPointerException e) {
				}
				super.run();
			}
		};
		worker.start();
	}

	private void removeNotification() {
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.id.audio_service_notification);
	}

	private Notification buildNotification() throws NullPointerException {
		NotificationCompat.Builder builder;
		Song bCurrentSong = getCurrentSong();
		String title = bCurrentSong.getTitle();
		String album = bCurrentSong.getAlbum();
		String artist = bCurrentSong.getArtist();
		CharSequence appName = getText(R.string.app_name);
		// Cached album art for this album and artist, or the bundled image when none is cached.
		Bitmap bm = mDataService.getAlbumartFromCache(album, artist, 160);
		if (bm == null) {
			bm = BitmapFactory.decodeResource(getResources(), R.drawable.img_alternative_118);
		}
		Intent intent = new Intent(this, AudioPlayback.class);
		intent.setAction(Intent.ACTION_VIEW);
		PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// All four broadcast PendingIntents use request code 0, but their actions differ, so each
		// is a separate PendingIntent.
		PendingIntent prevPI = PendingIntent.getBroadcast(this, 0, new Intent(MediaButtonReceiver.ACTION_MEDIA_PREV) ,0);
		PendingIntent nextPI = PendingIntent.getBroadcast(this, 0, new Intent(MediaButtonReceiver.ACTION_MEDIA_NEXT) ,0);
		PendingIntent playPI = PendingIntent.getBroadcast(this, 0, new Intent(MediaButtonReceiver.ACTION_MEDIA_PLAYPAUSE) ,0);
		PendingIntent stopPI = PendingIntent.getBroadcast(this, 0, new Intent(MediaButtonReceiver.ACTION_MEDIA_STOP) ,0);

		int playPauseIcon;

		// Control Button
		if (isPaused()) {
			playPauseIcon = R.drawable.noti_btn_play;
		}
		else {
			playPauseIcon = R.drawable.noti_btn_pause;
		}

		Spannable subText= new SpannableString(artist + " " + album);
		// Colours only the artist part. Example: artist "A" and album "B" give "A B", with the
		// span covering [0, 1).
		subText.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, artist.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Notification Layout
		RemoteViews v = new RemoteViews(getPackageName(), R.layout.notification_playback);
		v.setTextViewText(R.id.text, title);
		// The small layout shows only the artist text. The large layout below shows the full
		// "artist album" text.
		v.setTextViewText(R.id.sub_text, subText.subSequence(0, artist.length()));
		v.setOnClickPendingIntent(R.id.prev_button, prevPI);
		v.setOnClickPendingIntent(R.id.next_button, nextPI);
		v.setOnClickPendingIntent(R.id.play_button, playPI);
		v.setOnClickPendingIntent(R.id.cancel_button, stopPI);
		v.setImageViewBitmap(R.id.albumart, bm);
		v.setImageViewResource(R.id.play_button, playPauseIcon);

		RemoteViews v_large = new RemoteViews(getPackageName(), R.layout.notification_playback_large);
		v_large.setTextViewText(R.id.text, title);
		v_large.setTextViewText(R.id.sub_text, subText);
		v_large.setOnClickPendingIntent(R.id.prev_button, prevPI);
		v_large.setOnClickPendingIntent(R.id.next_button, nextPI);
		v_large.setOnClickPendingIntent(R.id.play_button, playPI);
		v_large.setOnClickPendingIntent(R.id.cancel_button, stopPI);
		v_large.setImageViewBitmap(R.id.albumart, bm);
		v_large.setImageViewResource(R.id.play_button, playPauseIcon);

		builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_noti_message)
				.setContentText(album)
				.setContentTitle(title)
				.setSubText(artist)
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_LIGHTS)
				.setOngoing(true)
				.setLights(0xAA00C0FF, 500, 3000)
				.setContent(v)
				.setContentInfo(appName)
				.setContentIntent(activity)
				.setOnlyAlertOnce(false)
				.setLargeIcon(Bitmap.createScaledBitmap(bm, 140, 140, false));

		Notification result = builder.build();

		// bigContentView exists only from API 16, so older versions get just the small layout.
		if (Build.VERSION.SDK_INT >= 16) {
			result.bigContentView = v_large;
		}
		return result;
	}

	////////////////////////////////////////////////////////////
	///  Get Information
	////////////////////////////////////////////////////////////

	public int getDuration() {
		return mCurrentItemDuration;
	}

	private void setDuration(int duration) {
		mCurrentItemDuration = duration;
	}

	public int getPlayPosition() {
		// Returns -1 when the state does not allow reading the position. playPrevAudio then treats
		// it as being at the start, and archiveContext saves -1.
		if (!mAudioServiceState.canGetCurrentPosition()) {
			return -1;
		}
		return mMediaPlayer.getCurrentPosition();
	}

	public float getBufferRatio() {
		return this.mCurrentBufferRatio;
	}

	private void setCurrentItem(String itemKey) {
		mCurrentItemKey = itemKey;
	}

	/**
	 * Applies only when the saved key matches the current item. Otherwise the pending position is
	 * kept. It requires a current item, which startPlay guarantees after a prepare.
	 */
	private void restorePlayPosition() {
		if (mPlayPosition != null) {
			String continueItemKey = mPlayPosition.first;
			if (getCurrentItemKey().equals(continueItemKey)) {
				seekTo(mPlayPosition.second);
				mPlayPosition = null;
			}
		}
	}

	public Song getCurrentSong() {
		return getCurrentItemKey() == null ? null : (Song) mDataService.getMedia(mCurrentItemKey);
	}

	public String getCurrentItemKey() {
		return mCurrentItemKey;
	}

	/**
	 * Looks at the neighbouring item without moving the queue. The result depends on the queue's
	 * repeat and shuffle modes.
	 */
	public Song getPrevSong() {
		String itemKey = mPlayingQueue.lookupPrevItem();
		return (Song) mDataService.getMedia(itemKey);
	}

	public Song getNextSong() {
		String itemKey = mPlayingQueue.lookupNextItem();
		return (Song) mDataService.getMedia(itemKey);
	}

	/**
	 * Check if playback is started or being prepared.
	 */
	public boolean isPlayRequested() {
		return mAudioServiceState == AudioServiceState.STARTED
				|| mAudioServiceState == AudioServiceState.PREPARING
				|| mAudioServiceState == AudioServiceState.PREPARED;
	}

	/**
	 * Includes PAUSED and STARTED, since in both the player still holds a prepared data source.
	 */
	public boolean isPrepared() {
		return mAudioServiceState == AudioServiceState.PREPARED
				|| mAudioServiceState == AudioServiceState.PAUSED
				|| mAudioServiceState == AudioServiceState.STARTED;
	}

	public boolean isPaused() {
		return mAudioServiceState == AudioServiceState.PAUSED;
	}

	public boolean isPlaying() {
		return mAudioServiceState == AudioServiceState.STARTED;
	}

	public AudioServiceState getAudioServiceState() {
		return mAudioServiceState;
	}

	/**
	 * Disallowed transitions are dropped with no broadcast, returning false. Each accepted change
	 * refreshes the widget and sends NOTIFY_STATE_CHANGE.
	 */
	private boolean changeServiceState(AudioServiceState to) {
		boolean result;

		if (!AudioServiceState.canTransitState(mAudioServiceState, to)) {
			result = false;
		}
		else {
			mAudioServiceState = to;
			notifyStateChange(mAudioServiceState);
			result = true;
		}
		return result;
	}

	////////////////////////////////////////////////////////////
	///  Shuffle & Repeat
	////////////////////////////////////////////////////////////

	public ShuffleMode toggleShuffleMode() {
		// Assumes a mode has already been set, as restoreContext and buildPlayingQueue do.
		return setShuffleMode(mShuffleMode.getNext());
	}

	public ShuffleMode setShuffleMode(ShuffleMode mode) {
		// Stored even without a queue, so that buildPlayingQueue applies it later.
		mShuffleMode = mode;
		if (mPlayingQueue != null) {
			mPlayingQueue.setShuffleMode(mShuffleMode);
		}
		return mode;
	}

	public ShuffleMode getShuffleMode() {
		return mShuffleMode;
	}

	public RepeatMode toggleRepeatMode() {
		return setRepeatMode(mRepeatMode.getNext());
	}

	public RepeatMode setRepeatMode(RepeatMode mode) {
		// Also pushed to the live queue, which changes how the next and previous lookups behave.
		mRepeatMode = mode;
		if (mPlayingQueue != null) {
			mPlayingQueue.setRepeatMode(mRepeatMode);
		}
		return mode;
	}

	public RepeatMode getRepeatMode() {
		return mRepeatMode;
	}

	public static AudioService getInstance() {
		return instance;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		// Returning true requests onRebind for later bindings.
		return true;
	}

	////////////////////////////////////////////////////////////
	///  Initializer
	////////////////////////////////////////////////////////////

	private ServiceConnection buildDataServiceConnector() {
		// onServiceDisconnected leaves mDataService holding the last service reference.
		ServiceConnection conn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Each connection, including one re-established after a disconnect, runs
				// restoreContext again.
				mDataService = ((DataService.LocalBinder) service).getService();
				postInitialize();
			}
		};
		return conn;
	}

	private Handler buildCustomMessageHandler() {
		// A Handler built with no Looper uses the creating thread's looper, which is the main
		// thread here because onCreate runs there.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case CM_STOP_AUDIO_WHEN_DISCONNECTED :
						stopAudio();
						break;

					case CM_POP_NOTIFICATION :
						popNotification();
						break;
				}
				super.handleMessage(msg);
			}
		};
		return handler;
	}

	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// Dispatches by action to one handler per system event.
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					actionNetworkConnectivityHandler(context, intent);
				}
				else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
					actionPhoneCallHandler(context, intent);
				}
				else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
					actionHeadsetPlugHandler(context, intent);
				}
				else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					actionScreenOffHandler(context, intent);
				}
			}
		};
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private void registerLocalBroadCastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DataService.ACTION_DATA_CHANGED);

		mLocalBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Only full data changes (EXTRA_CHANGED_ALL) rebuild the queue; partial changes
				// are ignored.
				if (DataService.ACTION_DATA_CHANGED.equals(action)) {
					boolean changedAll = intent.getBooleanExtra(DataService.EXTRA_CHANGED_ALL, false);
					if (changedAll) {
						actionDataChangeHandler(context, intent);
					}
				}
			}
		};
		mLocalBroadcaster.registerReceiver(mLocalBroadcastReceiver, intentFilter);
	}

	private void registerMediaPlayerEventListener() {
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
	}

	private void registerAudioFocusChangeListener() {
		AudioManager audioMgr = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
		// The listener is only created here. startPlay passes it when requesting focus, and
		// onDestroy abandons focus with it.
		mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				// Only AUDIOFOCUS_LOSS pauses playback; transient loss values are not acted on
				// here.
				if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {
					if (isPlaying()) {
						pauseAudio();
					}
				}
				if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
					if (mAutoResumeFlag) {
					}
				}
			}
		};
		audioMgr.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
	}

	private void unregisterFocusChangeListener() {
		AudioManager audioMgr = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
		audioMgr.abandonAudioFocus(mFocusListener);
	}

	/**
	 * Keeps the queue keys that still resolve to a Song, and falls back to every song key when
	 * none survive or there is no queue. The index is that of the current key, or else the last
	 * one. Example: [a, b, c] at b with a removed gives [b, c] at index 0; if the current key is
	 * gone, [b, c] gives index 1. Playback is not restarted.
	 */
	private void actionDataChangeHandler(Context context, Intent intent) {
		AudioServiceContext asc = new AudioServiceContext();

		List<String> database;
		if (mPlayingQueue != null && mPlayingQueue.getCount() > 0) {
			List<String> nowQueue = new ArrayList<>();
			List<String> playingList = mPlayingQueue.getItemList();
			for (String key : playingList) {
				Media media = mDataService.getMedia(key);
				if (media != null && media instanceof Song) {
					nowQueue.add(key);
				}
			}
			database = nowQueue;
			if (database.size() == 0) {
				database = mDataService.getSongKeys();
			}
		}
		else {
			database = mDataService.getSongKeys();
		}
		if (database.size() == 0) {
			return;
		}

		String currentItemKey = getCurrentItemKey();
		int queueIndex = database.indexOf(currentItemKey);
		if (queueIndex == -1) {
			queueIndex = database.size()-1;
		}
		asc.setQueue(database)
				.setCurrentIndex(queueIndex)
				.setRepeatMode(getRepeatMode())
				.setShuffleMode(getShuffleMode());
		mPlayingQueue = buildPlayingQueue(asc);
	}

	private void actionNetworkConnectivityHandler(Context context, Intent intent) {
		// EXTRA_NO_CONNECTIVITY is true only when all connectivity is lost.
		boolean connected = !(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		mNetworkConnected = connected;

		// While offline, a playing streamed song is replaced by the next playable item, which can
		// only be local or downloaded. Without one, a stop is posted 500 ms later.
		if (!connected) {
			if (isPlaying()) {
				Song currentSong = getCurrentSong();
				if (!(currentSong.isOnDevice()) && isRemoteSong(currentSong)) {

					if (playNextAudio()) {
						Toast.makeText(this, "Network Disconnected - PLAY NEXT", Toast.LENGTH_LONG)
								.show();
					}
					else {
						mCMHandler.sendEmptyMessageDelayed(CM_STOP_AUDIO_WHEN_DISCONNECTED, 500);
						Toast.makeText(this, "Network Disconnected - Stop Playing", Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		}
	}

	private void actionScreenOffHandler(Context context, Intent intent) {
		// The lock screen is shown only while playing and when the "CURRENT SETTING" preference is
		// true, which is the default.
		boolean bShowLockScreen = SharedPreferenceManager.getInstance(context).getBoolean("CURRENT SETTING", true);
		if (bShowLockScreen && isPlaying()) {
			Intent lockIntent = new Intent(context, LockScreen.class);
			// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
			lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(lockIntent);
		}
	}

	private void actionPhoneCallHandler(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// Ringing and off-hook interrupt playback only while it is actually playing. Going idle
		// resumes it only if the interruption flag is still set.
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			if (isPlaying()) {
				interruptAudio();
			}
		}
		if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			if (mAutoResumeFlag) {
				resumeAudio();
			}
		}
	}

	private void actionHeadsetPlugHandler(Context context, Intent intent) {
		// The "state" extra is 0 when the headset is unplugged and 1 when plugged.
		int state = intent.getIntExtra("state", 0);
        if (state == 0) {
        	// Clearing the flag means a call that ends after unplugging does not resume playback
        	// through the speaker.
        	mAutoResumeFlag = false;
			if (isPlaying()) {
				pauseAudio();
			}
        }
	}

	////////////////////////////////////////////////////////////
	///  Context transmission
	////////////////////////////////////////////////////////////

	public void clearContext() {
		AudioServiceContext.clear(this);
	}

	/**
	 * Saves the modes, queue index, current key and play position, but not the queue list.
	 * restoreContext rebuilds the list from every song key.
	 */
	private void archiveContext() {
		clearContext();

		AudioServiceContext asc = new AudioServiceContext();
		String currentItem = null;
		int currentIndex = -1;
		if (mPlayingQueue != null) {
			currentItem = mPlayingQueue.getCurrentItem();
			currentIndex = mPlayingQueue.getCurrentIndex();
		}
		asc.setRepeatMode(mRepeatMode)
				.setShuffleMode(mShuffleMode)
				.setCurrentIndex(currentIndex)
				.setCurrentItemKey(currentItem)
				.setPlayPosition(getPlayPosition());

		asc.archivePersistently(this);
	}

	/**
	 * Requires mDataService. If the saved key is in the library, it sets the index there, stores
	 * the position and issues a held play. Example: key k saved at 42000 ms and found at index 3.
	 * The queue is placed at 3 and k is prepared; startPlay then seeks to 42000 and stays
	 * PREPARED. Otherwise the index is 0 and nothing is prepared.
	 */
	public void restoreContext() {
		AudioServiceContext asc = AudioServiceContext.restore(this);
		setRepeatMode(asc.getRepeatMode());
		setShuffleMode(asc.getShuffleMode());

		List<String> database = mDataService.getSongKeys();
		if (database.size() == 0) {
			// An empty library leaves the queue unbuilt, but the restored modes are already
			// applied.
			return;
		}
		asc.setQueue(database);

		String itemKey = asc.getCurrentItemKey();
		Integer playtime = asc.getPlayPosition();
		int queueIndex = database.indexOf(itemKey);
		if (queueIndex != -1) {
			mPlayPosition = new Pair<>(itemKey, playtime);
			asc.setCurrentIndex(queueIndex);
		}
		else {
			asc.setCurrentIndex(0);
		}

		mPlayingQueue = buildPlayingQueue(asc);
		if (queueIndex != -1) {
			mPlayHoldFlag = true;
			playAudio();
		}
	}

	/**
	 * Returns null for an empty queue. Non-null modes in asc overwrite the service's modes, and
	 * the setters also push them to the old queue before it is replaced. The new queue then takes
	 * the service's modes and the index from asc.
	 */
	private PlayingQueue<String> buildPlayingQueue(AudioServiceContext asc) {
		PlayingQueue<String> queue = null;
		int queueIndex = asc.getCurrentIndex();
		List<String> queueObject = asc.getQueue();
		if (queueObject.size() == 0) {
			return queue;
		}

		RepeatMode rp = asc.getRepeatMode();
		ShuffleMode sm = asc.getShuffleMode();
		if (rp != null) {
			setRepeatMode(rp);
		}
		if (sm != null) {
			setShuffleMode(sm);
		}
		queue = PlayingQueue.Builder.with(String.class, queueObject)
				.setRepeatMode(getRepeatMode())
				.setShuffleMode(getShuffleMode())
				.setCurrentIndex(queueIndex)
				.build();

		return queue;
	}

	private boolean isRemoteSong(Song song) {
		if (song != null && song instanceof RSong) {
			return true;
		}
		return false;
	}

	private boolean isOnline() {
		return mNetworkConnected;
	}

	/**
	 * Broadcast Notification
	 */

	private void notifyStateChange(AudioServiceState state) {
		Intent intent = new Intent(NOTIFY_STATE_CHANGE);
		intent.putExtra(EXTRA_STATE, state);
		if (mCurrentItemKey != null) {
			intent.putExtra(AudioServiceContext.ITEM_KEY, mCurrentItemKey);
		}

		// Update App Widget.
		ComponentName audioWidgetOneComponentName = new ComponentName(this, AudioWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		int[] appAudioWidgetOneIds = appWidgetManager.getAppWidgetIds(audioWidgetOneComponentName);
		AudioWidget.updateWidget(this, appWidgetManager, appAudioWidgetOneIds);

		mLocalBroadcaster.sendBroadcast(intent);
	}
}
