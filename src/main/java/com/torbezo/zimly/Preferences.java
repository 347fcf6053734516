/*
 * Builds and runs the app's settings screen. It inflates the preference tree from XML, seeds each
 * control from PrefsManager, and attaches one shared change listener and one shared click listener
 * to most controls. Edits are written back to PrefsManager, and some also have side effects:
 * scheduling or cancelling AudioService alarms through AlarmManager, launching SNS login
 * activities whose results return in onActivityResult, or toggling keep-screen-on on tracked
 * activities. Volume, caption size, version, alarm time and notice popups are managed dialogs
 * built in onCreateDialog. The sleep-mode choice and version marker are written directly to
 * SharedPreferences named Zimly rather than through PrefsManager.
 */
package com.torbezo.zimly;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.app.PlayerService;
import com.torbezo.zimly.service.AudioService;
import com.torbezo.zimly.sns.FacebookAuthActivity;
import com.torbezo.zimly.sns.TwitterAuthActivity;
import com.torbezo.zimly.sns.WeiboAuthActivity;
import com.torbezo.swplayer.NomadSWPlayerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as an App.ZimlyListener, of whose callbacks only getZimlyWindow and onPowerOff do
 * anything here, and as the SeekBar listener for both seek-bar dialogs.
 */
public class Preferences extends PreferenceActivity implements App.ZimlyListener,SeekBar.OnSeekBarChangeListener
{
	private final static String TAG = "preference";
	
	
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog; they form their own number
	 * space, separate from the activity request codes below, so ACTIVITY_TWITTER and DIALOG_VOLUME
	 * may both be 5.
	 */
	private static final int DIALOG_NETWORK = 1;
	
	/**
	 * Key in the Zimly SharedPreferences holding the chosen sleep-mode minutes as a string, where
	 * "0" means off; several places read the same key through the literal "sleep_mode_check".
	 */
	public static final String SLEEP_MODE = "sleep_mode_check";
	
	public static final int TIME_DIALOG_ID = 4;
	private static final int DIALOG_VOLUME = 5;
	private static final int DIALOG_VERSION = 6;
	private static final int DIALOG_CAPTION = 7;
	private static final int DIALOG_WIDGET_SETTING = 8;
	private static final int DIALOG_SNS_DIALOG = 11;
	
	// request codes for the SNS login activities
	private static final int ACTIVITY_TWITTER = 5;
	private static final int ACTIVITY_FACEBOOK = 6;
	private static final int ACTIVITY_WEIBO = 15;
	
	/**
	 * Key under which opening the version dialog records the current version string in the Zimly
	 * SharedPreferences.
	 */
	public static final String VERSION_CHECK = "version_info";
	
    private PrefsManager prefsManager;
    
    private static Preferences self = null;
    
    private GoogleAnalyticsTracker tracker;
    
    /**
     * Kept as fields because the listeners identify the incoming preference by equals against them
     * and later update their summaries, checked or enabled state.
     */
    private CheckBoxPreference cb_alarm, cb_tts, cb_shakingsnooze, cb_facebookLogin, cb_twitterLogin, cb_weiboLogin, cb_doubanLogin, cb_hidden_file;
    private PreferenceScreen screenWidget;
    private PreferenceScreen screenCacheFiles;
	private ListPreference list_scrobblers, list_sleepmode;

	private PreferenceScreen Screenvolume;
	private PreferenceScreen Screenversion;
	
	private PreferenceScreen Screencaption;
	
	private PreferenceScreen ScreenHotApps;
	
	/**
	 * Staging values for the two seek-bar dialogs: onProgressChanged overwrites them on every move
	 * and each dialog's OK button persists them; until a bar moves they keep their initial 0.
	 */
	private int CaptionSize=0;
	/**
	 * Start time for the alarm time picker; the alarm click handler seeds them with the current
	 * time and mTimeSetListener overwrites them with the user's choice.
	 */
	private int mHour, mMinute;
	private int AlramVolume = 0;
	TextView mProgressText;
	TextView mProgressTextCaption;
	SeekBar mSeekBar;
	SeekBar mSeekBarCaption;
	/**
	 * Event category sent to the analytics tracker with every preference change.
	 */
	private String category = "setting";
	
	/**
	 * Assigned only when the locale language is not zh; otherwise it stays null and the equals
	 * test against it in the change listener never matches.
	 */
	private ListPreference mListOnline;
	
