package com.torbezo.mediaadapter;

import java.util.Timer;
import java.util.TimerTask;

/** Check the state of MediaAdapter and process open(), start(), 
 *  MediaAdapter state transition is NONE -> STARTED
 *  
 *  @see MediaAdapter
 *  */
public class MAConnector {
	private static final int NONE = 0;
	private static final int INITIALIZED = 1;
	private static final int OPENED = 2;
	private static final int STARTING = 3;
	private static final int STARTED = 4;

	public static final int ALREADY_BINDED = 3;
	public static final int OPEN_ERROR = 1;
	public static final int START_ERROR = 2;
	private static MAConnector instance = new MAConnector();
	private int mState;
	private Timer mTimer;
	public interface Callback {
		void onError(int error);
		void onBind(String proxyUrl);
	};

	/** MAConnector constructer:
	 *  initialize the state. The initial state is NONE */
	private MAConnector() {
		mState = NONE;
	}

	/** MAConnector's bind() function:
	 *  This makes the connection with the received parameters. It will set the state
	 *  @param playUrl A received URL in parse
	 *  @param callback  Callback function that indicate that this connection is valid */
	public static final void bind(String playUrl, Callback callback, boolean useMediaAdapter) {
		if (useMediaAdapter) {
			int ret = 0;
			// The switch has no default, so any other state value leaves the callback uncalled.
			switch(instance.getState()) {
			case NONE:
				instance.initialize();
				//FALL THROUGH
			case INITIALIZED:
				ret = instance.open(playUrl);
				if (ret < 0) {
					callback.onError(OPEN_ERROR);
				} else {
					// start() returns at once; success or failure is reported later from the timer
					// thread.
					instance.start(callback);
				}
				break;
			case OPENED:
			case STARTING:
			case STARTED:
				callback.onError(ALREADY_BINDED);
				break;
			}
		} else {
			callback.onBind(playUrl);
		}
	}

	/**
	 * Stops before closing because close() acts only in OPENED, the state stop() leaves behind.
	 */
	public static final void release() {
		instance.stop();
		instance.close();
	}

	@SuppressWarnings("unused")
	private int getState(){
		return mState;
	}

	private synchronized void initialize() {
		// Guarded so nativeInitialize runs at most once per instance.
		if (mState != NONE) return;
		MediaAdapter.nativeInitialize(1);
		mState = INITIALIZED;
	}

	private int open(String playUrl) {
		int ret = MediaAdapter.nativeOpen(MediaAdapter.TS, playUrl, 0);
		if (ret < 0) {
			// The native side is closed on a failed open, and mState stays as it was.
			MediaAdapter.nativeClose();
			return -1;
		}
		mState = OPENED;
		return 1;
	}

	private void start(final Callback callback) {
		mState = STARTING;
		mTimer = new Timer();
		// Polls once a second, starting at once, until the native open reports success or failure;
		// other codes keep polling.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				int error = MediaAdapter.nativeGetLastError();
				if (error == MediaAdapter.E_MA_OPEN) {
					// Stops polling and moves back to OPENED so close() releases the native side
					// before the error reaches the callback.
					cancelTimer();
					mState = OPENED;
					close();
					callback.onError(OPEN_ERROR);
				} 
				else if (error == MediaAdapter.S_MA_OPEN) {
					int ret = MediaAdapter.nativeStart();
					if (ret < 0) {
						stop();
						callback.onError(START_ERROR);
						return;
					}
					String proxyUrl = MediaAdapter.nativeGetString(MediaAdapter.RTSP_URL);
					callback.onBind(proxyUrl);
					// The timer is cancelled only after onBind, so a throwing callback leaves it
					// polling.
					cancelTimer();
					mState = STARTED;
				}
			}
		}, 0, 1000);
	}

	private void stop() {
		cancelTimer();
		// nativeStop is called only if start() was reached.
		if (mState == STARTING || mState == STARTED) {
			MediaAdapter.nativeStop();
			mState = OPENED;
		}
	}

	private void close() {
		if (mState == OPENED) {
			MediaAdapter.nativeClose();
			mState = INITIALIZED;
		}
	}

	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			// purge() drops cancelled tasks from the timer queue; the field is cleared so
			// cancelTimer can be called twice.
			mTimer.purge();
			mTimer = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (mState != NONE)
			MediaAdapter.nativeFinalize();
		super.finalize();
	}
}
