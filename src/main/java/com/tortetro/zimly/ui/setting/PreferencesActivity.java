/*
 * Shows the settings screen backed by the SHARED_PREFERENCES_NAME file, writing XML defaults first
 * and then loading the same XML. Changes to start mode, mobile alert and sleep mode update
 * summaries and send analytics events. A click on either clear entry stops audio and asks the
 * native core to clean cache, and clear-all also removes every download. Sleep mode is held in a
 * process-wide SleepTimer singleton, which schedules a Timer to stop audio at a minute-aligned
 * time, so its value outlives the activity and is read back into the list each time the screen is
 * created.
 */
package com.tortetro.zimly.ui.setting;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.torbezo.zimly.service.download.DownloadService;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import lib.zimly.cloud.nativeclass.ZCore;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	public static final String KEY_LAST_PAGE = "setting_last_page";
	public static final String KEY_START_MODE = "setting_start_mode";
    public static final String KEY_CACHE_TYPE = "cache_type";
	public static final String KEY_SLEEP_MODE = "setting_sleep_mode";
	public static final String KEY_MOBILE_ALERT = "setting_mobile_alert";
    public static final String KEY_CLEAR_CACHE = "setting_clear_cache";
	public static final String KEY_CLEAR_USER_All = "setting_clear_all";

	public static final String START_MODE_AUTO = "0";
	public static final String START_MODE_AUDIO = "1";
	public static final String START_MODE_VIDEO = "2";

	public static final String SHARED_PREFERENCES_NAME = "setting_preferences";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// To initialize the default the value.
		PreferenceManager.setDefaultValues(this, SHARED_PREFERENCES_NAME, MODE_PRIVATE, R.xml.preferences_setting, false);
		PreferenceManager preferenceManager = getPreferenceManager();
		// Must come before addPreferencesFromResource so the inflated preferences read and write
		// this file, not the default one.
		preferenceManager.setSharedPreferencesName(SHARED_PREFERENCES_NAME);
		addPreferencesFromResource(R.xml.preferences_setting);

		ListPreference startMode = (ListPreference)findPreference(KEY_START_MODE);
        assert startMode != null;
        // Shows the label of the stored value rather than the raw value.
        startMode.setSummary(startMode.getEntry());
		startMode.setOnPreferenceChangeListener(this);

        findPreference(KEY_MOBILE_ALERT).setOnPreferenceChangeListener(this);

        ListPreference sleepMode = (ListPreference)findPreference(KEY_SLEEP_MODE);
        // The list value is overwritten with the timer's minutes, so a timer that has expired
        // shows as 0.
        int settingMinutes = SleepTimer.get().getSettingMinutes();
        sleepMode.setOnPreferenceChangeListener(this);
        sleepMode.setValue(String.valueOf(settingMinutes));
        // A summary with the target hour and minute is set only while a timer is active.
        if (settingMinutes != 0) {
            Calendar targetTime = SleepTimer.get().getTargetTime();
            sleepMode.setSummary(getString(R.string.more_preferences_sleep_summary, targetTime.get(Calendar.HOUR_OF_DAY), targetTime.get(Calendar.MINUTE)));
        }

        Preference preferenceClearCache = findPreference(KEY_CLEAR_CACHE);
		preferenceClearCache.setOnPreferenceClickListener(this);

		Preference preferenceClearAll = findPreference(KEY_CLEAR_USER_All);
		preferenceClearAll.setOnPreferenceClickListener(this);
	}


	@Override
	protected void onStart() {
		super.onStart();
		Analytics.sendPageView(Screen.PREFERENCE);
	}

    @Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String prefKey = preference.getKey();
		if (KEY_START_MODE.equals(prefKey)) {
			final CharSequence[] entries = ((ListPreference) preference).getEntries();
			final CharSequence[] entryValues = ((ListPreference) preference).getEntryValues();

			// Maps the new value to its label by index. If no value matches, neither the summary
			// nor the event changes.
			for (int i = 0; i < entries.length; i++) {
				if (newValue.toString().equals(entryValues[i].toString())) {
					final String value = entries[i].toString();
					preference.setSummary(value);
					Analytics.sendEvent(Category.PREFERENCE, Action.START_PAGE, value, 0L);
					break;
				}
			}
		}
        else if (KEY_SLEEP_MODE.equals(prefKey)) {
            // Each list value must be a whole number of minutes, because parseInt throws
            // NumberFormatException otherwise.
            int timeInMin = Integer.parseInt(newValue.toString());
            SleepTimer sleepTimer = SleepTimer.get();
            if (timeInMin == 0) {
                preference.setSummary("");
                // cancelTimer does not reset settingMinutes, so the field is cleared here
                // directly.
                sleepTimer.cancelTimer();
                // No timer is active any more
                sleepTimer.settingMinutes = 0;
            }
            else {
                sleepTimer.setTimer(timeInMin);

                Calendar targetTime = sleepTimer.getTargetTime();
                preference.setSummary(getString(R.string.more_preferences_sleep_summary, targetTime.get(Calendar.HOUR_OF_DAY), targetTime.get(Calendar.MINUTE)));
            }
        }
        else if (KEY_MOBILE_ALERT.equals(prefKey)) {
			Analytics.sendEvent(Category.PREFERENCE, Action.MOBILE_WARN, (Boolean)newValue ? "On" : "Off", 0L);
        }
		// Always accepts, so every new value is persisted.
		return true;
	}

    @Override
    public boolean onPreferenceClick(Preference preference) {

		// Stop the audio service
		AudioService audioService = AudioService.getInstance();
		if (audioService != null) {
			audioService.stopAudio();
		}

        // Type 0 for the clear-cache entry and 2 for any other clicked entry; only the second path
        // also removes all downloads.
        int cacheType = 2;
        if (KEY_CLEAR_CACHE.equals(preference.getKey())) {
            cacheType = 0;
        } else {
			DownloadService downloadService = DownloadService.get();
			if (downloadService != null) {
				downloadService.removeAll();
			}
		}
        ZCore.nativeRequestCleanCache(cacheType);
        // Returning false leaves the default click handling in place.
        return false;
    }

    /**
     * Created eagerly as a static singleton, so the timer and its settings live as long as the
     * process, not the activity.
     */
    private static class SleepTimer {
        private static SleepTimer self = new SleepTimer();

        private Timer timer;
        private Calendar targetTime;
        private int settingMinutes;

        public static SleepTimer get() {
            return self;
        }

        public void setTimer(int minutes) {
            settingMinutes = minutes;
            // Example: at 10:15:40 with 30 minutes, this gives 10:45:40, and zeroing the seconds
            // below makes the timer fire at 10:45:00.
            long targetTimeInMilli = System.currentTimeMillis() + minutes * 60 * 1000;
            targetTime = Calendar.getInstance();
            targetTime.setTimeInMillis(targetTimeInMilli);
            targetTime.set(Calendar.SECOND, 0);
            targetTime.set(Calendar.MILLISECOND, 0);

            // Reset if not empty.
            cancelTimer();

            timer = new Timer();
            // Runs on the Timer's own thread and stops audio only if the service exists.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AudioService audioService = AudioService.getInstance();
                    if (audioService != null) {
                        audioService.stopAudio();
                    }
                }
            }, targetTime.getTime());
        }

        public void cancelTimer() {
            if (timer != null) {
                timer.cancel();
            }
        }

        /**
         * Resets the minutes to 0 once the target time has passed, so an expired timer reads as
         * off.
         */
        public int getSettingMinutes() {
            if (targetTime != null) {
                if (targetTime.getTimeInMillis() <= System.currentTimeMillis()) {
                    settingMinutes = 0;
                }
            }
            return settingMinutes;
        }

        public Calendar getTargetTime() {
            return targetTime;
        }
    }
}