    /**
     * Registers with App, applies the battery-based screen flag, loads the XML tree, then binds
     * controls. addPreferencesFromResource must run before any findPreference call, and the four
     * SNS checkboxes are looked up here because initPreferences reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        App app = (App) getApplication();
        app.onActivityCreate(this);
        prefsManager=app.getPrefsManager();
        // Battery status comes from App; a status outside the five tested below leaves the
        // window's keep-screen-on flag as it was.
        int status = app.batteryStatus;
        // keep the screen on while charging, full or in an unknown battery state
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || 
        		status == BatteryManager.BATTERY_STATUS_FULL || 
        		status == BatteryManager.BATTERY_STATUS_UNKNOWN
        ) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING || 
        		status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
        addPreferencesFromResource(R.xml.preferences);
        cb_facebookLogin = (CheckBoxPreference)findPreference(getString(R.string.prefs_facebook_login_key));
        cb_twitterLogin = (CheckBoxPreference)findPreference(getString(R.string.prefs_twitter_login_key));
        cb_weiboLogin = (CheckBoxPreference)findPreference(getString(R.string.prefs_weibo_login_key));
        cb_doubanLogin = (CheckBoxPreference)findPreference(getString(R.string.prefs_douban_login_key));
        
        initPreferences();
        
        // The tracker is read by onStart and by the change listener on each edit.
        tracker = App.getInstance().getTracker();

        
    }
   
    public static Preferences getInstance()
    {
    	return self;
    }
    
    /**
     * Seeds each control from PrefsManager using the defaults given here (true for the headset,
     * call, widget and hidden-file options, false for alarm and TTS, a resource boolean for the
     * lock screen) and attaches the shared listeners. Those listener fields are initialized at
     * construction, so they are non-null by the time they are attached here. Each key looked up
     * here must exist in R.xml.preferences, since the result is used without a null check.
     */
    private void initPreferences() {
        
        CheckBoxPreference cb_headsetDefault = (CheckBoxPreference)findPreference(getString(R.string.prefs_key_headset_default));
        cb_headsetDefault.setChecked(prefsManager.getBoolean(getString(R.string.prefs_key_headset_default), true));
        cb_headsetDefault.setOnPreferenceChangeListener(onPreferenceChangeListener);

        
        CheckBoxPreference cb_headsetAutoStop = (CheckBoxPreference)findPreference(getString(R.string.prefs_key_headset_auto_stop));
        cb_headsetAutoStop.setChecked(prefsManager.getBoolean(getString(R.string.prefs_key_headset_auto_stop), true));
        cb_headsetAutoStop.setOnPreferenceChangeListener(onPreferenceChangeListener);

        
        CheckBoxPreference cb_headsetAutoResume = (CheckBoxPreference)findPreference(getString(R.string.prefs_key_headset_auto_resume));
        cb_headsetAutoResume.setChecked(prefsManager.getBoolean(getString(R.string.prefs_key_headset_auto_resume), true));
        cb_headsetAutoResume.setOnPreferenceChangeListener(onPreferenceChangeListener);

        
        CheckBoxPreference cb_callAutoResume = (CheckBoxPreference)findPreference(getString(R.string.prefs_key_call_auto_resume));
        cb_callAutoResume.setChecked(prefsManager.getBoolean(getString(R.string.prefs_key_call_auto_resume), true));
        cb_callAutoResume.setOnPreferenceChangeListener(onPreferenceChangeListener);

                
        cb_alarm = (CheckBoxPreference)findPreference(getString(R.string.prefs_key_set_alarm));
        cb_alarm.setChecked(prefsManager.getBoolean(getString(R.string.prefs_key_set_alarm), false));
        
        // The lock-screen default comes from a boolean resource, so it can vary with the resource
        // configuration.
        boolean defaultLockScreenSet = getResources().getBoolean(R.bool.pref_defautl_lockscreen);
        CheckBoxPreference cb_lockscreean = (CheckBoxPreference)findPreference(getString(R.string.prefs_key_use_lockscreean));
        cb_lockscreean.setChecked(prefsManager.getBoolean(getString(R.string.prefs_key_use_lockscreean), defaultLockScreenSet));
        cb_lockscreean.setOnPreferenceChangeListener(onPreferenceChangeListener);
        // The alarm time text is stored by the time picker under the prefs_summary_alarm_on string
        // used as a key, and the same string serves as the format template. Example: stored "7:05"
        // is filled into that template; a checked box with no stored time falls back to the off
        // summary.
        if(cb_alarm.isChecked()){
        	String str = prefsManager.getString(getString(R.string.prefs_summary_alarm_on), "");
        	if(!str.equals("")) {
        		String time = String.format(getString(R.string.prefs_summary_alarm_on), str);
                cb_alarm.setSummary(time);		
        	} else {
        		cb_alarm.setSummary(R.string.prefs_summary_alarm_off);
        	}
        } else {
        	cb_alarm.setSummary(R.string.prefs_summary_alarm_off);
        }
        cb_alarm.setOnPreferenceClickListener(onPreferenceClickListener);
        cb_alarm.setOnPreferenceChangeListener(onPreferenceChangeListener);
        
        // Volume and caption summaries show the stored numbers, defaulting to "7"; their dialogs
        // open from the click listener.
        Screenvolume = (PreferenceScreen)findPreference(getString(R.string.prefs_alarm_volume));
        Screenvolume.setSummary(prefsManager.getString(getString(R.string.prefs_alarm_volume), "7"));
        Screenvolume.setOnPreferenceClickListener(onPreferenceClickListener);
        
        Screenversion = (PreferenceScreen)findPreference(getString(R.string.prefs_version));
        Screenversion.setOnPreferenceClickListener(onPreferenceClickListener);
        
        Screencaption = (PreferenceScreen)findPreference(getString(R.string.prefs_key_caption));
        Screencaption.setSummary(prefsManager.getString(getString(R.string.prefs_key_caption), "7"));
        Screencaption.setOnPreferenceClickListener(onPreferenceClickListener);
        
        // Only an empty stored value resets the list to the auto option; other stored values are
        // not pushed into the list here.
        String value = prefsManager.getString(getString(R.string.prefs_display_key_screen_timeout), 
        		getString(R.string.prefs_display_screen_timeout_value_auto));
        ListPreference list_screenTimeout = (ListPreference)findPreference(getString(R.string.prefs_display_key_screen_timeout));
        if(value != null && value.equals("")) {
        	list_screenTimeout.setValue(getString(R.string.prefs_display_screen_timeout_value_auto));
        }
        list_screenTimeout.setOnPreferenceChangeListener(onPreferenceChangeListener);

        
        value = prefsManager.getString(getString(R.string.prefs_browsing_key_artist), 
        		getString(R.string.prefs_browsing_artist_value_albums));
        ListPreference list_artistBrowsing = (ListPreference)findPreference(getString(R.string.prefs_browsing_key_artist));
        list_artistBrowsing.setValue(value);
        list_artistBrowsing.setOnPreferenceChangeListener(onPreferenceChangeListener);

 
        // A scrobble value other than the off value appears in the summary as the target being
        // scrobbled to; the change listener repeats this logic on edits.
        value = prefsManager.getString(getString(R.string.prefs_other_key_scrobble), 
        		getString(R.string.prefs_other_scrobble_value_off));
        list_scrobblers = (ListPreference)findPreference(getString(R.string.prefs_other_key_scrobble));
        list_scrobblers.setValue(value);
        if (!value.equals(getString(R.string.prefs_other_scrobble_value_off))) {
        list_scrobblers.setSummary("Scrbbling as " + value);
        } else {
        list_scrobblers.setSummary(R.string.prefs_other_summary_scrobble);
        }
        list_scrobblers.setOnPreferenceChangeListener(onPreferenceChangeListener);
        
        prefsManager.getString(getString(R.string.prefs_browsing_key_tabs), 
        		getString(R.string.prefs_browsing_key_tabs));
        PreferenceScreen list_tabOrder = (PreferenceScreen)findPreference(getString(R.string.prefs_browsing_key_tabs));
        // No click listener is attached, so tapping this entry starts TabOrderActivity through the
        // Intent set here.
        list_tabOrder.setIntent(new Intent(this, TabOrderActivity.class));
        list_tabOrder.setOnPreferenceChangeListener(onPreferenceChangeListener);
        
        
        // Uses the literal key sleepmode; the summary shown during playback is the text the change
        // listener last saved under prefs_sleepmode_time.
        value = prefsManager.getString("sleepmode", 
        		getString(R.string.prefs_summary_sleepmode_off));
        list_sleepmode = (ListPreference)findPreference("sleepmode");
        list_sleepmode.setValue(value);
        list_sleepmode.setOnPreferenceClickListener(onPreferenceClickListener);
        list_sleepmode.setOnPreferenceChangeListener(onPreferenceChangeListener);
        // The change listener only schedules or cancels the sleep timer while AudioService is
        // playing, and the list is enabled here under that same condition.
        list_sleepmode.setEnabled(false);
        
        AudioService audioService = AudioService.getInstance();
        if(audioService.isPlaying()) {
        	list_sleepmode.setEnabled(true);
            list_sleepmode.setSummary(prefsManager.getString(getString(R.string.prefs_sleepmode_time), "SleepMode Off"));
        } else {
            list_sleepmode.setSummary(R.string.prefs_summary_sleepmode_off);        	
        }
        
        cb_shakingsnooze = (CheckBoxPreference)findPreference(getString(R.string.prefs_key_set_shakingsnooze));
        cb_shakingsnooze.setChecked(prefsManager.getBoolean(getString(R.string.prefs_key_set_shakingsnooze), true));
        cb_shakingsnooze.setOnPreferenceChangeListener(onPreferenceChangeListener);
        // Shake-to-snooze starts disabled and is enabled only when the alarm box is checked or the
        // Zimly sleep-mode value is anything but "0"; the change listener and time picker re-apply
        // this rule.
        cb_shakingsnooze.setEnabled(false);
        
        SharedPreferences settings = getSharedPreferences("Zimly", 0);
        if (cb_alarm.isChecked() || settings.getString(SLEEP_MODE, "0").equals("0") == false) {
        	cb_shakingsnooze.setEnabled(true);
        }
        
        String facebookName = prefsManager.getString("facebookDisplayName", "");
        // Locale picks which SNS rows are wired: for any language but zh, Facebook and Twitter;
        // for zh, Weibo and Douban. Each row is checked exactly when its stored display name is
        // non-empty, and then shows that name in its summary.
        if (!Locale.getDefault().getLanguage().toUpperCase().equals("ZH")) {
            if (facebookName.equals("")) {
                    cb_facebookLogin.setChecked(false);
            } else {
                    cb_facebookLogin.setChecked(true);
                    cb_facebookLogin.setSummary("Logged in as " + facebookName);
            }
            cb_facebookLogin.setOnPreferenceChangeListener(onPreferenceChangeListener);
            String twitterName = prefsManager.getString("twitterScreenName", "");
            if (twitterName.equals("")) {
                    cb_twitterLogin.setChecked(false);
            } else {
                    cb_twitterLogin.setChecked(true);
                    cb_twitterLogin.setSummary("Logged in as " + twitterName);
            }
            cb_twitterLogin.setOnPreferenceChangeListener(onPreferenceChangeListener);
        } else {
            String weiboName = prefsManager.getString("weiboDisplayName", "");
            if (weiboName.equals("")) {
                    cb_weiboLogin.setChecked(false);
            } else {
                    cb_weiboLogin.setChecked(true);
                    cb_weiboLogin.setSummary("\u5df2\u767b\u5f55\u8d26\u53f7 " + weiboName);
            }
            cb_weiboLogin.setOnPreferenceChangeListener(onPreferenceChangeListener);
            
            // Douban stays disabled, and its change handling only unchecks it and shows
            // DIALOG_SNS_DIALOG.
            cb_doubanLogin.setEnabled(false);
            String doubanName = prefsManager.getString("doubanDisplayName", "");
            if (doubanName.equals("")) {
                    cb_doubanLogin.setChecked(false);
            } else {
                    cb_doubanLogin.setChecked(true);
                    cb_doubanLogin.setSummary("\u5df2\u767b\u5f55\u8d26\u53f7 " + doubanName);
            }
            cb_doubanLogin.setOnPreferenceChangeListener(onPreferenceChangeListener);
        }
        
        cb_tts = (CheckBoxPreference)findPreference(getString(R.string.prefs_key_set_tts));
        cb_tts.setChecked(prefsManager.getBoolean(getString(R.string.prefs_key_set_tts), false));
        cb_tts.setOnPreferenceChangeListener(onPreferenceChangeListener);
        
        CheckBoxPreference cb_custom_widget = (CheckBoxPreference)findPreference(getString(R.string.prefs_key_custom_widget));
        cb_custom_widget.setChecked(prefsManager.getBoolean(getString(R.string.prefs_key_custom_widget), true));
        cb_custom_widget.setOnPreferenceChangeListener(onPreferenceChangeListener);
        
        // Tapping this entry starts WidgetSetting from the click listener.
        screenWidget = (PreferenceScreen)findPreference(getString(R.string.prefs_key_widget));
        screenWidget.setOnPreferenceClickListener(onPreferenceClickListener);
        
        cb_hidden_file = (CheckBoxPreference)findPreference(getString(R.string.prefs_key_hidden_file));
        cb_hidden_file.setChecked(prefsManager.getBoolean(getString(R.string.prefs_key_hidden_file), true));
        cb_hidden_file.setOnPreferenceChangeListener(onPreferenceChangeListener);
        
        // Tapping this entry clears the audio cache directory in the click listener; it has no
        // change listener.
        screenCacheFiles = (PreferenceScreen) findPreference(getString(R.string.prefs_key_cache_delete));
        screenCacheFiles.setOnPreferenceClickListener(onPreferenceClickListener);
        
        // The click listener recognises this entry by its key string rather than by a field.
        PreferenceScreen psMediascan = (PreferenceScreen)findPreference("psMediascan");
        psMediascan.setOnPreferenceClickListener(onPreferenceClickListener);
        if (!Locale.getDefault().getLanguage().toUpperCase().equals("ZH")) {
            mListOnline = (ListPreference)findPreference("kpop_enabled");
            mListOnline.setOnPreferenceChangeListener(onPreferenceChangeListener);
        }
        
    }
        
