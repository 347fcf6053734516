package com.torbezo.zimly;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.service.AudioService;
import com.torbezo.zimly.sns.DataManager;

import java.util.ArrayList;

import lib.zimly.cloud.SharedPreferenceManager;

/**
 * The older screens' application: the program's App with the state they share (battery, playing
 * state from the old service's events, the SNS account, the registered screens).
 */
public class App extends com.tortetro.zimly.App {
	private static final String TAG = "App";
	private static App sInstance;
	/** True while the old AudioService plays, following its SERVICE_EVENTs. */
	public static boolean isAudioPlaying;

	/** The last BatteryManager status the battery broadcast gave. */
	public int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
	private GoogleAnalyticsTracker mTracker;
	private String mAccount;
	private final ArrayList<ZimlyListener> mListeners = new ArrayList<ZimlyListener>();
	private ZimlyListener mResumed;

	/** A screen that hears the app's media and player events. */
	public interface ZimlyListener {
		Window getZimlyWindow();
		void onMediaScanned();
		void onMediaUnmounted();
		void onPowerOff();
		void onAudioChange(ListManager.Song nextSong);
		void onAudioComplete();
		void onAudioFinish();
		void onAudioPause();
		void onAudioPlay(ListManager.Song nextSong);
		void setSpace(int currentSpace);
	}

	@Override
	public void onCreate() {
		// Set before super.onCreate, so code that runs from it can already reach getInstance.
		sInstance = this;
		super.onCreate();
		mTracker = new GoogleAnalyticsTracker();
		// The battery broadcast is sticky: registering delivers the last status at once, so
		// batteryStatus is current from the start.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			}
		}, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 0 when the extra is missing. Event types not listed leave the flag as it was.
				int type = intent.getIntExtra(AudioService.EXTRA_EVENT_TYPE, 0);
				if (type == AudioService.PLAY_EVENT || type == AudioService.RESUME_EVENT) {
					isAudioPlaying = true;
				} else if (type == AudioService.PAUSE_EVENT || type == AudioService.STOP_EVENT) {
					isAudioPlaying = false;
				}
			}
		}, new IntentFilter(AudioService.ACTION_SERVICE_EVENT));
		IntentFilter scanned = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The scanner's broadcast carries a file: URI, and a filter without that data scheme would
		// not match it.
		scanned.addDataScheme("file");
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The song lists are rebuilt before the screens are told.
				ListManager.getInstance(context).makeList(true, true);
				onMediaScanned();
			}
		}, scanned);
		// The older screens take their audio service as running (AudioService.getInstance()).
		bindService(new Intent(this, AudioService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, BIND_AUTO_CREATE);
	}

	public static App getInstance() {
		return sInstance;
	}

	public PrefsManager getPrefsManager() {
		return SharedPreferenceManager.getInstance(this);
	}

	public GoogleAnalyticsTracker getTracker() {
		return mTracker;
	}

	/** The SNS server's id of this user, signed in on first use; null while the server refuses. */
	public synchronized String getAccount() {
		if (mAccount == null) {
			mAccount = new DataManager(this).logIn();
		}
		return mAccount;
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Tells the registered screens that the media changed. */
	public void onMediaScanned() {
		// Iterates over a copy, so a screen may register or unregister while it is being told.
		for (ZimlyListener listener : new ArrayList<ZimlyListener>(mListeners)) {
			listener.onMediaScanned();
		}
	}

	/** The placeholder cover of background type 0..3, small for thumbnails. */
	public Bitmap getDefaultAlbumArt(int bgType, boolean isSmall) {
		return isSmall ? UtilsAndConstants.getDefaultAlbumArtThumbnail(this, bgType)
				: UtilsAndConstants.getDefaultAlbumArt(this, bgType);
	}

	/** The window of the registered screen resumed last. */
	public Window getWindow() {
		return mResumed == null ? null : mResumed.getZimlyWindow();
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public void onActivityCreate(ZimlyListener listener) {
		mListeners.add(listener);
	}

	public void onActivityResume(ZimlyListener listener) {
		mResumed = listener;
	}

	public void onActivityDestroy(ZimlyListener listener) {
		mListeners.remove(listener);
		// Forgotten together, so getWindow does not hand out a destroyed screen's window.
		if (mResumed == listener) {
			mResumed = null;
		}
	}
}
