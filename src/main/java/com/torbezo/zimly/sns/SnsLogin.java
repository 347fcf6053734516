package com.torbezo.zimly.sns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import lib.zimly.cloud.SharedPreferenceManager;

/**
 * The SNS sign-in screens' saved login: a result's extras are kept in the default preferences
 * under the same keys, and reach the app's PrefsManager cache at once.
 */
final class SnsLogin {
	private SnsLogin() {
	}

	static void save(Context context, Intent data, String... keys) {
		SharedPreferenceManager manager = SharedPreferenceManager.getInstance(context);
		synchronized (manager) {
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			for (String key : keys) {
				String value = data.getStringExtra(key);
				edit.putString(key, value);
				manager.getAll().put(key, value);
			}
			edit.commit();
		}
	}

	static void clear(Context context, String... keys) {
		SharedPreferenceManager manager = SharedPreferenceManager.getInstance(context);
		synchronized (manager) {
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			for (String key : keys) {
				edit.remove(key);
				manager.getAll().remove(key);
			}
			edit.commit();
		}
	}
}