	/**
	 * Single change handler for most controls. It first runs per-control side effects chosen by
	 * equals against the fields, then stores Boolean or String values in PrefsManager, logs an
	 * analytics event and, for the screen-timeout list, updates tracked activities. It always
	 * returns true, so the framework accepts every new value.
	 */
	private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				
				if(preference.equals(list_scrobblers)) {
					if (!newValue.toString().equals(getString(R.string.prefs_other_scrobble_value_off))) {
						list_scrobblers.setSummary("Scrbbling as " + newValue.toString());
					} else {
						list_scrobblers.setSummary(R.string.prefs_other_summary_scrobble);
					}
				}
				
				// The sleep choice is committed to the Zimly file even when nothing plays, but the
				// timer is only touched during playback. The PendingIntent targets AudioService
				// with the SLEEP action and request code 0, so cancel matches any pending intent
				// built earlier the same way.
				if(preference.equals(list_sleepmode)) {
					
					AudioService audioService = AudioService.getInstance();
					Intent intent = new Intent("com.torbezo.zimly.action.SLEEP");
			        intent.setComponent(new ComponentName(Preferences.this, AudioService.class));
			        PendingIntent pending = PendingIntent.getService(Preferences.this, 0, intent, 0);
			        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
					SharedPreferences settings = getSharedPreferences("Zimly", 0);
					SharedPreferences.Editor ed = settings.edit();
					ed.putString(SLEEP_MODE, newValue.toString());
					ed.commit();
					if(audioService.isPlaying()) {
						String toastMassage = "";
				        if(newValue.toString().equals("0")) {
				            am.cancel(pending);
				            toastMassage = getString(R.string.prefs_summary_sleepmode_off);
				            list_sleepmode.setSummary(getString(R.string.prefs_summary_sleepmode_off));
				            prefsManager.set(getString(R.string.prefs_sleepmode_time), "SleepMode Off");
				        } else {
				            // Fire time is now truncated to whole seconds plus the chosen minutes.
				            // Example: value 30 at 10:15:42.700 gives 10:45:42, which is shown in
				            // the toast and summary and saved under prefs_sleepmode_time. List
				            // values must be numeric strings, or parseInt throws
				            // NumberFormatException.
				            long now = System.currentTimeMillis();
				            Date dateTime = new Date();
				            dateTime.setTime((now/1000)*1000);
				            
				            Calendar c = Calendar.getInstance();
				            c.setTime(dateTime);
				            c.add(Calendar.MINUTE, Integer.parseInt(newValue.toString()));
				            dateTime.setTime(c.getTimeInMillis());
				            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				            am.setRepeating(AlarmManager.RTC, dateTime.getTime(), 0, pending);
				            toastMassage = String.format(getString(R.string.prefs_summary_sleepmode_on), sdf.format(dateTime.getTime()));
				            list_sleepmode.setSummary(String.format(getString(R.string.prefs_summary_sleepmode_on), sdf.format(dateTime.getTime())));
				            prefsManager.set(getString(R.string.prefs_sleepmode_time), String.format(getString(R.string.prefs_summary_sleepmode_on), sdf.format(dateTime.getTime())));
				        }
				        Toast.makeText(Preferences.this, toastMassage, Toast.LENGTH_SHORT).show();
				        // Re-applies the shake-to-snooze rule; when neither alarm nor sleep mode
				        // is active the box is unchecked as well as disabled.
				        if(cb_alarm.isChecked() || !settings.getString("sleep_mode_check", "0").equals("0")) {
			        		cb_shakingsnooze.setEnabled(true);
				        } else if(!cb_alarm.isChecked() && settings.getString("sleep_mode_check", "0").equals("0")){
				        	cb_shakingsnooze.setEnabled(false);
				        	cb_shakingsnooze.setChecked(false);
				        }
					}
			        
				}
				// Turning the alarm off disables and unchecks shake-to-snooze only if sleep mode
				// is also off; turning it on is handled by the click listener and the time picker.
				if (preference.equals(cb_alarm)){
					if(!(Boolean)newValue){
						SharedPreferences settings = getSharedPreferences("Zimly", 0);
						if (!(Boolean)newValue) {
							if(settings.getString("sleep_mode_check", "0").equals("0")) {
								cb_shakingsnooze.setEnabled(false);
								cb_shakingsnooze.setChecked(false);
							}
						}
					}
				}
				if (preference.equals(cb_tts)){
					if ((Boolean)newValue)
					cb_tts.setSummary(R.string.prefs_summary_tts_on);
					else
					cb_tts.setSummary(R.string.prefs_summary_tts_off);
				}
				if(preference.equals(cb_shakingsnooze)){
					if ((Boolean)newValue){
						cb_shakingsnooze.setSummary(R.string.prefs_summary_shakingsnooze_on);
					} else {
						cb_shakingsnooze.setSummary(R.string.prefs_summary_shakingsnooze_off);
					}
				}
				// Checking tests connectivity on network types 0 and 1, which ConnectivityManager
				// defines as mobile and Wi-Fi, then shows DIALOG_NETWORK or starts the auth
				// activity for a result. Type 0 can be absent on devices without mobile data,
				// hence its null check. Unchecking clears stored login data and restores the
				// default summary.
				if (preference.equals(cb_facebookLogin)) {
					if((Boolean)newValue) {
						ConnectivityManager cm = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
						boolean loginable = false;
						boolean boolean3G = (cm.getNetworkInfo(0) == null) ? false : cm.getNetworkInfo(0).isConnectedOrConnecting();
						boolean wifi = cm.getNetworkInfo(1).isConnectedOrConnecting();
						if(!boolean3G && !wifi)
							loginable = false;
						else
							loginable = true;
					
						if(!loginable) {
							showDialog(DIALOG_NETWORK);
						} else {
			            	Intent intent = new Intent(Preferences.this, FacebookAuthActivity.class);
			            	startActivityForResult(intent, ACTIVITY_FACEBOOK);
			            }						
					} else {
						FacebookAuthActivity.clearLoginData(Preferences.this);
						cb_facebookLogin.setSummary(R.string.prefs_facebook_login_summary);
					}
				}
				
