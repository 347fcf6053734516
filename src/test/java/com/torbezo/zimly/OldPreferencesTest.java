/*
 * Drives the older settings screen on a Robolectric device whose Music folder holds two generated
 * MP3s. It taps the screen's rows through the host helper and checks three things: what each row
 * saves in PrefsManager or the default shared preferences, the summary it shows and its effect on
 * the audio service. Alarms are read and fired by hand through Robolectric's shadow AlarmManager,
 * instead of waiting for them. The last three tests start the tab order, quit and keyguard screens
 * directly. Rows saving through PrefsManager are tapped with the sleeping tap helper.
 */
package com.torbezo.zimly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.service.AudioService;
import com.torbezo.zimly.sns.FacebookAuthActivity;
import com.tortetro.zimly.host.SignInServices;
import com.tortetro.zimly.host.ZimlyHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The older version's settings screen, its tab order, quit and keyguard screens, on a device with two songs. */
@RunWith(RobolectricTestRunner.class)
public class OldPreferencesTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private ZimlyHost host;
	private PrefsManager prefs;

	@Before
	public void device() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		for (String title : new String[] {"Blue Hour", "Copper Sky"}) {
			OldLibraryTest.writeMp3(new File(music, title + ".mp3"), title, "Ivo Lenz", "Night Shift", "Jazz", 1);
		}
		host = new ZimlyHost(music);
		prefs = App.getInstance().getPrefsManager();
		host.settle();
	}

	private void open() throws Exception {
		host.startActivity(new Intent(mApp, Preferences.class));
	}

	/** Taps the setting's row and waits for its value to be saved (PrefsManager saves on a thread of its own). */
	private void tap(String row) throws InterruptedException {
		host.tap(row);
		Thread.sleep(200);
	}

	private AudioService play() {
		AudioService service = AudioService.getInstance();
		ListManager index = ListManager.getInstance(mApp);
		// makeList(false) builds the index whose song keys songKeys then copies into the list;
		// playback starts at the first key.
		index.makeList(false);
		ArrayList<Long> songs = new ArrayList<Long>();
		index.songKeys(songs);
		service.setPlayList(songs, 0);
		service.play(0);
		host.settle();
		return service;
	}

	/** The summary the settings' row of that title shows. */
	private String row(String title) {
		for (String row : host.shownRows()) {
			if (row.startsWith(title + " — ")) {
				// Skips the title and the three characters " — ", so "Caption size — 30" yields
				// "30"; null when no shown row has that title.
				return row.substring(title.length() + 3);
			}
		}
		return null;
	}

	private ShadowAlarmManager alarms() {
		// Robolectric's shadow, through which tests read the next scheduled alarm and fire it.
		return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void headsetRowSetsWhetherUnpluggingPauses() throws Exception {
		open();
		tap("Pause when unplugged");
		// The default passed is true, so reading false shows the tap saved the row off.
		assertFalse(prefs.getBoolean(mApp.getString(R.string.prefs_key_headset_auto_stop), true));
		AudioService service = play();
		host.unplugHeadset();
		// With pausing on unplug turned off, playback carries on.
		assertTrue(service.isPlaying());
		// The second tap turns pausing on unplug back on.
		tap("Pause when unplugged");
		host.unplugHeadset();
		assertFalse("unplugging pauses", service.isPlaying());
	}

	@Test
	public void alarmPlaysAtThePickedTime() throws Exception {
		AudioService service = play();
		service.pause();
		Thread.sleep(200);
		open();
		tap("Alarm volume");
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek)).setProgress(15);
		// Confirms the 15 set on the dialog's seek bar; the last assert expects that volume to be
		// the music stream's maximum when the alarm rings.
		tap("OK");
		tap("Music alarm");
		Calendar at = Calendar.getInstance();
		// An hour back with minute 5, e.g. at 14:20 this picks 13:05; the alarm is fired by hand
		// below, so its time does not hold up the test.
		at.add(Calendar.HOUR_OF_DAY, -1);
		pick(at.get(Calendar.HOUR_OF_DAY), 5);
		assertEquals(String.format("Alarm at %d:05", at.get(Calendar.HOUR_OF_DAY)), row("Music alarm"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The scheduled PendingIntent carries the service's alarm action.
		assertEquals(AudioService.ACTION_ALARM, shadowOf(alarm.operation).getSavedIntent().getAction());
		alarms().fireAlarm(alarm);
		// settle lets the fired alarm reach the service before isPlaying is read.
		host.settle();
		assertTrue("the alarm plays", service.isPlaying());
		AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		assertEquals("at the alarm's volume", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** Sets the time on the alarm's time picker and taps its OK. */
	private void pick(int hour, int minute) throws InterruptedException {
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The positive button hands the time set with updateTime to the settings screen, as a
		// user's OK would.
		picker.updateTime(hour, minute);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		// Sleeps as tap does, for the value saved after the pick.
		Thread.sleep(200);
	}

	@Test
	public void alarmTimeIsTheNextOneOfThatHourAndMinute() throws Exception {
		play();
		Thread.sleep(200);
		// now is taken before the pick, so each wait below is measured from slightly before the
		// alarm was set.
		long now = System.currentTimeMillis();
		open();
		Calendar earlier = Calendar.getInstance();
		// Two minutes back is already past today; e.g. at 10:30:40 this picks 10:28, which rings
		// tomorrow at 10:28:00, about 23 h 57 min away, inside (23 h, 24 h].
		earlier.add(Calendar.MINUTE, -2);
		tap("Music alarm");
		pick(earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE));
		long wait = alarms().getNextScheduledAlarm().triggerAtTime - now;
		assertTrue("a time passed today rings tomorrow: " + wait, wait > 23 * 3600000L && wait <= 24 * 3600000L);

		Calendar later = Calendar.getInstance();
		later.add(Calendar.MINUTE, 2);
		// Turns the alarm off, so the next tap opens the picker again.
		tap("Music alarm"); // off
		tap("Music alarm");
		// E.g. at 10:30:40 this picks 10:32, due at 10:32:00, 80 s away, inside the 3-minute
		// bound.
		pick(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		wait = alarm.triggerAtTime - now;
		assertTrue("a time still to come today rings today: " + wait, wait > 0 && wait <= 3 * 60000L);
		// Seconds and milliseconds are dropped, so the trigger lands on a whole minute, and it
		// repeats daily.
		assertEquals(0, alarm.triggerAtTime % 60000);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
	}

	@Test
	public void sleepTimerPausesAndLetsShakingSnooze() throws Exception {
		AudioService service = play();
		open();
		tap("Shake snooze");
		// Nothing is written for snooze while neither an alarm nor a sleep timer is set.
		assertFalse("no snooze without an alarm or a sleep timer", prefs.getAll().containsKey(mApp.getString(R.string.prefs_key_set_shakingsnooze)));
		tap("Sleep timer");
		tap("30 minutes");
		// The test reads the clock after the timer was set, so the wait is just under 30 minutes,
		// e.g. 29 min 59.8 s.
		long wait = alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue(String.valueOf(wait), wait > 29 * 60000L && wait <= 30 * 60000L);
		assertTrue(row("Sleep timer"), row("Sleep timer").startsWith("Stops at "));
		tap("Shake snooze");
		// With the timer set the tap now saves snooze off, read back as false against a true
		// default.
		assertFalse(prefs.getBoolean(mApp.getString(R.string.prefs_key_set_shakingsnooze), true));
		// Firing the timer's alarm by hand stands in for waiting 30 minutes.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		host.settle();
		assertFalse("the sleep timer pauses", service.isPlaying());
	}

	@Test
	public void lockScreenRowTurnsTheLockScreenPlayerOff() throws Exception {
		open();
		tap("Lock screen player");
		play();
		// Drains every activity started so far, so the check below sees only what the screen-off
		// broadcast starts.
		while (host.nextStartedActivity() != null) {
		}
		host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// With the row turned off, the screen going off starts no lock screen player.
		assertNull(host.nextStartedActivity());
	}

	@Test
	public void ttsAndScrobbleRowsSetWhatThePlayerSends() throws Exception {
		open();
		tap("Speak the title");
		assertTrue(prefs.getBoolean(mApp.getString(R.string.prefs_key_set_tts), false));
		assertTrue(host.shownRows().contains("Speak the title — The song title is spoken"));
		tap("Scrobbling");
		tap("ScrobbleDroid");
		assertTrue(host.shownRows().contains("Scrobbling — Scrbbling as scrobbledroid"));
		play();
		boolean scrobbled = false;
		// Every broadcast sent since the test began is checked, and any with the scrobbling action
		// counts.
		for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
			scrobbled |= AudioService.SCROBBLE_SCROBBLEDROID_API.equals(sent.getAction());
		}
		assertTrue("the player tells ScrobbleDroid", scrobbled);
	}

	@Test
	public void widgetRowOpensTheWidgetSettings() throws Exception {
		open();
		tap("Custom widget colours");
		// This row saves to the default shared preferences rather than PrefsManager.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(mApp.getString(R.string.prefs_key_custom_widget), true));
		host.tap("Widget settings");
		assertEquals(WidgetSetting.class, host.top().getClass());
	}

	@Test
	public void hiddenFilesCacheRescanVersionAndCaptionRows() throws Exception {
		File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/com.torbezo.zimly/cache/audio/tts.mp3");
		cache.getParentFile().mkdirs();
		assertTrue(cache.createNewFile());
		host.startActivity(new Intent(mApp, AllSongs.class)); // the library is loaded
		open();
		tap("Show hidden files");
		assertFalse(prefs.getBoolean(mApp.getString(R.string.prefs_key_hidden_file), true));
		tap("Delete the cache");
		assertFalse(cache.exists());
		// A third song written after the first load appears only once Rescan media has run.
		OldLibraryTest.writeMp3(new File(Environment.getExternalStorageDirectory(), "Music/Dawn.mp3"), "Dawn", "Ivo Lenz",
				"Night Shift", "Jazz", 3);
		tap("Rescan media");
		assertEquals("Scanning the media…", host.toast());
		// settle lets the scan finish before AllSongs is opened again.
		host.settle();
		host.startActivity(new Intent(mApp, AllSongs.class));
		assertTrue("the new song is listed", host.shownRows().contains("Dawn — Ivo Lenz"));

		open();
		tap("Version");
		assertEquals("What's new", host.dialogs().get(0).split(" — ")[0]);
		// Opening Version saves the version it showed under VERSION_CHECK in the Zimly
		// preferences.
		assertEquals("3.29.318", mApp.getSharedPreferences("Zimly", 0).getString(Preferences.VERSION_CHECK, null));
		tap("Okay");
		tap("Caption size");
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekCaption)).setProgress(30);
		tap("OK");
		// The caption size is stored as the string "30".
		assertEquals("30", prefs.getString(mApp.getString(R.string.prefs_key_caption), null));
		assertTrue(host.shownRows().contains("Caption size — 30"));
	}

	@Test
	public void facebookRowSignsInShowsTheNameAndSignsOut() throws Exception {
		open();
		host.tap("Facebook");
		assertEquals(FacebookAuthActivity.class, host.top().getClass());
		// browse finishes the sign-in the opened activity started, after which the row names the
		// signed-in user.
		host.browse();
		String signedIn = "Facebook — Logged in as " + SignInServices.FACEBOOK_NAME;
		assertTrue(host.shownRows().contains(signedIn));
		open();
		// open() starts a new settings screen, so the name is read back from what was saved.
		assertTrue("the next visit shows the name too", host.shownRows().contains(signedIn));
		tap("Facebook");
		assertTrue(host.shownRows().contains("Facebook — Sign in to Facebook"));
		// Signing out also removes the saved display name.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).contains("facebookDisplayName"));
	}

	@Test
	public void tabOrderDraggedIsTheLibraryHubsOrder() throws Exception {
		open();
		host.tap("Tab order");
		assertEquals(TabOrderActivity.class, host.top().getClass());
		// Dragging Songs onto Genres puts Songs right after Genres; the other tabs keep their
		// order.
		host.dragRow("Songs", "Genres");
		assertEquals(Arrays.asList("Albums", "Artists", "Genres", "Songs", "Playlists", "Folders", "Story"), host.shownRows());
		host.back();
		TabActivity hub = (TabActivity) host.startActivity(new Intent(mApp, com.torbezo.zimly.audio.TabActivityAudio.class));
		// The hub opens on the first tab of the saved order, Albums.
		assertEquals(Albums.class, hub.getLocalActivityManager().getCurrentActivity().getClass());
		// The fourth tab of the new order is Songs, so the fourth button opens AllSongs.
		hub.findViewById(R.id.tab_button_04).performClick();
		host.settle();
		assertEquals(AllSongs.class, hub.getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void tabMovesToItsNewPlaceAndTheOthersShiftByOne() throws Exception {
		TabOrderActivity order = (TabOrderActivity) host.startActivity(new Intent(mApp, TabOrderActivity.class));
		// Moves the entry at position 0 to position 6, shifting those between down by one; the
		// saved string ends each entry with ;.
		order.changeTabValue(0, 6);
		assertEquals("1;2;3;4;5;6;0;", saved());
		order.changeTabValue(5, 1);
		// In 1;2;3;4;5;6;0 position 5 holds 6, which moves to position 1 while 2 to 5 shift right,
		// giving 1;6;2;3;4;5;0.
		assertEquals("1;6;2;3;4;5;0;", saved());
		order.changeTabValue(1, 2);
		// Moves the 6 at position 1 one step right, past the 2.
		assertEquals("1;2;6;3;4;5;0;", saved());
	}

	private String saved() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getString(TabOrderActivity.KEY_TAB_ORDER, null);
	}

	@Test
	public void quitStopsThePlayerClosesTheScreensAndEndsTheProcess() throws Exception {
		Activity order = host.startActivity(new Intent(mApp, TabOrderActivity.class));
		Activity songs = host.startActivity(new Intent(mApp, AllSongs.class));
		play();
		shadowOf(songs).clickMenuItem(R.id.quit);
		// The quit menu item's started intent is taken from the queue and started, so Finalizing
		// actually runs.
		Activity quit = host.startActivity(host.nextStartedActivity());
		assertEquals(Finalizing.class, quit.getClass());
		assertTrue("the app ends its process", host.processEnds(5));
		assertNull("the player's service is gone", AudioService.getInstance());
		assertTrue(order.isFinishing());
		assertTrue(songs.isFinishing());
	}

	@Test
	public void keyguardUnlockShowsOverTheLockAndCloses() throws Exception {
		mApp.startActivity(new Intent(mApp, KeyguardUnlock.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Activity unlock = host.startNext();
		int flags = unlock.getWindow().getAttributes().flags;
		// Only the two keyguard flags are kept from the window's flags, so other flags do not
		// affect the check.
		assertEquals(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				flags & (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED));
		assertFalse(unlock.isFinishing());
		// After one second the screen finishes itself.
		host.pass(1);
		assertTrue(unlock.isFinishing());
	}
}
