/*
 * Starts HomeActivity in the ZimlyHost on a folder of generated MP3s and checks the first page,
 * the song list, the first-start tip, the empty-list message and which page a restart opens. Its
 * writeMp3 helpers, which the other tests also use, build each file from an ID3v2.4 tag of UTF-8
 * text frames followed by identical silent audio frames.
 */
package com.tortetro.zimly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.setting.MorePageTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program's start in the host: HomeActivity with the device's music listed. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listsTheDevicesSongsAndShowsTheTipUntilTicked() throws Exception {
		File music = folder.newFolder("Music");
		writeMp3(new File(music, "01.mp3"), "Rain on Tin", "Mara Voss", "Harbour Lights");
		writeMp3(new File(music, "02.mp3"), "Blue Hour", "Ivo Lenz", "Night Shift");
		writeMp3(new File(music, "03.mp3"), "Copper Sky", "Mara Voss", "Harbour Lights");
		ZimlyHost host = new ZimlyHost(music);

		host.start();
		assertEquals("Audio", host.title());
		assertEquals(Arrays.asList("Audio", "Video", "Playlist", "Favorite", "Folder", "Download", "More"),
				host.drawerPages());
		// Rows are ordered by title, not by file name, so the files come out as 02, 03, 01.
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz Night Shift", "Copper Sky — Mara Voss Harbour Lights",
				"Rain on Tin — Mara Voss Harbour Lights"), host.rows());
		assertTrue("the tip shows on first start", tipShows(host));
		host.tickDialogBox();
		assertFalse("ticking its box closes it", tipShows(host));
		// Stopping and starting again checks that ticking the box is remembered across starts.
		host.stop();

		host.start();
		assertFalse("the tip stays away on the next start", tipShows(host));
		assertEquals(3, host.rows().size());
	}

	@Test
	public void emptyFolderShowsTheEmptyListMessage() throws Exception {
		ZimlyHost host = new ZimlyHost(folder.newFolder("Empty"));

		host.start();
		assertEquals(Collections.emptyList(), host.rows());
		assertEquals("No music found.", host.emptyMessage());
		// The Albums tab shows the same message when nothing is found.
		host.tapTab("Albums");
		assertEquals(Collections.emptyList(), host.rows());
		assertEquals("No music found.", host.emptyMessage());
	}

	@Test
	public void opensTheLastPageOrTheOneTheSettingChooses() throws Exception {
		ZimlyHost host = new ZimlyHost(folder.newFolder("Music"));

		MorePageTest.begin(host);
		host.openDrawer();
		host.tap("Video");
		assertEquals("Video", host.title());
		host.stop();
		host.start();
		assertEquals("the last page by default", "Video", host.title());

		host.openDrawer();
		host.tap("More");
		host.tap("Settings");
		host.tap("Start page");
		host.tap("Video");
		assertEquals("Start page — Video", host.shownRows().get(0));
		host.stop();
		host.start();
		assertEquals("the page the setting chooses, not the last one (More)", "Video", host.title());
	}

	private static boolean tipShows(ZimlyHost host) {
		for (String dialog : host.dialogs()) {
			if (dialog.startsWith("Tip:")) {
				return true;
			}
		}
		return false;
	}

	/** An MP3 file: an ID3v2.4 tag (title, artist, album) and 40 silent MPEG-1 Layer III frames (about 1 s). */
	public static void writeMp3(File file, String title, String artist, String album) throws Exception {
		// Gives 40 frames and no TLEN frame, since a length of 0 leaves it out.
		writeMp3(file, title, artist, album, 0, 40);
	}

	/** The same, with the tag's length in ms (TLEN, when not 0) and that many frames. */
	public static void writeMp3(File file, String title, String artist, String album, long length, int frames)
			throws Exception {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		textFrame(tag, "TIT2", title);
		textFrame(tag, "TPE1", artist);
		textFrame(tag, "TALB", album);
		if (length != 0) {
			textFrame(tag, "TLEN", String.valueOf(length));
		}
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		// The ID3 header is major version 4, revision 0 and no flags, followed by the size of the
		// tag body.
		mp3.write(new byte[] {'I', 'D', '3', 4, 0, 0});
		mp3.write(synchsafe(tag.size()));
		tag.writeTo(mp3);
		byte[] frame = new byte[417]; // 128 kbit/s, 44.1 kHz, stereo
		frame[0] = (byte) 0xff;
		frame[1] = (byte) 0xfb;
		frame[2] = (byte) 0x90;
		// The cast to byte keeps only the low eight bits of the title's hash, so two titles can
		// still give the same byte.
		frame[416] = (byte) title.hashCode(); // songs differ in their audio, so in their fingerprints
		for (int i = 0; i < frames; i++) {
			mp3.write(frame);
		}
		Files.write(file.toPath(), mp3.toByteArray());
	}

	private static void textFrame(ByteArrayOutputStream tag, String id, String text) throws Exception {
		byte[] value = text.getBytes(StandardCharsets.UTF_8);
		tag.write(id.getBytes(StandardCharsets.ISO_8859_1));
		// The size also counts the encoding byte: "Ivo Lenz" is 8 bytes, so its size is 9.
		tag.write(synchsafe(value.length + 1));
		tag.write(new byte[] {0, 0, 3}); // no flags; UTF-8
		tag.write(value);
	}

	private static byte[] synchsafe(int n) {
		// Each byte holds only seven bits, so no byte sets its top bit, as ID3v2.4 sizes require.
		// For example 300 becomes 0, 0, 2, 44, since 300 = 2 × 128 + 44.
		return new byte[] {(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
	}
}