				// Same flow as the Facebook row, with Twitter's auth activity and request code.
				if (preference.equals(cb_twitterLogin)) {
					if((Boolean)newValue) {
						ConnectivityManager cm = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
						boolean loginable = false;
						boolean boolean3G = (cm.getNetworkInfo(0) == null)? false: cm.getNetworkInfo(0).isConnectedOrConnecting();
						boolean wifi = cm.getNetworkInfo(1).isConnectedOrConnecting();
						if(!boolean3G && !wifi)
							loginable = false;
						else
							loginable = true;
					
						if(!loginable) {
							showDialog(DIALOG_NETWORK);
						} else {
							Intent intent = new Intent(Preferences.this, TwitterAuthActivity.class);
							startActivityForResult(intent, ACTIVITY_TWITTER);
						}
					} else 	{
						TwitterAuthActivity.clearLoginData(Preferences.this);
						cb_twitterLogin.setSummary(R.string.prefs_twitter_login_summary);
					}
				}
				
				if (preference.equals(cb_weiboLogin)) {
					if((Boolean)newValue) {
						ConnectivityManager cm = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
						boolean loginable = false;
						boolean boolean3G = (cm.getNetworkInfo(0) == null) ? false : cm.getNetworkInfo(0).isConnectedOrConnecting();
						boolean wifi = cm.getNetworkInfo(1).isConnectedOrConnecting();
						if(!boolean3G && !wifi)
							loginable = false;
						else
							loginable = true;
						
						if(!loginable) {
							showDialog(DIALOG_NETWORK);
						} else {
							Intent intent = new Intent(Preferences.this, WeiboAuthActivity.class);
							startActivityForResult(intent, ACTIVITY_WEIBO);
						}
					} else 	{
						WeiboAuthActivity.clearLoginData(Preferences.this);
						cb_weiboLogin.setSummary(R.string.prefs_weibo_login_summary);
					}
				}
				
