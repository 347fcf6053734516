/*
 * Checks where LyricManager gets a song's timed lines, how it parses LRC text, how it fingerprints
 * audio, and what the two lyric choosers return. Test files are built from seeded random audio,
 * optionally preceded by a hand-made ID3v2.3 tag with a SYLT frame, and written under the
 * temporary folder. lyrics() wraps a file in a Song of length 200000 ms, and lines() turns each
 * lyric into "start-end text" using that length. Server lyrics come from the host's SnsServer,
 * keyed by the value findOutFingerPrint gives for the file.
 */
package com.torbezo.zimly.audio.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.R;
import com.tortetro.zimly.host.SnsServer;
import com.tortetro.zimly.host.ZimlyHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyricTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private ZimlyHost mHost;

	@Before
	public void setUp() throws IOException {
		// The host is built on its own temporary folder; later tests reach its fake server through
		// mHost.server().
		mHost = new ZimlyHost(mFolder.newFolder("media"));
		// Registers one Google account with the shadow AccountManager, so a lookup of the device's
		// accounts finds one.
		shadowOf(AccountManager.get(mApp)).addAccount(new Account("user@example.com", "com.google"));
	}

	/** Audio data (what follows the tag): 170000 bytes made from the seed. */
	private static byte[] audio(long seed) {
		// 170000 bytes is more than the 163840 that the fingerprint hashes, so the hash never runs
		// short of data.
		byte[] audio = new byte[170000];
		// A fixed seed gives the same bytes each run, so fingerprints repeat; different seeds give
		// different fingerprints.
		new Random(seed).nextBytes(audio);
		return audio;
	}

	/** An ID3v2.3 tag holding one SYLT frame with the lines and their times in milliseconds. */
	private static byte[] syltTag(String[] lines, int[] times) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The fixed SYLT head: text encoding, three-letter language, time-stamp format, content
		// type and an empty descriptor ended by 0.
		body.writeBytes(new byte[] {0, 'e', 'n', 'g', 2, 1, 0});
		for (int i = 0; i < lines.length; i++) {
			body.writeBytes(lines[i].getBytes(StandardCharsets.ISO_8859_1));
			// Each line is Latin-1 text, a 0 terminator, then its time as a 4-byte big-endian
			// integer.
			body.writeBytes(new byte[] {0, (byte) (times[i] >> 24), (byte) (times[i] >> 16), (byte) (times[i] >> 8), (byte) times[i]});
		}
		int size = body.size();
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// Tag size counts the 10-byte frame header, the body and the 10 zero bytes of padding
		// added at the end. For "Line one"/"Line two", the body is 7 + 2 × (8 + 5) = 33, so the
		// size is 53.
		int tagSize = 10 + size + 10;
		// The tag header size is written 7 bits per byte (shifts 21, 14, 7, 0), while the frame
		// size after "SYLT" is a plain 32-bit value.
		tag.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (tagSize >> 21 & 0x7F), (byte) (tagSize >> 14 & 0x7F),
				(byte) (tagSize >> 7 & 0x7F), (byte) (tagSize & 0x7F)});
		tag.writeBytes(new byte[] {'S', 'Y', 'L', 'T', (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0});
		tag.writeBytes(body.toByteArray());
		tag.writeBytes(new byte[10]);
		return tag.toByteArray();
	}

	private File file(String name, byte[]... parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			bytes.writeBytes(part);
		}
		File file = new File(mFolder.getRoot(), name);
		Files.write(file.toPath(), bytes.toByteArray());
		return file;
	}

	private LyricManager lyrics(File file) {
		// 200000 here is the song length that the last lyric line runs to.
		ListManager.Song song = ListManager.getInstance(mApp).new Song(1, "Song", 200000, file.getPath(), 1, "Artist", 1,
				"Album", -1, "artist", 0);
		return new LyricManager(mApp, song);
	}

	private static List<String> lines(LyricManager manager) {
		List<String> lines = new ArrayList<>();
		for (Lyric lyric : manager.getLyrics()) {
			// The end time is asked with the song length, so the last line ends at 200000.
			lines.add(lyric.getStartTime() + "-" + lyric.getEndTime(200000) + " " + lyric.getText());
		}
		return lines;
	}

	@Test
	public void readsTheTagsLyricsElseTheServersByFingerprint() throws Exception {
		File tagged = file("tagged.mp3", syltTag(new String[] {"Line one", "Line two"}, new int[] {1000, 3500}), audio(1));
		// Each tag line ends where the next begins; the last runs to the song's end.
		assertEquals(Arrays.asList("1000-3500 Line one", "3500-200000 Line two"), lines(lyrics(tagged)));

		File plain = file("plain.mp3", audio(2));
		SnsServer sns = mHost.server().handler(SnsServer.class);
		// LRC text from the server splits lines on <br>: [00:02.00] becomes 2000 ms and [00:04.50]
		// becomes 4500 ms.
		sns.lyrics.put(LyricManager.findOutFingerPrint(plain.getPath()), "[00:02.00]Hello<br>[00:04.50]World<br>");
		assertEquals(Arrays.asList("2000-4500 Hello", "4500-200000 World"), lines(lyrics(plain)));

		// With no tag, no .lrc file and no server entry, no lyrics are available.
		assertFalse(lyrics(file("unknown.mp3", audio(3))).isAvailable());
	}

	@Test
	public void lrcParserDropsLinesBackInTimeAndEmptyOnesAndFindsTheLineOfATime() throws Exception {
		File song = file("song.mp3", audio(4));
		// The .lrc file next to the song (same base name) is read. It mixes \r\n and \n endings
		// and holds a line going back in time and one with no text.
		file("song.lrc", "[00:01.00]One\r\n[00:00.50]Back in time\n[00:02.00]\n[00:03.00]Three\n".getBytes(StandardCharsets.UTF_8));
		LyricManager manager = lyrics(song);
		// The 00:00.50 line is dropped because it goes back before 1000. The empty 00:02.00 line
		// is dropped too, yet its time still ends "One" at 2000.
		assertEquals(Arrays.asList("1000-2000 One", "3000-200000 Three"), lines(manager));
		assertEquals(0, manager.searchLyric(1500, 200000));
		// 2500 falls in the gap between 2000 and 3000, so no line matches and -1 is returned.
		assertEquals(-1, manager.searchLyric(2500, 200000));
		// The last line covers 3000 up to the song length, so 150000 finds index 1.
		assertEquals(1, manager.searchLyric(150000, 200000));

		File untimed = file("untimed.mp3", audio(5));
		file("untimed.lrc", "Words without any times".getBytes(StandardCharsets.UTF_8));
		// Text with no time tags becomes one line spanning the whole song.
		assertEquals(Arrays.asList("0-200000 Words without any times"), lines(lyrics(untimed)));
	}

	@Test
	public void fingerprintIsTheAudiosMd5WhateverTheTag() throws Exception {
		byte[] audio = audio(6);
		String untagged = LyricManager.findOutFingerPrint(file("a.mp3", audio).getPath());
		String tagged = LyricManager.findOutFingerPrint(
				file("b.mp3", syltTag(new String[] {"La"}, new int[] {0}), audio).getPath());
		// The expected fingerprint is the MD5 of the first 163840 (160 × 1024) bytes after any
		// tag, so tagged and untagged copies match.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Arrays.copyOf(audio, 163840));
		// %032x keeps the leading zeros that BigInteger's digits would drop, giving 32 lower-case
		// hex digits.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), untagged);
		assertEquals(untagged, tagged);
		assertNotEquals(untagged, LyricManager.findOutFingerPrint(file("c.mp3", audio(7)).getPath()));
	}

	@Test
	public void choosersReturnTheChosenLyric() throws Exception {
		ArrayList<ChinaLyricData> found = new ArrayList<>(Arrays.asList(
				new ChinaLyricData("Mara Voss", "Copper Sky", "http://geci.me/lrc/1.lrc"),
				new ChinaLyricData("Ivo Lenz", "Copper Sky", "http://geci.me/lrc/2.lrc")));
		mApp.startActivity(new Intent(mApp, DialogChinaLyricList.class).putParcelableArrayListExtra("lyricList", found)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		mHost.startNext();
		// Each row shows "title — artist" in list order.
		assertEquals(Arrays.asList("Copper Sky — Mara Voss", "Copper Sky — Ivo Lenz"), mHost.listRows());
		android.widget.ListView list = (android.widget.ListView) mHost.top().findViewById(R.id.lay_china_lyric_list);
		// Clicking row 1 must return that entry's url under "url" with RESULT_OK.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(mHost.top()).getResultCode());
		assertEquals("http://geci.me/lrc/2.lrc", shadowOf(mHost.top()).getResultIntent().getStringExtra("url"));

		mApp.startActivity(new Intent(mApp, SearchLyricsPagerView.class)
				.putStringArrayListExtra("arrayList", new ArrayList<>(Arrays.asList("First+lyric", "Second%20lyric")))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		mHost.startNext();
		Activity pager = mHost.top();
		((ViewPager) pager.findViewById(R.id.vp_main)).setCurrentItem(1);
		mHost.tap("Select");
		assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
		// The chosen page's text comes back URL-decoded, so "%20" becomes a space.
		assertEquals("Second lyric", shadowOf(pager).getResultIntent().getStringExtra("lyricData"));
	}
}
