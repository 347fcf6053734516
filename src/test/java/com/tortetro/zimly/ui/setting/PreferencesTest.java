/*
 * Opens the settings screen with MorePageTest's helpers and checks three behaviours: the sleep
 * timer row shows when playback will stop, the mobile-network alert appears only when it should,
 * and Clear cache stops playback. The sleep timer test predicts the row text with stopsAt from the
 * wall clock. The alert test switches the host's network type and restarts the app with stop and
 * start, because the alert is checked when the app starts. Between restarts it rewrites the saved
 * connection with MorePageTest.signIn.
 */
package com.tortetro.zimly.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.torbezo.zimly.service.audio.AudioService;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.HomeStartTest;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen (More, Settings): sleep timer, mobile-network alert, clear cache and clear all. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * The dialog as host.dialogs() reports it: title, message and button joined by " — ".
	 */
	private static final String MOBILE_ALERT = "Zimly — You are on a mobile network. Streaming from your PC may incur data charges. — OK";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sleepTimerShowsWhenPlaybackStopsUntilTurnedOff() throws Exception {
		ZimlyHost host = openSettings();

		// Two labels are accepted because the minute can roll over between the two readings of the
		// clock. For example, a first reading at 12:44:59.9 gives "12:59", and a second reading at
		// 12:45:00.1, after the tap, gives "13:00".
		List<String> expected = Arrays.asList(stopsAt(15), null);
		host.tap("Sleep timer");
		host.tap("15 minutes");
		expected.set(1, stopsAt(15));
		// The second row carries the timer label, and on failure the message lists every row.
		assertTrue(host.shownRows().toString(), expected.contains(host.shownRows().get(1)));
		host.back();
		host.tap("Settings");
		assertTrue("the timer runs on when the screen closes", expected.contains(host.shownRows().get(1)));

		host.tap("Sleep timer");
		host.tap("Off");
		// Turning the timer off gives the row back its plain title.
		assertEquals("Sleep timer", host.shownRows().get(1));
		host.back();
		host.tap("Settings");
		assertEquals("Sleep timer", host.shownRows().get(1));
	}

	@Test
	public void mobileAlertShowsOnAMobileNetworkWithTheRemoteConnectionOn() throws Exception {
		ZimlyHost host = new ZimlyHost(folder.newFolder("Music"));
		MorePageTest.signIn(host, folder.newFolder("PC"), true);
		host.start();
		host.tickDialogBox();
		// Signed in with the remote connection on, but the host starts on a network other than
		// mobile, so no alert is shown yet.
		assertEquals("not on Wi-Fi", Collections.emptyList(), host.dialogs());
		host.network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(Collections.singletonList(MOBILE_ALERT), host.dialogs());
		host.tap("OK");
		// Same wait and cleanup as MorePageTest.begin, to clear the first-start dialogs.
		host.pass(2);
		host.closeDialogs();

		host.openDrawer();
		host.tap("More");
		host.tap("Settings");
		// This tap turns the alert setting off, and the restart checks it on a fresh start.
		host.tap("Mobile network alert");
		host.stop();
		host.start();
		assertEquals("not when the setting is off", Collections.emptyList(), host.dialogs());
		host.tap("Settings");
		// Turns the alert back on, so the last case fails only because of the remote connection.
		host.tap("Mobile network alert");
		host.stop();

		// Saved while the app is stopped, so the next start reads a connection with the remote
		// connection off.
		MorePageTest.signIn(host, folder.newFolder("PC2"), false);
		host.start();
		assertEquals("not with the remote connection off", Collections.emptyList(), host.dialogs());
	}

	@Test
	public void clearingTheCacheStopsThePlayback() throws Exception {
		File music = folder.newFolder("Music");
		// Writes an MP3 with title, artist and album tags, and tapping the title on the home list
		// plays it.
		HomeStartTest.writeMp3(new File(music, "01.mp3"), "Rain on Tin", "Mara Voss", "Harbour Lights");
		ZimlyHost host = new ZimlyHost(music);
		MorePageTest.begin(host);
		host.tap("Rain on Tin");
		assertTrue(AudioService.getInstance().isPlaying());
		host.back();
		host.closeDialogs();

		host.openDrawer();
		host.tap("More");
		host.tap("Settings");
		host.tap("Clear cache");
		// After clearing, the service may be gone, and a null instance counts as not playing.
		assertFalse(AudioService.getInstance() != null && AudioService.getInstance().isPlaying());
	}

	private static String stopsAt(int minutes) {
		Calendar at = Calendar.getInstance();
		// Adding minutes carries into the hour and day, so 23:50 plus 15 reads 00:05.
		at.add(Calendar.MINUTE, minutes);
		return String.format("Sleep timer — Stops at %02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
	}

	private ZimlyHost openSettings() throws Exception {
		return openSettings(new ZimlyHost(folder.newFolder("Music")));
	}

	private static ZimlyHost openSettings(ZimlyHost host) throws Exception {
		MorePageTest.openMorePage(host);
		host.tap("Settings");
		assertEquals("Settings", host.title());
		return host;
	}
}
