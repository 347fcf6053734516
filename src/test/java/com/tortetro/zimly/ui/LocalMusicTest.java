/*
 * Drives the app end to end under Robolectric through ZimlyHost. Each test writes tagged MP3 files
 * into a temporary Music folder, starts the host on that folder, then taps views, lets simulated
 * seconds pass and reads back texts, list rows, notifications and widget strings. The helper
 * startOnFourSongs builds the shared four-song library. The helper playing tells a running song
 * from a paused one by comparing a clock reading taken two seconds apart. The expected rows,
 * counts and next or previous songs all follow from the tags written there, and markedLine and
 * fingerprint support only the lyrics test.
 */
package com.tortetro.zimly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.tortetro.zimly.host.AdSwitch;
import com.tortetro.zimly.host.LyricsServer;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.widget.AudioWidget;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Local music: browsing the device's songs, albums and artists and playing them. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {
	/**
	 * A fresh temporary folder per test keeps libraries and PC folders from one test out of the
	 * next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The notification the app posts at its start on a device without Play services (a new device here has none). */
	private static final String NO_PLAY_SERVICES = "Google Play services error — SERVICE_MISSING";

	/** The app started on four tagged songs, a few minutes each: two albums of Mara Voss, one of Ivo Lenz. */
	private ZimlyHost startOnFourSongs() throws Exception {
		File music = folder.newFolder("Music");
		// The fourth argument is the length in milliseconds, so 150000 for Copper Sky is the 150
		// seconds that the playback screen later shows as 02:30.
		HomeStartTest.writeMp3(new File(music, "01.mp3"), "Rain on Tin", "Mara Voss", "Harbour Lights", 200000, 40);
		HomeStartTest.writeMp3(new File(music, "02.mp3"), "Blue Hour", "Ivo Lenz", "Night Shift", 180000, 40);
		HomeStartTest.writeMp3(new File(music, "03.mp3"), "Copper Sky", "Mara Voss", "Harbour Lights", 150000, 40);
		HomeStartTest.writeMp3(new File(music, "04.mp3"), "Low Water", "Mara Voss", "Tide Lines", 120000, 40);
		// The host is given only this folder, so the library is exactly these four files.
		ZimlyHost host = new ZimlyHost(music);
		host.start();
		return host;
	}

	/** Whether the song moves on while the user waits: its time on the playback screen, else the mini player's bar. */
	private static boolean playing(ZimlyHost host) {
		// Only the playback screen has time_elapsed, so its presence picks which reading to use;
		// the mini player's bar value is turned into a string so both cases compare the same way.
		boolean playback = host.top().findViewById(R.id.time_elapsed) != null;
		String before = playback ? host.text(R.id.time_elapsed) : String.valueOf(host.progress(R.id.mini_progress));
		// Two seconds pass between the readings: a running song changes the reading and a paused
		// one leaves it equal, so false means paused or stopped.
		host.pass(2);
		return !before.equals(playback ? host.text(R.id.time_elapsed) : String.valueOf(host.progress(R.id.mini_progress)));
	}

	@Test
	public void theTabsListAlbumsAndArtistsThatOpenTheirSongs() throws Exception {
		ZimlyHost host = startOnFourSongs();
		host.tapTab("Albums");
		// Albums come sorted by name, and Harbour Lights appears once although two files carry it.
		assertEquals(Arrays.asList("Harbour Lights — Mara Voss", "Night Shift — Ivo Lenz", "Tide Lines — Mara Voss"),
				host.rows());
		host.tapRow("Harbour Lights");
		assertEquals("Harbour Lights", host.title());
		assertEquals("Harbour Lights", host.text(R.id.album_name));
		// The count of 2 is the two files tagged with this album, 01 and 03.
		assertEquals("Mara Voss\n2 songs", host.text(R.id.artist_song_count));
		assertNotNull(((ImageView) host.top().findViewById(R.id.albumart)).getDrawable());
		assertNotNull("the blurred copy behind", ((ImageView) host.top().findViewById(R.id.albumart_blur)).getDrawable());
		assertEquals(Arrays.asList("Rain on Tin — Mara Voss Harbour Lights", "Copper Sky — Mara Voss Harbour Lights"),
				host.rows());
		host.tap(R.id.shuffle_button);
		// Shuffle picks its first song at random, so only membership in the album is checked.
		assertTrue("shuffle plays a song of the album",
				Arrays.asList("Rain on Tin", "Copper Sky").contains(host.text(R.id.mini_playback_title)));
		assertTrue(playing(host));
		host.back();

		host.tapTab("Artists");
		// Each artist row counts albums and songs: the second artist has 3 songs over 2 albums.
		// The double space is part of the expected text.
		assertEquals(Arrays.asList("Ivo Lenz — 1 album,  1 song", "Mara Voss — 2 albums,  3 songs"), host.rows());
		host.tapRow("Ivo Lenz");
		// An artist with a single album skips the album list and opens that album at once, so the
		// title is the album name.
		assertEquals("one album opens at once", "Night Shift", host.title());
		assertEquals(Collections.singletonList("Blue Hour — Ivo Lenz Night Shift"), host.rows());
		host.back();
		host.tapRow("Mara Voss");
		assertEquals(Arrays.asList("Harbour Lights — Mara Voss", "Tide Lines — Mara Voss"), host.rows());
	}

	@Test
	public void aTappedSongPlaysOnThePlaybackScreenAndTheMiniPlayer() throws Exception {
		ZimlyHost host = startOnFourSongs();
		host.tapRow("Copper Sky");
		assertEquals("Copper Sky", host.title());
		assertEquals("Mara Voss", host.subtitle());
		assertNotNull(((ImageView) host.top().findViewById(R.id.albumart)).getDrawable());
		assertEquals("02:30", host.text(R.id.time_duration));
		host.pass(5);
		assertEquals("00:05", host.text(R.id.time_elapsed));
		// Half of the 150-second song is 75 seconds, or 01:15, and one more second gives 01:16, so
		// only the minute is checked.
		host.slide(R.id.seekbar, 0.5f);
		host.pass(1);
		assertTrue("the slid bar moves the song on", host.text(R.id.time_elapsed).startsWith("01:"));

		host.tap(R.id.play_button);
		String paused = host.text(R.id.time_elapsed);
		host.pass(3);
		assertEquals("a pause stops the time", paused, host.text(R.id.time_elapsed));
		host.tap(R.id.play_button);
		host.pass(3);
		assertFalse(paused.equals(host.text(R.id.time_elapsed)));

		// Next and previous follow title order: Blue Hour, Copper Sky, Low Water, Rain on Tin.
		host.tap(R.id.next_button);
		assertEquals("Low Water", host.title());
		host.tap(R.id.prev_button);
		assertEquals("Copper Sky", host.title());

		// The first tap turns on repeat one, so next keeps the same song.
		host.tap(R.id.repeat_button);
		host.tap(R.id.next_button);
		assertEquals("repeat one stays on the song", "Copper Sky", host.title());
		// The second tap moves to repeat all. From Copper Sky, three nexts give Low Water, Rain on
		// Tin and then wrap to Blue Hour.
		host.tap(R.id.repeat_button);
		host.tap(R.id.next_button);
		host.tap(R.id.next_button);
		host.tap(R.id.next_button);
		assertEquals("repeat all starts over after the last song", "Blue Hour", host.title());
		// Shuffle is turned on only after the wrap, so it cannot change the order checked above.
		host.tap(R.id.shuffle_button);
		assertTrue(((Checkable) host.top().findViewById(R.id.shuffle_button)).isChecked());

		// The favourite set here is checked again after the screen is reopened through the mini
		// player.
		host.tap(R.id.favorite_button);
		host.tap(R.id.playlist_button);
		assertEquals(Collections.singletonList("Add to playlist — New playlist"), host.dialogs());
		host.closeDialogs();

		host.back();
		assertEquals("Blue Hour", host.text(R.id.mini_playback_title));
		assertEquals("Ivo Lenz", host.text(R.id.mini_playback_subtitle));
		assertTrue(playing(host));
		host.tap(R.id.mini_playback_texts);
		assertEquals("Blue Hour", host.title());
		assertTrue("the favourite is kept", ((Checkable) host.top().findViewById(R.id.favorite_button)).isChecked());
	}

	@Test
	public void mediaKeysTheNotificationAndTheHeadsetReachThePlayer() throws Exception {
		ZimlyHost host = startOnFourSongs();
		host.tapRow("Blue Hour");
		host.back();
		// Leaving the playback screen keeps the song's notification next to the one posted at
		// start.
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz Night Shift", NO_PLAY_SERVICES), host.notifications());

		// The second argument is how long the key is held. A 100 ms press counts as a click and an
		// 800 ms press as a long press.
		host.pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK, 100);
		host.pass(1);
		assertFalse("a click pauses", playing(host));
		host.pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK, 800);
		assertTrue("a long press plays", playing(host));
		// Two quick clicks make a double click, which skips from Blue Hour to Copper Sky, the next
		// title.
		host.pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK, 100);
		host.pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK, 100);
		host.pass(1);
		assertEquals("a double click skips", "Copper Sky", host.text(R.id.mini_playback_title));
		assertTrue(playing(host));

		host.tapNotification(R.id.next_button);
		assertEquals("Low Water", host.text(R.id.mini_playback_title));
		host.pass(1);
		assertEquals(Arrays.asList("Low Water — Mara Voss Tide Lines", NO_PLAY_SERVICES), host.notifications());
		host.tapNotification(R.id.play_button);
		assertFalse(playing(host));
		host.tapNotification(R.id.play_button);
		assertTrue(playing(host));

		host.unplugHeadset();
		assertFalse("unplugging pauses", playing(host));
	}

	@Test
	public void thePreviousKeyOnAnEmptyLibraryPlaysNothing() throws Exception {
		ZimlyHost host = new ZimlyHost(folder.newFolder("Music"));
		host.start();
		// With nothing in the library, the previous key must not bring up a song, so only the
		// start-up notification remains.
		host.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 100);
		assertEquals("No music found.", host.emptyMessage());
		assertEquals("no song comes up", Collections.singletonList(NO_PLAY_SERVICES), host.notifications());
	}

	@Test
	public void theWidgetShowsTheSongAndItsButtonsReachThePlayer() throws Exception {
		ZimlyHost host = startOnFourSongs();
		// The returned id is what widget and tapWidget use to find this widget.
		int widget = host.addWidget(AudioWidget.class, R.layout.widget_audio_default);
		host.tapRow("Blue Hour");
		host.back();
		assertEquals("Blue Hour — Ivo Lenz", host.widget(widget));
		host.tapWidget(widget, R.id.widget_btn_next);
		assertEquals("Copper Sky — Mara Voss", host.widget(widget));
		host.tapWidget(widget, R.id.widget_btn_play);
		assertFalse(playing(host));
		// Previous from Copper Sky goes back to Blue Hour while playback stays paused.
		host.tapWidget(widget, R.id.widget_btn_prev);
		assertEquals("Blue Hour — Ivo Lenz", host.widget(widget));
		host.tapWidget(widget, R.id.widget_vg_info);
		assertEquals("Blue Hour", host.title());
	}

	@Test
	public void theLockScreenShowsThePlayingSongUntilSlidOpen() throws Exception {
		ZimlyHost host = startOnFourSongs();
		host.tapRow("Blue Hour");
		// Turning the screen off while a song plays brings up the lock screen.
		host.screenOff();
		assertEquals("Blue Hour", host.text(R.id.lock_song));
		assertEquals("Ivo Lenz", host.text(R.id.lock_artist));
		assertEquals("Night Shift", host.text(R.id.lock_album));
		// The date is formatted with the same pattern at run time, so the check holds on any day.
		assertEquals(new SimpleDateFormat("EEEE, MMMM dd").format(new Date()), host.text(R.id.tv_date));
		host.tap(R.id.btn_playback_next);
		assertEquals("Copper Sky", host.text(R.id.lock_song));
		host.tap(R.id.btn_playback_prev);
		assertEquals("Blue Hour", host.text(R.id.lock_song));
		// The pause here is what the last assertion finds after the swipe opens the app.
		host.tap(R.id.btn_playback_play_pause);
		host.swipeDown();
		assertEquals("sliding down unlocks to the app", "Blue Hour", host.title());
		assertFalse("paused on the lock screen", playing(host));
	}

	@Test
	public void thePausedSongAndItsPlaceOutliveThePlayerThatStopsAMinuteAfterAPause() throws Exception {
		ZimlyHost host = startOnFourSongs();
		host.tapRow("Blue Hour");
		// Thirty seconds pass before the pause, so the place kept is 00:30.
		host.pass(30);
		host.tap(R.id.play_button);
		host.back();
		host.closeDialogs(); // the first start's tip
		host.back();
		// The two notifications are the player's and the one posted at start.
		assertEquals("the app's screens are closed, the player waits", 2, host.notifications().size());
		// At 59 seconds the player is still there; two more seconds take it past the minute.
		host.pass(59);
		assertEquals(2, host.notifications().size());
		host.pass(2);
		assertEquals("a minute after the pause the player is gone", Collections.singletonList(NO_PLAY_SERVICES),
				host.notifications());

		// Starting again must restore both the song and its place from what the stopped player
		// left behind.
		host.start();
		assertEquals("Blue Hour", host.text(R.id.mini_playback_title));
		assertFalse(playing(host));
		host.tap(R.id.mini_playback_texts);
		assertEquals("Blue Hour", host.title());
		assertEquals("00:30", host.text(R.id.time_elapsed));
		host.tap(R.id.play_button);
		host.pass(2);
		// From the kept 00:30, two more seconds of play give 00:32.
		assertEquals("it plays on from there", "00:32", host.text(R.id.time_elapsed));
	}

	@Test
	public void theLyricsServerGivesTheSongsTimedLyricsAndTheAdSwitchNoAd() throws Exception {
		File music = folder.newFolder("Music");
		File tide = new File(music, "01.mp3");
		HomeStartTest.writeMp3(tide, "Tide Song", "Mara Voss", "Tide Lines", 20000, 400);
		HomeStartTest.writeMp3(new File(music, "02.mp3"), "Wordless", "Mara Voss", "Tide Lines", 20000, 400);
		ZimlyHost host = new ZimlyHost(music);
		// The handler is filled before start, so the lyrics are in place when the app first asks.
		LyricsServer lyricsServer = host.server().handler(LyricsServer.class);
		// Each line carries an [mm:ss.xx] time and ends with a br tag. At 6 seconds, the 00:05
		// line is the latest one reached, so it is the one marked.
		lyricsServer.put(fingerprint(tide), "[00:01.00]First line<br>[00:05.00]Second line<br>[00:09.00]Third line<br>");
		host.start();

		host.tapRow("Tide Song");
		assertEquals(Arrays.asList("First line", "Second line", "Third line"), host.lines(R.id.lyric_view));
		host.pass(6);
		assertEquals("the line sung now is marked", "Second line", markedLine(host));
		assertEquals("the ad switch is asked", 1, host.server().handler(AdSwitch.class).requests());
		assertEquals("and answers off", View.GONE, host.top().findViewById(R.id.adview1).getVisibility());

		host.tap(R.id.next_button);
		assertEquals(1, host.lines(R.id.lyric_view).size());
		// Any of three wordings for a song without lyrics is accepted.
		assertTrue(host.lines(R.id.lyric_view).get(0).matches("No lyrics.*|.*no lyrics.*|Lyrics are not available."));
		// The count is taken before going back, so an unchanged count shows the second load asked
		// no server.
		int asked = lyricsServer.requests();
		host.tap(R.id.prev_button);
		assertEquals(Arrays.asList("First line", "Second line", "Third line"), host.lines(R.id.lyric_view));
		assertEquals("the second time from the cache", asked, lyricsServer.requests());
	}

	/** The line of the lyrics drawn in the marking colour. */
	private static String markedLine(ZimlyHost host) {
		ListView lyrics = (ListView) host.top().findViewById(R.id.lyric_view);
		// Each row is built fresh from the adapter with no view to reuse, so its text colour
		// reflects the adapter's current choice.
		for (int i = 0; i < lyrics.getAdapter().getCount(); i++) {
			TextView line = (TextView) lyrics.getAdapter().getView(i, null, lyrics);
			// The first row in this exact colour value is the marked one.
			if (line.getCurrentTextColor() == 0xffffd200) {
				return line.getText().toString();
			}
		}
		// Null when no row has that colour, which then fails the caller's equality check.
		return null;
	}

	/** The song's fingerprint as the lyrics server knows it: the MD5 of the first 160 KiB of audio after the ID3v2 tag. */
	private static String fingerprint(File mp3) throws Exception {
		byte[] data = Files.readAllBytes(mp3.toPath());
		// An ID3v2 tag has a 10-byte header whose bytes 6 to 9 hold the tag size at 7 bits each.
		// For example, the bytes 0, 0, 1, 0 give 1 shifted left by 7, which is 128, so the audio
		// starts at byte 138.
		int start = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | data[9] & 0x7f);
		// copyOfRange pads with zero bytes when the file ends before start plus 163840.
		byte[] digest = MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, start, start + 163840));
		// Signum 1 keeps the digest positive, and %032x zero-pads it to 32 hex digits.
		return String.format("%032x", new BigInteger(1, digest));
	}
}
