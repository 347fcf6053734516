// Stand-in for com.facebook.UiLifecycleHelper of the Facebook SDK 3 (not served by any registry here).
// While its activity is resumed, its callback hears the state changes of the active session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Activity mActivity;
	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		if (mCallback != null) {
			Session.sHelperCallbacks.add(mCallback);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(mActivity, requestCode, resultCode, data);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
		Session.sHelperCallbacks.remove(mCallback);
	}

	public void onDestroy() {
	}
}
