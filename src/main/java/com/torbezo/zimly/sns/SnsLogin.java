package com.torbezo.zimly.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.torbezo.zimly.sns.oauth.AccessToken;

import lib.zimly.cloud.SharedPreferenceManager;

/**
 * The SNS sign-in screens' last step and saved login: the token is fetched off the UI thread and
 * the screen ends with its result, whose extras are kept in the default preferences under the
 * same keys and reach the app's PrefsManager cache at once.
 */
final class SnsLogin {
	private SnsLogin() {
	}

	/** What a sign-in screen asks of the service once the user has answered. */
	abstract static class Exchange {
		abstract AccessToken token();

		/** The screen's RESULT_OK data, or null when the token names no user. */
		abstract Intent result(AccessToken token);
	}

	/** Ends the screen: cancelled when the user granted nothing, else with the exchange's result. */
	static void finish(final Activity activity, boolean granted, final Exchange exchange) {
		if (!granted) {
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
			return;
		}
		new AsyncTask<Void, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(Void... params) {
				return exchange.token();
			}

			@Override
			protected void onPostExecute(AccessToken token) {
				// Runs on the UI thread after token(); a null result ends the screen as cancelled
				// and carries no data.
				Intent result = exchange.result(token);
				activity.setResult(result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
				activity.finish();
			}
		}.execute();
	}

	/**
	 * Copies the named string extras of a sign-in result into the default preferences and into the
	 * shared cache.
	 */
	static void save(Context context, Intent data, String... keys) {
		SharedPreferenceManager manager = SharedPreferenceManager.getInstance(context);
		// Both save and clear lock the manager, so a save and a clear never interleave their
		// changes to the cache and the preferences.
		synchronized (manager) {
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			for (String key : keys) {
				String value = data.getStringExtra(key);
				edit.putString(key, value);
				manager.getAll().put(key, value);
			}
			// commit writes synchronously, so the values are stored before this returns.
			edit.commit();
		}
	}

	/**
	 * Removes the keys from the preferences and the cache alike.
	 */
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