				// Douban never logs in: the box is reset and a notice dialog shown. A change to
				// the online list instead stops PlayerService.
				if (preference.equals(cb_doubanLogin)) {
					cb_doubanLogin.setChecked(false);
					showDialog(DIALOG_SNS_DIALOG);
				} else if (preference.equals(mListOnline))
					stopService(new Intent(Preferences.this, PlayerService.class));
				
				
				// Persistence by runtime type: Boolean values are mirrored onto the checkbox and
				// stored, String values from lists are stored under the preference key, and any
				// other type is not stored. This checkbox state is what onActivityResult reverts
				// if a login is cancelled.
				if(newValue.getClass().equals(Boolean.class)) {
					((CheckBoxPreference) preference).setChecked(((Boolean)newValue).booleanValue());
					prefsManager.set(
							preference.getKey(),
							((Boolean) newValue).booleanValue()
							);
				}else if(newValue.getClass().equals(String.class)) {
					prefsManager.set(
							preference.getKey(), (String)newValue
							);
				}
				
				// Runs after the new value is stored above, so anything reading the hidden-file
				// key during onMediaScanned sees the updated setting.
				if(preference.equals(cb_hidden_file)) {
					App.getInstance().onMediaScanned();
				}
				
				// Action is the preference's text form, label is the new value, and 1 is the event
				// value.
				tracker.trackEvent(category, preference.toString(), newValue.toString(), 1);
				
