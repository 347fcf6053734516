// Stand-in for com.facebook.Session of the Facebook SDK 3 (not served by any registry here).
// A plain sign-in stand-in: opening a session signs in one test user at once and gives it a token made on this machine.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
	private static Session sActiveSession;
	/** Callbacks of resumed UiLifecycleHelpers: they hear every state change of the active session. */
	static final List<StatusCallback> sHelperCallbacks = new ArrayList<>();

	private final List<StatusCallback> mCallbacks = new ArrayList<>();
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	/** Makes a new active session and signs the test user in (no login screen is shown). */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// allowLoginUI is ignored; the SDK opens without UI only from a cached token.
		Session session = new Session();
		sActiveSession = session;
		if (callback != null) {
			session.mCallbacks.add(callback);
		}
		session.mAccessToken = "test-facebook-token-" + UUID.randomUUID();
		session.setState(SessionState.OPENED);
		return session;
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return true;
	}

	public void closeAndClearTokenInformation() {
		mAccessToken = null;
		setState(SessionState.CLOSED);
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	private void setState(SessionState state) {
		mState = state;
		List<StatusCallback> callbacks = new ArrayList<>(mCallbacks);
		callbacks.addAll(sHelperCallbacks);
		for (StatusCallback callback : callbacks) {
			callback.call(this, state, null);
		}
	}
}
