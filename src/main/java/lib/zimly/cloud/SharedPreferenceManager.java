package lib.zimly.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torbezo.utils.PrefsManager;

/**
 * The app's one PrefsManager on the default shared preferences, so every caller reads the same
 * cache its writes go to.
 */
public class SharedPreferenceManager extends PrefsManager {
	private static SharedPreferenceManager instance;
	private final SharedPreferences mPrefs;

	private SharedPreferenceManager(Context context) {
		super(context);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static synchronized SharedPreferenceManager getInstance(Context context) {
		if (instance == null) {
			// Holding the application context keeps this app-wide instance from keeping an
			// Activity alive.
			instance = new SharedPreferenceManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Unlike set(), removes at once, from the stored preferences and the cache.
	 */
	public synchronized void remove(String key) {
		// commit() writes synchronously, so the key is gone from storage before the cache is
		// touched.
		mPrefs.edit().remove(key).commit();
		getAll().remove(key);
	}
}
