package com.torbezo.zimly;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torbezo.utils.PrefsManager;
import com.torbezo.utils.State;
import com.torbezo.swplayer.NomadSWPlayerActivity;
import com.torbezo.zimly.service.AudioService;

import java.util.ArrayList;

import lib.zimly.cloud.audio.LockScreen;

/**
 * Base for app activities: registers each instance in a shared list, applies keep-screen-on rules
 * by battery state, and tracks lifecycle in activityState bits.
 */
public abstract class ZimlyActivity extends FragmentActivity {
	private static final String TAG = "ZimlyActivity";
	private static final String TAG2 = "sdcard";
	/** f i e l d   s e t. */
	public static ArrayList<Activity> activities = new ArrayList<Activity>();
	/** f i e l d   audio service. */
	protected AudioService mAudioService;
	/** f i e l d   list manager. */
	protected ListManager listManager;

	/** complete loading activity state. */
	protected State activityState;
	/** complete loading data for view. */
	protected State contentState;

	private GoogleAnalyticsTracker tracker;
	private String className;

	/** on L o w   memory. */
	@Override
	public void onLowMemory() {
		System.gc();
		super.onLowMemory();
	}

	/** on create.
	@param savedInstanceState
	 *            savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final App app = (App)getApplication();

		// Access to the static list is guarded by the App instance; every add, remove and
		// iteration must lock the same object.
		synchronized (app) {
			activities.add(this);
		}
		// Unknown battery state is treated like charging, keeping the screen on. Because every
		// listed activity is updated, creating one activity also changes flags on older ones.
		if (app.batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
				|| app.batteryStatus == BatteryManager.BATTERY_STATUS_UNKNOWN
				|| app.batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
			// 충전 중이면 VideoPlayer, LockScreen 외 액티비티에 FLAG_KEEP_SCREEN_ON 추가.
			synchronized (app) {
				for (Activity activity : activities) {
					if (!(activity instanceof NomadSWPlayerActivity || (activity instanceof LockScreen))) {
						activity.getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			}
		} else if (app.batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING
				|| app.batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
			// 충전 중이 아니면 VideoPlayer, LockScreen 외 액티비티에서 FLAG_KEEP_SCREEN_ON 삭제.
			synchronized (app) {
				for (Activity activity : activities) {
					if (!(activity instanceof NomadSWPlayerActivity || (activity instanceof LockScreen))) {
						activity.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			}
		}
		final PrefsManager prefsManager = app.getPrefsManager();

		className = this.getComponentName().getClassName();
		ZimlyLog.v(TAG, className + ".onCreate() start: TaskId: " + this.getTaskId());

		// The video player and the lock screen keep their own screen-timeout rule.
		if (className.equals(NomadSWPlayerActivity.class.getName())
				|| !(className.indexOf("LockScreen") == -1)) {
			// do not add flag.
		} else {
			if (prefsManager.getString(getString(R.string.prefs_display_key_screen_timeout), "")
					.equals("always")) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}

		mAudioService = AudioService.getInstance();
		listManager = ListManager.getInstance(this);
		// The index is built once, by the first screen that takes it.
		listManager.makeList(false);
		tracker = App.getInstance().getTracker();

		final Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		// Bit 1 marks created; onStart adds 2 and onResume adds 4, and the opposite callbacks
		// clear them.
		activityState = new State(1);
		contentState = new State(1023);
	}

	/** on start. */
	@Override
	protected void onStart() {
		ZimlyLog.v(TAG, className + ".onStart() start.");
		super.onStart();

		activityState.set(2, true);
		tracker.trackPageView(this.getLocalClassName());
	}

	/** on resume. */
	@Override
	protected void onResume() {
		ZimlyLog.v(TAG, className + ".onResume() start.");
		super.onResume();

		activityState.set(4, true);
	}

	/** on pause. */
	@Override
	protected void onPause() {
		ZimlyLog.v(TAG, className + ".onPause() start.");
		super.onPause();

		activityState.set(4, false);
	}

	/** on stop. */
	@Override
	protected void onStop() {
		ZimlyLog.v(TAG, className + ".onStop() start.");
		super.onStop();

		activityState.set(2, false);
	}

	/** on destroy. */
	@Override
	protected void onDestroy() {
		ZimlyLog.v(TAG, className + ".onDestroy() start.");
		super.onDestroy();

		activityState.set(1, false);
		final App app = (App)getApplication();

		synchronized (app) {
			// Removal keeps the list from holding destroyed activities whose windows would
			// otherwise still get flags.
			activities.remove(this);
			// The shared tracker is stopped once the last activity is destroyed.
			if (activities.isEmpty()) {
				tracker.stop();
			}
		}
	}
}