				App app = (App) getApplication();
				// The screen-timeout list is found by its text form (title and summary) containing
				// Screen Timeout, not by key. Under a lock on the App object, always adds
				// keep-screen-on to every tracked ZimlyActivity except NomadSWPlayerActivity
				// screens, while auto and charging both clear it.
				if(preference.toString().indexOf("Screen Timeout") != -1) {
					ZimlyLog.d("prefs", "in");
					synchronized (app) {
						if(newValue.toString().equals("always")) {
							for(Activity activity : ZimlyActivity.activities) {
								if(!(activity instanceof NomadSWPlayerActivity))
									activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						} else if (newValue.toString().equals("auto")){
							for(Activity activity : ZimlyActivity.activities) {
								if(!(activity instanceof NomadSWPlayerActivity))
									activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						} else if (newValue.toString().equals("charging")) {
							for(Activity activity : ZimlyActivity.activities) {
								if(!(activity instanceof NomadSWPlayerActivity))
									activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						}
					}
				}
				return true;
			}
		};
	
	/**
	 * Shared click handler; branches match by equals against fields, except media scan, which
	 * matches the key. Returning false lets the framework continue its default handling, such as
	 * starting an Intent set on the clicked entry.
	 */
	private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			if(preference.equals(Screenvolume))
			{
				showDialog(DIALOG_VOLUME);
			}
			
			// Broadcasts ACTION_MEDIA_MOUNTED for the external storage root as a file URI,
			// prompting the media scanner to rescan it, then confirms with a toast.
			if (preference.getKey().equals("psMediascan"))
			{
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
						Uri.parse("file://"+Environment.getExternalStorageDirectory())));
				Toast.makeText(Preferences.this, R.string.prefs_browsing_mediascan_start, Toast.LENGTH_SHORT).show();
			}
			if(preference.equals(screenWidget))
			{
				Intent intent = new Intent(Preferences.this,
						WidgetSetting.class);
				startActivity(intent);
			}
			
			if(preference.equals(Screencaption))
			{
				showDialog(DIALOG_CAPTION);
			}
			
			if(preference.equals(Screenversion))
			{
				showDialog(DIALOG_VERSION);
			}
			
			
			// By now the checkbox already shows its state after the tap. Turning on resets it to
			// unchecked; it is re-checked only from the time picker's positive button, and a
			// playList value of "1", also the default, blocks the picker with a toast. Turning off
			// cancels the daily alarm.
			if(preference.equals(cb_alarm))
			{
				if(cb_alarm.isChecked())
				{
					cb_alarm.setChecked(false);
					if(prefsManager.getString(
							"playList",
							"1").equals("1")) {
							Toast.makeText(Preferences.this, "You have to play Zimly more than once", Toast.LENGTH_SHORT).show();
							prefsManager.set(getString(R.string.prefs_key_set_alarm), false);
						} else {

							prefsManager.set(getString(R.string.prefs_key_set_alarm), false);
							Calendar c = Calendar.getInstance();
							mHour = c.get(Calendar.HOUR_OF_DAY);
							mMinute = c.get(Calendar.MINUTE);
							showDialog(TIME_DIALOG_ID);
							
						}
				}	
				else
				{
					// Rebuilt with the same action, component and request code as in the time
					// picker, so cancel removes that schedule.
					Intent intent = new Intent("com.torbezo.zimly.action.ALARM");
			        intent.setComponent(new ComponentName(Preferences.this, AudioService.class));
			        PendingIntent pending = PendingIntent.getService(Preferences.this, 0, intent, 0);
			        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			        am.cancel(pending);
					cb_alarm.setSummary(getString(R.string.prefs_summary_alarm_off));
				}
			}
			
			if(preference.equals(screenCacheFiles))
			{
				// Deletes only the direct children of the app's external audio cache directory;
				// File.delete fails on a non-empty subdirectory, so those stay. A missing or empty
				// directory is skipped.
				String thumbDir = Environment.getExternalStorageDirectory().getPath()+"/Android/data/com.torbezo.zimly/cache/audio/";		
				File file = new File(thumbDir);
				if(file.exists() && file.listFiles().length != 0) {
					File files[] = file.listFiles();
					for(File delFile : files) {
						delFile.delete();
					}
				}
			}	
			
			return false;
		}
	};



    /**
     * Builds managed dialogs by id; the Activity creates each once and reuses it on later
     * showDialog calls, so the seek-bar fields stay bound to the first instance. Volume and
     * caption configure builder and fall through to builder.create(); the other cases return their
     * own dialog, and an unknown id gets a plain builder dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener positiveButtonListener=null;
        DialogInterface.OnClickListener negativeButtonListener=null;
    	View seekbarlayout = null;
    	Dialog dialog;
    	
        DialogInterface.OnClickListener Listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
        		dialog.cancel();
        	}
        };
        
    	switch (id)
    	{
    	// OK saves the staged AlramVolume as a string and shows it as the summary; Cancel moves
    	// the bar back to the stored value (default "0" on that path) without saving. The bar
    	// opens at the stored volume, default "7".
    	case DIALOG_VOLUME:
    		positiveButtonListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	prefsManager.set(getString(R.string.prefs_alarm_volume), ""+AlramVolume);
                	Screenvolume.setSummary(""+AlramVolume);
                }
            };
            
            negativeButtonListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	mSeekBar.setProgress(Integer.parseInt(prefsManager.getString(getString(R.string.prefs_alarm_volume), "0")));
                }
            };
            LayoutInflater inflater = LayoutInflater.from(this);
            seekbarlayout = inflater.inflate(R.layout.seekbar_1, null);
        	builder.setView(seekbarlayout);
        	builder.setTitle(getString(R.string.prefs_alarm_volume_control));
        	builder.setPositiveButton(R.string.seekbar_dialog_ok,
        			positiveButtonListener);
        	builder.setNegativeButton(R.string.seekbar_dialog_cancel,
        			negativeButtonListener);
        	mSeekBar = (SeekBar) seekbarlayout.findViewById(R.id.seek);
        	mSeekBar.setProgress(Integer.parseInt(prefsManager.getString(getString(R.string.prefs_alarm_volume), "7")));
        	mProgressText = (TextView) seekbarlayout.findViewById(R.id.progress);
        	mProgressText.setText(getString(R.string.prefs_alarm_volume) + prefsManager.getString(getString(R.string.prefs_alarm_volume), "7"));
        	// Registered after setProgress, so the opening position does not pass through
        	// onProgressChanged.
        	mSeekBar.setOnSeekBarChangeListener(this);
        	
    		break;
    		
    	// Same pattern as the volume dialog, with CaptionSize as the staged value and "24" as the
    	// default opening size.
    	case DIALOG_CAPTION:
    		positiveButtonListener = new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				prefsManager.set(getString(R.string.prefs_key_caption), ""+CaptionSize);
    				Screencaption.setSummary(""+CaptionSize);
    				}
    			};
    			
    			negativeButtonListener = new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					mSeekBarCaption.setProgress(Integer.parseInt(prefsManager.getString(getString(R.string.prefs_key_caption), "0")));
    					}
    				};
    		
    		LayoutInflater inflaterCaption = LayoutInflater.from(this);
    		seekbarlayout = inflaterCaption.inflate(R.layout.captionsize_seekbar_2, null);
    		builder.setView(seekbarlayout);
    		builder.setTitle(R.string.caption_size);
    		builder.setPositiveButton(R.string.seekbar_dialog_ok, positiveButtonListener);
    		builder.setNegativeButton(R.string.seekbar_dialog_cancel, negativeButtonListener);
    		mSeekBarCaption = (SeekBar) seekbarlayout.findViewById(R.id.seekCaption);
    		mSeekBarCaption.setProgress(Integer.parseInt(prefsManager.getString(getString(R.string.prefs_key_caption), "24")));
    		mProgressTextCaption = (TextView) seekbarlayout.findViewById(R.id.progressCaption);
    		mProgressTextCaption.setText(getString(R.string.prefs_key_caption) + ": " + prefsManager.getString(getString(R.string.prefs_key_caption), "24"));
    		mSeekBarCaption.setOnSeekBarChangeListener(this);
    		break;

    									
    	// Records the current version string under VERSION_CHECK, then shows the update message as
    	// HTML in a WebView set to UTF-8.
    	case DIALOG_VERSION:
    		SharedPreferences settings = getSharedPreferences("Zimly", 0);
			SharedPreferences.Editor ed = settings.edit();
			ed.putString(VERSION_CHECK, getString(R.string.version));
			ed.commit();
        	
			String changelog = getString(R.string.update_msg);
			WebView changelogView = new WebView(this);
			changelogView.getSettings().setDefaultTextEncodingName("utf-8");
			changelogView.loadData(changelog, "text/html; charset=utf-8", "utf-8");
    		
    		return new AlertDialog.Builder(Preferences.this)
        	.setIcon(R.drawable.alert_dialog_icon)
        	.setTitle(R.string.update_title)
        	.setView(changelogView)
        	.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
        		
                }
            }).create();
    	// Opens at mHour:mMinute as read when the dialog is first created, in 12-hour display (the
    	// false argument).
    	case TIME_DIALOG_ID:
    		dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, false) {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				SharedPreferences settings = getSharedPreferences("Zimly", 0);
    				// super.onClick runs first: on the positive button the base dialog reports the
    				// chosen time to mTimeSetListener, which updates mHour and mMinute before they
    				// are read below.
    				super.onClick(dialog, which);
					ZimlyLog.d(TAG, "click, Dialog: "+ which);
					// BUTTON1 is the positive button: it checks and stores the alarm flag and
					// schedules a daily repeating RTC alarm to AudioService with the ALARM action.
					if(which == DialogInterface.BUTTON1) {
						ZimlyLog.d(TAG, "click positive");
						cb_alarm.setChecked(true);
						prefsManager.set(getString(R.string.prefs_key_set_alarm), true);
						
						Intent intent = new Intent("com.torbezo.zimly.action.ALARM");
				        intent.setComponent(new ComponentName(Preferences.this, AudioService.class));
				        PendingIntent pending = PendingIntent.getService(Preferences.this, 0, intent, 0);
				        long now = System.currentTimeMillis();
				        Date dateTime = new Date();
				        // Target is today at mHour:mMinute:00; if that has passed it moves to
				        // tomorrow, and Date's lenient setDate rolls past month ends. Example: at
				        // 22:30, choosing 7:00 gives 7:00 the next day, while 23:00 stays today.
				        dateTime.setTime((now/1000)*1000);
				        int year = dateTime.getYear();
				        int month = dateTime.getMonth();
				        int date = dateTime.getDate();
				        dateTime.setYear(year);
				        dateTime.setMonth(month);
				        dateTime.setDate(date);
				        dateTime.setHours(mHour);
				        dateTime.setMinutes(mMinute);
				        dateTime.setSeconds(0);
				        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
					    if(now > dateTime.getTime()) {
					    	dateTime.setDate(date+1);
					    	
					    }
					    // Cancelling the same PendingIntent first leaves only one alarm time
					    // active.
					    am.cancel(pending);
						am.setRepeating(AlarmManager.RTC, dateTime.getTime(), AlarmManager.INTERVAL_DAY, pending);
			            Toast.makeText(Preferences.this, (getString(R.string.prefs_alarm_schedule) + dateTime.toLocaleString()),
			            		Toast.LENGTH_SHORT).show();
						// Minutes are zero-padded but hours are not, so 7 and 5 give 7:05; that
						// text becomes the summary and is stored under the prefs_summary_alarm_on
						// key that initPreferences reads back.
						String sMinute = ""+mMinute;
						sMinute = (mMinute < 10) ? "0"+mMinute : ""+mMinute;
				        String time = String.format(getString(R.string.prefs_summary_alarm_on),mHour+":"+sMinute) ;
			            cb_alarm.setSummary(time);
				        prefsManager.set(getString(R.string.prefs_summary_alarm_on),mHour+":"+sMinute);				        
					}
					// BUTTON2 is the negative button; it only leaves the alarm box unchecked.
					if(which == DialogInterface.BUTTON2) {
						ZimlyLog.d(TAG, "clicked false");
						cb_alarm.setChecked(false);
					}
				// Shake-to-snooze is enabled if the alarm or sleep mode is active; this path never
				// disables it.
				if(cb_alarm.isChecked() || !settings.getString("sleep_mode_check", "0").equals("0")) {
	        		cb_shakingsnooze.setEnabled(true);
		        }

				}
			};
			return dialog;
		// Shown when a login is attempted with neither network type connected; OK only closes it.
		case DIALOG_NETWORK:
			dialog = new AlertDialog.Builder(Preferences.this)
        	.setIcon(R.drawable.alert_dialog_icon)
        	.setTitle(R.string.prefs_facabook_dialog_network)
        	.setPositiveButton(R.string.dialog_delete_confirm_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	return;
                }
            }).create();
			return dialog;
		// Shown when the Douban row changes; OK only closes it.
		case DIALOG_SNS_DIALOG:
			dialog = new AlertDialog.Builder(Preferences.this)
        	.setIcon(R.drawable.alert_dialog_icon)
        	.setTitle(R.string.alert_playlist_warning_duplicate)
        	.setPositiveButton(R.string.dialog_delete_confirm_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	return;
                }
            }).create();
			return dialog;
		default:
			break;
    	}
        return builder.create();
    }

    /**
     * Logs a page view under the activity's local class name each time the screen becomes visible.
     */
    @Override
	protected void onStart()
	{
		super.onStart();
		tracker.trackPageView(getLocalClassName());
	}
	
	/**
	 * Only records the picked time; scheduling happens in the time dialog's onClick override after
	 * the positive button.
	 */
	private  TimePickerDialog.OnTimeSetListener mTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			ZimlyLog.d(TAG, "onTimeSet");
			mHour = hourOfDay;
			mMinute = minute;
			
			
		}
	};

	/**
	 * Exposes this activity's window through the ZimlyListener interface.
	 */
	@Override
	public Window getZimlyWindow() {
		return getWindow();
	}

	/**
	 * Listener callbacks this screen ignores; among the callbacks only onPowerOff acts.
	 */
	@Override
	public void onMediaScanned()
	{
		
	}

	@Override
	public void onMediaUnmounted()
	{
		
	}

	/**
	 * Closes the settings screen when the power-off callback arrives.
	 */
	@Override
	public void onPowerOff()
	{
		finish();
	}

	@Override
	public void onAudioChange(ListManager.Song nextSong)
	{
		
	}

	@Override
	public void onAudioComplete()
	{
		
	}

	@Override
	public void onAudioFinish()
	{
		
	}

	@Override
	public void onAudioPause()
	{
		
	}

	@Override
	public void onAudioPlay(ListManager.Song nextSong)
	{
		
	}

	@Override
	public void setSpace(int currentSpace)
	{
		
	}


    /**
     * Paired with onActivityCreate in onCreate and onActivityDestroy in onDestroy, reporting this
     * activity's lifecycle to App.
     */
    @Override
	public void onResume()
	{
		super.onResume();
		App app = (App) getApplication();
    	app.onActivityResume(this);
	}
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	App app = (App) getApplication();
    	app.onActivityDestroy(this);
    }

	/**
	 * Shared by both seek-bar dialogs, told apart by identity against mSeekBar and
	 * mSeekBarCaption; each move updates the staged value and its label. fromUser is ignored, so
	 * setProgress calls made after registration, such as the Cancel reset, also update the staged
	 * value.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(seekBar==mSeekBar)
		{
			AlramVolume=progress;
        	mProgressText.setText("Volume: " + progress);
		}
		else if(seekBar==mSeekBarCaption)
		{
			CaptionSize=progress;
        	mProgressTextCaption.setText("CaptionSize: " + progress);
		}
	}

	/**
	 * Touch start and stop need no handling; values come from onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
    /**
     * Completes SNS logins started by the change listener. On RESULT_OK the auth activity's result
     * is saved and its display-name extra shown in the summary; any other result unchecks the box
     * the change listener had already checked. Unknown request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                    Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch(requestCode) {
            case ACTIVITY_TWITTER:
                    if(resultCode == RESULT_OK) {
                            TwitterAuthActivity.saveLoginData(this, data);
                            cb_twitterLogin.setSummary("Logged in as " + data.getStringExtra("twitterScreenName"));
                    } else {
                            cb_twitterLogin.setChecked(false);
                    }
                    break;
            case ACTIVITY_FACEBOOK:
                    if(resultCode == RESULT_OK) {
                    	FacebookAuthActivity.saveLoginData(this, data);
                            cb_facebookLogin.setSummary("Logged in as " + data.getStringExtra("facebookDisplayName"));
                    } else {
                            cb_facebookLogin.setChecked(false);
                    }
                    break;
            case ACTIVITY_WEIBO:
                    if(resultCode == RESULT_OK) {
                            WeiboAuthActivity.saveLoginData(this, data);
                            cb_weiboLogin.setSummary("Logged in as " + data.getStringExtra("weiboDisplayName"));
                    } else {
                            cb_weiboLogin.setChecked(false);
                    }
                    break;
            }
           
    }
    
}
