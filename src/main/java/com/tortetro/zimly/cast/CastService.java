/*
 * Drives video playback on a cast receiver from a bound and started Android service. MediaRouter
 * is watched for routes in the receiver app's remote-playback category, and a GoogleApiClient is
 * connected to the chosen device. Once connected, the receiver application is launched and wrapped
 * in a CastMediaPlayer, and player calls made before then wait in pending fields that are replayed
 * through prepare. The service shows a foreground notification only while no UI is bound and a
 * prepared video is known. Route, session, device and video are saved in SharedPreferences so a
 * restarted service can reselect the route through a retrying Handler.
 */
package com.tortetro.zimly.cast;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.torbezo.zimly.R;
import com.tortetro.util.LocalBinder;
import com.tortetro.util.Logger;
import com.tortetro.zimly.App;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.data.remote.RVideo;
import com.tortetro.zimly.data.remote.RemoteDataConnector;
import com.tortetro.zimly.ui.HomeActivity;
import com.tortetro.zimly.ui.playback.Player;
import com.tortetro.zimly.ui.playback.VideoPlayback;

import java.util.List;

import lib.zimly.cloud.nativeclass.IpInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CastService extends Service implements Player, Player.Callback, ServiceConnection {
	private static final String TAG = CastService.class.getSimpleName();
	private static final String CLASS_NAME = CastService.class.getName();
	/**
	 * PLAYPAUSE, STOP and LOADING are matched as start-intent actions in onStartCommand, while
	 * STOP, PLAY, PAUSE and SELECT_CHANGE are sent as local broadcasts.
	 */
	public static final String ACTION_CAST_PLAYPAUSE = CLASS_NAME + ".ACTION_CAST_PLAYPAUSE";
	public static final String ACTION_CAST_STOP = CLASS_NAME + ".ACTION_CAST_STOP";
	public static final String ACTION_CAST_PLAY = CLASS_NAME + ".ACTION_CAST_PLAY";
	public static final String ACTION_CAST_PAUSE = CLASS_NAME + ".ACTION_CAST_PAUSE";
	public static final String ACTION_CAST_LOADING = CLASS_NAME + ".ACTION_CAST_LOADING";
	public static final String ACTION_SELECT_CHANGE = CLASS_NAME + ".ACTION_SELECT_CHANGE";
	/**
	 * Used both to build the route selector's control category and to launch the receiver
	 * application.
	 */
	public static final String RECEIVER_APP_ID = "0F3A461D";
	/**
	 * Values for mPendingPlayCommand; when a pending video is replayed, only PLAY_COMMAND_PLAY
	 * turns into shouldPlay == true, so PAUSE and NONE behave the same there.
	 */
	private static final int PLAY_COMMAND_NONE = 0;
	private static final int PLAY_COMMAND_PLAY = 1;
	private static final int PLAY_COMMAND_PAUSE = 2;
	/**
	 * Set in onCreate, so get() returns null until the service has been created.
	 */
	private static CastService mSelf;
	/**
	 * Number of UI screens registered through bindUi; while it is above zero,
	 * startForeground(boolean) posts no notification.
	 */
	private static volatile int mUiCount;
	private Binder mBinder = new LocalBinder<>(this);
	private MediaRouter mMediaRouter;
	private DataService mDataService;

	public static CastService get() {
		return mSelf;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.d(TAG, "onBind");
		return mBinder;
	}

	/**
	 * Uses the framework stopForeground(true), not the private overload, so the notification goes
	 * away but mCurrentVideo is kept for when the UI leaves again.
	 */
	public static void bindUi() {
		mUiCount++;
		if (mSelf != null) {
			mSelf.stopForeground(true);
		}
	}

	/**
	 * Re-posts the notification only if the conditions checked in startForeground(boolean) hold
	 * after the decrement.
	 */
	public static void unbindUi() {
		mUiCount--;
		if (mSelf != null) {
			mSelf.startForeground(mSelf.isPlaying());
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.d(TAG, "onUnbind");
		startForeground(isPlaying());
		return super.onUnbind(intent);
	}

	private CastMediaPlayer mCastMediaPlayer;
	private RemoteControlCompat mRemoteControlCompat;
	private CastNotificationCompat mCastNotificationCompat;
	private RVideo mCurrentVideo;
	private Player.Callback mCallback;
	private GoogleApiClient mApiClient;
	/**
	 * Updated only from CastListener.onVolumeChanged, so setVolume is reflected here once the
	 * receiver reports the change.
	 */
	private double mVolume;
	private CastDevice mSelectedDevice;
	private String mSessionId;
	private MediaRouterCallback mMediaRouterCallback;
	private MediaRouteSelector mMediaRouteSelector;
	/**
	 * Set when the API connection is suspended; cleared on reconnect or when the route is
	 * unselected, where it also suppresses the disconnect toast.
	 */
	private boolean mWaitingForReconnect;
	private ConnectionListener mConnectionListener;
	private Bitmap mBitmap;
	/**
	 * The pending video, command and position hold a request made before mCastMediaPlayer exists;
	 * ApplicationResultCallback replays them through prepare once the player is created.
	 */
	private RVideo mPendingVideo;
	private int mPendingPlayCommand;
	private int mPendingPlayPosition;
	private Handler handler;
	/**
	 * True while the handler reselects the saved route, so onRouteSelected skips its toast and
	 * listener call and queued notification events may be replayed.
	 */
	private boolean routeAutoReconnect;
	/**
	 * The two pending-event flags record PLAYPAUSE and STOP actions that arrived with no player;
	 * they are acted on only during an automatic reconnect.
	 */
	private boolean hasPendingPlayPauseEvent;
	private boolean hasPendingStopEvent;
	private boolean shouldPlay;

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d(TAG, "onCreate");
		mSelf = this;
		mCastNotificationCompat = new CastNotificationCompat(this);

		mMediaRouter = MediaRouter.getInstance(this);
		mRemoteControlCompat = new RemoteControlCompat(this, mMediaRouter);

		mMediaRouteSelector = new MediaRouteSelector.Builder()
			.addControlCategory(CastMediaControlIntent.categoryForRemotePlayback(RECEIVER_APP_ID))
			.build();

		mMediaRouterCallback = new MediaRouterCallback();

		// Active scanning makes cast devices appear in the route list without waiting for a
		// passive discovery.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

		// If a non-default route is already selected when the service is created, the client
		// connects to its device right away.
		MediaRouter.RouteInfo selectedRoute = mMediaRouter.getSelectedRoute();
		if (selectedRoute != null) {
			CastDevice selectedDevice = CastDevice.getFromBundle(selectedRoute.getExtras());
			if (!selectedRoute.isDefault()) {
				selectDevice(selectedDevice);
			}
		}

		// mDataService arrives asynchronously in onServiceConnected, which is why the handler
		// below polls for it.
		bindService(new Intent(this, DataService.class), this, BIND_AUTO_CREATE);
		// Restores the last cast session once the data service is loaded and the saved route shows up
		handler = new Handler() {

			// Each counter allows 30 retries at 500 ms, about 15 seconds, before the restore gives
			// up.
			int routeAvailableCheckCount = 0;
			int selectedRouteCheckCount = 0;

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Polls every 500 ms until the data service is bound and loaded, because the saved
				// video key is resolved through it.
				if (mDataService == null) {
					Logger.d(TAG, "handleMessage mDataService == null");
					sendEmptyMessageDelayed(0, 500);
					return;
				}

				if (!mDataService.isLoaded()) {
					Logger.d(TAG, "handleMessage !mDataService.isLoaded()");
					sendEmptyMessageDelayed(0, 500);
					return;
				}
				SharedPreferences sp = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
				String deviceName = sp.getString("deviceName", null);
				String sessionId = sp.getString("sessionId", null);
				String routeId = sp.getString("routeId", null);
				String videoKey = sp.getString("currentVideo", null);
				String videoTitle = sp.getString("videoTitle", null);
				Logger.d(TAG, "handleMessage " + sessionId + " " + routeId + " " + videoKey);
				mCurrentVideo = (RVideo) mDataService.getMedia(videoKey);
				mBitmap = mDataService.getThumbnailFromFile(videoKey, 400);
				// Posts a loading notification at once so the service stays in the foreground
				// during the reconnect attempts.
				startForeground(R.id.cast_service_notification, mCastNotificationCompat.buildLoadingNotification(videoTitle, deviceName, mBitmap));
				if (!mMediaRouter.isRouteAvailable(mMediaRouteSelector, 0)) {
					Logger.d(TAG, "handleMessage isRouteAvailable == false");
					// After 30 failed checks the counter is reset and control falls through to the
					// failure toast and stopCast.
					if (routeAvailableCheckCount < 30) {
						sendEmptyMessageDelayed(0, 500);
						routeAvailableCheckCount++;
						return;
					}
					routeAvailableCheckCount = 0;
				} else {
					List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
					if (routes != null) {
						MediaRouter.RouteInfo theRoute = null;
						for (MediaRouter.RouteInfo route : routes) {
							// A null saved routeId never equals a route id, so it ends in the
							// retry path below.
							if (route.getId().equals(routeId)) {
								theRoute = route;
								break;
							}
						}
						Logger.d(TAG, "handleMessage theRoute:" + theRoute);
						if (theRoute != null) {
							// The flag is set before select() because onRouteSelected runs from
							// that call and reads it.
							routeAutoReconnect = true;
							theRoute.select();
							selectedRouteCheckCount = 0;
							return;
						}
						Logger.d(TAG, "handleMessage theRoute == null");
						if (selectedRouteCheckCount < 30) {
							sendEmptyMessageDelayed(0, 500);
							selectedRouteCheckCount++;
							return;
						}
						selectedRouteCheckCount = 0;
					} else {
						// A null route list ends the attempt without a retry or a failure toast.
						return;
					}
				}

				// Reached only after one of the retry counters has been exhausted.
				Toast.makeText(CastService.this, R.string.cast_connection_failed, Toast.LENGTH_SHORT).show();
				stopCast();
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d(TAG, "onStartCommand " + intent + " " + mCastMediaPlayer);
		// A null intent comes from the system restarting the sticky service; the hasMessages check
		// keeps the restore loop from being scheduled twice.
		if (intent == null) {
			if (!handler.hasMessages(0)) {
				handler.sendEmptyMessageDelayed(0, 500);
				SharedPreferences sp = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
				String videoTitle = sp.getString("videoTitle", null);
				String deviceName = sp.getString("deviceName", "");
				startForeground(R.id.cast_service_notification, mCastNotificationCompat.buildLoadingNotification(videoTitle, deviceName, mBitmap));
			}
			return START_NOT_STICKY;
		}

		final String action = intent.getAction();
		Logger.d(TAG, "onStartCommand action:" + action);
		// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a Service context.
		if (ACTION_CAST_LOADING.equals(action)) {
			Toast.makeText(CastService.this, R.string.cast_casting_reconnecting_message, Toast.LENGTH_LONG).show();
			Intent activity = new Intent(CastService.this, HomeActivity.class);
			activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(activity);
			return START_STICKY;
		}

		// With no player yet, restore is started if needed and the action is only remembered;
		// onPrepared replays a play/pause and ApplicationResultCallback replays a stop.
		if (mCastMediaPlayer == null) {
			if (!handler.hasMessages(0)) {
				handler.sendEmptyMessageDelayed(0, 500);
				SharedPreferences sp = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
				String videoTitle = sp.getString("videoTitle", null);
				String deviceName = sp.getString("deviceName", "");
				startForeground(R.id.cast_service_notification, mCastNotificationCompat.buildLoadingNotification(videoTitle, deviceName, mBitmap));
			}
			if (ACTION_CAST_PLAYPAUSE.equals(intent.getAction())) {
				hasPendingPlayPauseEvent = true;
			} else if (ACTION_CAST_STOP.equals(intent.getAction())) {
				hasPendingStopEvent = true;
			}
			return START_STICKY;
		}

		if (ACTION_CAST_PLAYPAUSE.equals(action)) {
			if (mCastMediaPlayer.isPlaying()) {
				pause();
			} else {
				play();
			}
		} else if (ACTION_CAST_STOP.equals(action)) {
			// The remote stop is skipped when disconnected, but local completion and teardown
			// still run; selecting the default route then triggers onRouteUnselected.
			if(mApiClient.isConnected()) {
				stop();
			}
			onCompletion();
			stopCast();
			mMediaRouter.getDefaultRoute().select();
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}

	/**
	 * Called by an activity to wire its cast button to this service's route selector and dialog
	 * factory.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
		menuInflater.inflate(R.menu.video_playback, menu);
		MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
		MediaRouteActionProvider mediaRouteActionProvider =
			(MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
		mediaRouteActionProvider.setDialogFactory(new CastMediaRouteDialogFactory(this));
		mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "onDestroy");
		mMediaRouter.removeCallback(mMediaRouterCallback);
		unbindService(this);
		SharedPreferences sp = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// Clearing every saved key means a later restart finds no route to restore.
		edit.clear().commit();
		handler.removeMessages(0);
		routeAutoReconnect = false;
		hasPendingStopEvent = false;
		hasPendingStopEvent = false;
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		mConnectionListener = connectionListener;
	}

	public interface ConnectionListener {
		void onSelected();

		void onUnselected(boolean reconnecting);
	}
	
	/**
	 * Each call builds a new GoogleApiClient for the device and a null device is ignored;
	 * connection then goes onConnected, launchApplication, ApplicationResultCallback. Verbose Cast
	 * logging is enabled only for debuggable builds.
	 */
	private void selectDevice(CastDevice selectedDevice) {
		if (selectedDevice != null) {
			ApplicationInfo applicationInfo = getApplicationInfo();
			assert applicationInfo != null;
			boolean verboseLogging = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
			mSelectedDevice = selectedDevice;
			Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, new CastListener());
			if (verboseLogging) {
				apiOptionsBuilder.setVerboseLoggingEnabled(verboseLogging);
			}
			// Two separate ConnectionCallbacks instances are registered, so the serverIpInfo saved
			// on suspend lives in the first one, the instance that also receives onConnected.
			mApiClient = new GoogleApiClient.Builder(this)
				.addApi(Cast.API, apiOptionsBuilder.build())
				.addConnectionCallbacks(new ConnectionCallbacks())
				.addOnConnectionFailedListener(new ConnectionCallbacks()).build();
			mApiClient.connect();
		}
	}

	public double getVolume() {
		return mVolume;
	}

	public void setVolume(double volume) {
		try {
			// Any exception from the Cast call, such as when no client exists yet, is ignored;
			// mVolume is not changed here.
			Cast.CastApi.setVolume(mApiClient, volume);
		} catch (Exception e) {
		}
	}

	public CastDevice getSelectedDevice() {
		return mSelectedDevice;
	}

	public void setCallback(Player.Callback callback) {
		mCallback = callback;
	}

	@Override
	public void prepare(Video video, boolean shouldPlay, int playPosition) {
		if (mApiClient == null) {
			setPendingVideo((RVideo) video, shouldPlay, playPosition);
		} else if (!mApiClient.isConnected()) {
			setPendingVideo((RVideo) video, shouldPlay, playPosition);
			if (!mApiClient.isConnecting()) {
				selectDevice(mSelectedDevice);
			}
		} else if (mCastMediaPlayer == null) {
			setPendingVideo((RVideo) video, shouldPlay, playPosition);
		} else {
			setPendingVideo(null, false, 0);
			assert video != null;
			mBitmap = mDataService.getThumbnailFromFile(video.getKey(), 400);
			this.shouldPlay = shouldPlay;
			if (video.equals(mCurrentVideo)) {
				onPrepared();
			} else {
				mCastMediaPlayer.prepare(video, shouldPlay, playPosition);
			}
			mCurrentVideo = (RVideo) video;
		}
	}

	/**
	 * Collapses shouldPlay into PLAY or NONE, so a pending PAUSE is never produced here.
	 */
	private void setPendingVideo(RVideo video, boolean shouldPlay, int playPosition) {
		mPendingVideo = video;
		mPendingPlayCommand = shouldPlay ? PLAY_COMMAND_PLAY : PLAY_COMMAND_NONE;
		mPendingPlayPosition = playPosition;
	}

	@Override
	public void play() {
		if (mCastMediaPlayer == null) {
			mPendingPlayCommand = PLAY_COMMAND_PLAY;
		} else {
			mCastMediaPlayer.play();
			if (mCurrentVideo != null) {
				// Refreshes the notification, the lock-screen remote control state and listening
				// screens in one step.
				startForeground(isPlaying());
				mRemoteControlCompat.enableRemoteControlClient(mCurrentVideo, mBitmap, this, mSelectedDevice.getFriendlyName());
				mRemoteControlCompat.setPlaybackState(true, getCurrentPosition());
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
				lbm.sendBroadcast(new Intent(ACTION_CAST_PLAY));
			}
		}
	}

	@Override
	public void pause() {
		if (mCastMediaPlayer == null) {
			mPendingPlayCommand = PLAY_COMMAND_PAUSE;
		} else {
			mCastMediaPlayer.pause();
			if (mCurrentVideo != null) {
				startForeground(isPlaying());
				mRemoteControlCompat.setPlaybackState(false, getCurrentPosition());
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
				lbm.sendBroadcast(new Intent(ACTION_CAST_PAUSE));
			}
		}
	}

	@Override
	public void stop() {
		saveLastPlayPosition();
		if (mCastMediaPlayer != null) {
			mCastMediaPlayer.stop();
		}
		stopForeground();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.sendBroadcast(new Intent(ACTION_CAST_STOP));
	}

	@Override
	public void seekTo(int msec, boolean autoplay) {
		// Without a player the seek becomes the pending position and autoplay becomes the pending
		// command.
		if (mCastMediaPlayer == null) {
			mPendingPlayCommand = autoplay ? PLAY_COMMAND_PLAY : PLAY_COMMAND_NONE;
			mPendingPlayPosition = msec;
		} else {
			mCastMediaPlayer.seekTo(msec, autoplay);
		}
	}

	public boolean isPrepared() {
		return mCastMediaPlayer != null && mCastMediaPlayer.isPrepared();
	}

	@Override
	public boolean isPlaying() {
		return mCastMediaPlayer != null && mCastMediaPlayer.isPlaying();
	}

	@Override
	public int getCurrentPosition() {
		return mCastMediaPlayer == null ? 0 : mCastMediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		// The -1 returned with no player is what saveLastPlayPosition treats as an unknown
		// duration.
		return mCastMediaPlayer == null ? -1 : mCastMediaPlayer.getDuration();
	}

	@Override
	public void onLoad() {
		if (mCallback != null) {
			mCallback.onLoad();
		}
	}

	@Override
	public void onPrepared() {
		Logger.d("requestStatus", "onPrepared");
		if (mCallback != null) {
			mCallback.onPrepared();
		}

		// Recover the current video from the receiver's custom data when it is not known locally
		if (mCurrentVideo == null && mCastMediaPlayer != null) {
			JSONObject customData = mCastMediaPlayer.getCustomData();
			Logger.d("requestStatus", "mCurrentVideo == null, customData:" + customData);
			if (customData != null) {
				String serverId = null;
				String key = null;
				String serverIp = null;
				int serverPort = 0;
				try {
					serverId = customData.getString("serverId");
					key = customData.getString("key");
					serverIp = customData.getString("serverIp");
					serverPort = customData.getInt("serverPort");
				} catch (JSONException e) {
				}
				// The custom data is used only when its serverId matches the server this app is
				// connected to.
				if (serverId != null && serverId.equals(RemoteDataConnector.sServerId)) {
					mCurrentVideo = (RVideo) mDataService.getMedia(key);
					mBitmap = mDataService.getThumbnailFromFile(key, 400);
					if (serverPort != 0 && serverIp != null) {
						DataService.setLocalIp(new IpInfo(serverIp, serverPort, 0));
					}
				}
			}
		}

		if (mCurrentVideo == null) {
			Logger.d("requestStatus", "mCurrentVideo == null");
		} else {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
			lbm.sendBroadcast(new Intent(ACTION_CAST_PLAY));
			// The private overload, so the notification still appears only when no UI is bound.
			startForeground(true);
			mRemoteControlCompat.enableRemoteControlClient(mCurrentVideo, mBitmap, this, mSelectedDevice.getFriendlyName());
			mRemoteControlCompat.setPlaybackState(true, getCurrentPosition());
			// A play/pause pressed in the notification while reconnecting is applied now that the
			// reconnected player is prepared.
			if (routeAutoReconnect && hasPendingPlayPauseEvent) {
				if (isPlaying()) {
					pause();
				} else {
					play();
				}
			}
			routeAutoReconnect = false;
			hasPendingPlayPauseEvent = false;

			// Saving key and title lets a restarted service restore the video and label the
			// loading notification.
			SharedPreferences sp = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("currentVideo", mCurrentVideo.getKey());
			edit.putString("videoTitle", mCurrentVideo.getTitle());
			edit.commit();
			Logger.d("requestStatus", "putString:" + mCurrentVideo.getKey());
		}
	}

	@Override
	public void onError(int errorCode) {
		// onCompletion runs first, so the notification and mCurrentVideo are cleared before the
		// callback sees the error.
		onCompletion();
		if (errorCode == 3) {
			Toast.makeText(this, R.string.cast_interrupted, Toast.LENGTH_SHORT).show();
		}

		if (mCallback != null) {
			mCallback.onError(errorCode);
		}
	}

	@Override
	public void onBufferingUpdate(int percent) {
		if (mCallback != null) {
			mCallback.onBufferingUpdate(percent);
		}
	}

	@Override
	public void onSeekComplete() {
		if (mCallback != null) {
			mCallback.onSeekComplete();
		}
	}

	@Override
	public void onCompletion() {
		// The bookmark must be saved before stopForeground() clears mCurrentVideo.
		mRemoteControlCompat.dismissRemoteControlClient();
		saveLastPlayPosition();
		stopForeground();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.sendBroadcast(new Intent(ACTION_CAST_STOP));
		if (mCallback != null) {
			mCallback.onCompletion();
		}
	}

	private void startForeground(boolean isPlaying) {
		Logger.d(TAG, "startForeground mUiCount:" + mUiCount + " mSelectedDevice:" + mSelectedDevice + " mCurrentVideo:" +  mCurrentVideo + " isPrepared():" + isPrepared());
		// Example: with one UI bound (mUiCount 1) nothing is posted; startService keeps the
		// service running after its clients unbind.
		if (mUiCount <= 0 && mSelectedDevice != null && mCurrentVideo != null && isPrepared()) {
			startService(new Intent(this, getClass()));
			Notification notify = mCastNotificationCompat.buildNotification(mCurrentVideo, mBitmap, mSelectedDevice.getFriendlyName(), isPlaying);
			startForeground(R.id.cast_service_notification, notify);
			mRemoteControlCompat.enableRemoteControlClient(mCurrentVideo, mBitmap, this, mSelectedDevice.getFriendlyName());
			mRemoteControlCompat.setPlaybackState(isPlaying, getCurrentPosition());
		}
	}

	/**
	 * Besides removing the notification, this forgets the current video, so getTitle and
	 * getCurrentVideo return null afterwards.
	 */
	private void stopForeground() {
		Logger.d("requestStatus", "stopForeground " + mCurrentVideo);
		stopForeground(true);
		mCurrentVideo = null;
	}

	/**
	 * A null mCurrentVideo or mDataService ends the method through the catch without saving
	 * anything.
	 */
	private void saveLastPlayPosition() {
		try {
			int currentPosition = Math.max(0, getCurrentPosition());
			int duration = getDuration();

			// 재생 시간을 알 수 없으면 북마크를 저장하지 않는다.
			if (duration > -1) {
				// Example: with duration 600000, position 596000 gives 601000 > 600000 and is
				// saved as 0, while 120500 is kept as is.
				if ((currentPosition + 5000) > duration) {
					// 동영상을 끝까지 재생한 경우 마지막 위치는 모두 0으로 셋팅한다
					currentPosition = 0;
				}

				mDataService.setBookmark(mCurrentVideo.getKey(), currentPosition);
				SharedPreferences sharedPreferences = getSharedPreferences(VideoPlayback.class.getName(), MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putString("KEY_LAST_PLAYED_KEY", mCurrentVideo.getKey());
				// The shared preference stores whole seconds, so 120500 ms becomes 120.
				edit.putInt("KEY_LAST_PLAYED_POSITION", currentPosition / 1000);
				edit.commit();
			}
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder is cast to DataService.LocalBinder, which holds only for this in-process
		// service.
		mDataService = ((DataService.LocalBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	public interface RouteAddListener {

		void onAdded();
	}

	private class MediaRouterCallback extends MediaRouter.Callback {

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
			Logger.d(TAG, "onRouteSelected");
			CastDevice selectedDevice = CastDevice.getFromBundle(info.getExtras());
			selectDevice(selectedDevice);
			if (!routeAutoReconnect) {
				Toast.makeText(CastService.this, R.string.cast_connected, Toast.LENGTH_SHORT).show();
				if (mConnectionListener != null) {
					mConnectionListener.onSelected();
				}
			}

			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(CastService.this);
			lbm.sendBroadcast(new Intent(ACTION_SELECT_CHANGE));
			SharedPreferences sp = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("routeId", info.getId());
			edit.commit();
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
			Logger.d(TAG, "onRouteUnselected: " + info);
			mRemoteControlCompat.dismissRemoteControlClient();
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(CastService.this);
			lbm.sendBroadcast(new Intent(ACTION_CAST_STOP));
			lbm.sendBroadcast(new Intent(ACTION_SELECT_CHANGE));
			if (mConnectionListener != null) {
				mConnectionListener.onUnselected(mWaitingForReconnect);
			}

			if (!mWaitingForReconnect) {
				Toast.makeText(CastService.this, R.string.cast_disconnected, Toast.LENGTH_SHORT).show();
			} else {
				mWaitingForReconnect = false;
			}

			try {
				// Remote media is stopped only when this device started it, judged by the deviceId
				// in custom data; missing data skips the stop.
				String deviceId = mCastMediaPlayer.getCustomData().getString("deviceId");
				if (deviceId.equals(App.sDeviceId)) {
					mCastMediaPlayer.stop();
				}
			} catch (JSONException | NullPointerException e) {
			}

			// Clearing the device and player after stopCast makes later player calls fall back to
			// the pending paths.
			stopCast();

			mSelectedDevice = null;
			mCastMediaPlayer = null;
		}

		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteAdded(router, route);
			if (mRouteAddListener != null)
				mRouteAddListener.onAdded();

		}
	}

	private RouteAddListener mRouteAddListener;

	public void setRouteAddListener(RouteAddListener routeAddListener) {
		mRouteAddListener = routeAddListener;
	}

	private class CastListener extends Cast.Listener {

		@Override
		public void onApplicationStatusChanged() {
			if (mApiClient != null && mApiClient.isConnected()) {
				Logger.d(TAG, "onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(mApiClient));
			}
		}

		@Override
		public void onVolumeChanged() {
			if (mApiClient != null && mApiClient.isConnected()) {
				mVolume = Cast.CastApi.getVolume(mApiClient);
			}
		}

		@Override
		public void onApplicationDisconnected(int errorCode) {
			if (mApiClient != null && mApiClient.isConnected()) {
			}
			mRemoteControlCompat.onApplicationDisconnected(errorCode);
			mMediaRouter.getDefaultRoute().select();
		}
	}

	private class ApplicationResultCallback implements ResultCallback<Cast.ApplicationConnectionResult> {

		@Override
		public void onResult(Cast.ApplicationConnectionResult result) {
			Logger.d(TAG, "ApplicationResultCallback");
			mSessionId = result.getSessionId();
			// A STOP pressed while auto-reconnecting is honoured as soon as the application
			// connects, ending the session right away.
			if (routeAutoReconnect && hasPendingStopEvent) {
				stop();
				onCompletion();
				stopCast();
				mMediaRouter.getDefaultRoute().select();
			} else {
				if(mSelectedDevice != null) {
					SharedPreferences sp = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("sessionId", mSessionId);
					edit.putString("deviceName", mSelectedDevice.getFriendlyName());
					edit.commit();
				}
				Log.d(TAG, "ApplicationResultCallback-sessionId: " + mSessionId);
				Status status = result.getStatus();
				if (status.isSuccess()) {
					// Starting the service keeps it alive after clients unbind; any queued prepare
					// is replayed on the new player.
					if (mApiClient.isConnected()) {
						startService(new Intent(CastService.this, CastService.class));
						mCastMediaPlayer = new CastMediaPlayer(mApiClient);
						mCastMediaPlayer.setCallback(CastService.this);

						if (mPendingVideo != null) {
							prepare(mPendingVideo, mPendingPlayCommand == PLAY_COMMAND_PLAY, mPendingPlayPosition);
						}
						Log.d(TAG, "ApplicationResultCallback-CastMediaPlayer: " + mCastMediaPlayer);
					}
				} else {
					// On failure the application is left and the client disconnected, but the
					// route stays selected.
					Cast.CastApi.leaveApplication(mApiClient);
					mApiClient.disconnect();
					Toast.makeText(CastService.this, R.string.cast_connection_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

		/**
		 * Holds the local IP captured on suspension so it can be restored when the connection
		 * comes back.
		 */
		IpInfo serverIpInfo;

		@Override
		public void onConnected(Bundle connectionHint) {
			Logger.d(TAG, "onConnected: " + connectionHint);
			if (mWaitingForReconnect) {
				mWaitingForReconnect = false;
				DataService.setLocalIp(serverIpInfo);
			}
			// The false argument asks the receiver not to relaunch an application that is already
			// running, so a running session is joined.
			Cast.CastApi.launchApplication(mApiClient, RECEIVER_APP_ID, false).setResultCallback(new ApplicationResultCallback());
		}

		@Override
		public void onConnectionSuspended(int cause) {
			serverIpInfo = DataService.getLocalIp();
			Logger.d(TAG, "onConnectionSuspended: " + serverIpInfo);
			mWaitingForReconnect = true;
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Logger.d(TAG, "onConnectionFailed: " + result);
			Toast.makeText(CastService.this, R.string.cast_connection_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The receiver application is stopped only when its custom data names this device; otherwise
	 * it is left running. State is then cleared and the service stops itself.
	 */
	private void stopCast() {
		if (mApiClient != null && mApiClient.isConnected()) {
			Cast.CastApi.leaveApplication(mApiClient);
			try {
				String deviceId = mCastMediaPlayer.getCustomData().getString("deviceId");
				if (deviceId.equals(App.sDeviceId)) {
					Cast.CastApi.stopApplication(mApiClient);
				}
			} catch (JSONException | NullPointerException e) {
			}
			mApiClient.disconnect();
		}
		mCastMediaPlayer = null;
		mBitmap = null;
		mSessionId = null;

		stopForeground();
		stopSelf();
	}

	public void setCaptionVisibility(boolean visible) {
		// Both caption setters send a one-field JSON object; sendMessage does nothing when not
		// connected.
		JSONObject message = new JSONObject();
		try {
			message.put("captionVisibility", visible);
		} catch (JSONException e) {
		}
		sendMessage(message.toString());
	}

	public void setCaptionSize(int size) {
		JSONObject message = new JSONObject();
		try {
			message.put("captionSize", size);
		} catch (JSONException e) {
		}
		sendMessage(message.toString());
	}

	public void sendMessage(String message) {
		Logger.d(TAG, "sendMessage: " + message);
		if (mApiClient != null && mApiClient.isConnected()) {
			ResultCallback<Status> resultCallback = new ResultCallback<Status>() {
				@Override
				public void onResult(Status result) {
					if (!result.isSuccess()) {
						Logger.d(TAG, "sendMessage: failed");
					}
				}
			};
			// Messages go on the app's custom namespace, which the receiver must listen on to
			// apply caption settings.
			Cast.CastApi.sendMessage(mApiClient, "urn:x-cast:com.torbezo.zimly.cast", message).setResultCallback(resultCallback);
		}
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public String getTitle() {
		return mCurrentVideo == null ? null : mCurrentVideo.getTitle();
	}

	public Video getCurrentVideo() {
		return mCurrentVideo;
	}

}
