/*
 * Robolectric tests of the PC's videos played from the Video page. The PC holds a 60-second
 * Harbour Walk with an SRT caption, and a Scrambled.mp4 that holds only text. Setup caps the
 * PcServer at nothing served, so playback streams from the PC. Tests check the bytes served at the
 * video address, the bookmark the PC keeps, retries after the file vanishes and the refusal of a
 * file that cannot be converted.
 */
package com.tortetro.zimly.ui.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbezo.zimly.R;
import com.tortetro.zimly.host.ZimlyHost;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PC's videos played from the Video page: streamed from the PC, bookmarked there, refused when it cannot. */
@RunWith(RobolectricTestRunner.class)
public class RemoteVideoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File pc;
	private ZimlyHost host;

	@Before
	public void pcWithVideos() throws Exception {
		pc = folder.newFolder("Den PC");
		LocalVideoTest.writeMp4(new File(pc, "Harbour Walk.mp4"), 60);
		// LF line ends, unlike LocalVideoTest's CRLF; the one cue covers 0–30 s, so it shows after
		// one second.
		Files.write(new File(pc, "Harbour Walk.srt").toPath(),
				"1\n00:00:00,000 --> 00:00:30,000\nGulls over the pier\n".getBytes(StandardCharsets.UTF_8));
		// Plain text under an .mp4 name, for the refusal test.
		Files.write(new File(pc, "Scrambled.mp4").toPath(), "no movie in here".getBytes(StandardCharsets.UTF_8));
		host = new ZimlyHost(folder.newFolder("Phone"));
		host.startWithPc(pc).allow(0); // nothing of it on the device yet
		host.openDrawer();
		host.tap("Video");
	}

	@Test
	public void aVideoStreamsFromThePc() throws Exception {
		host.tap("Harbour Walk");
		host.pass(1);
		// The screen's text goes in the message so a failure shows what was on screen; it must end
		// with the video's title.
		assertTrue("the player shows the PC's captions: " + host.screen(),
				host.screen().contains("Gulls over the pier") && host.screen().endsWith("Harbour Walk"));
		// Opening the player's video address with java.net.URL must yield exactly the PC file's
		// bytes.
		try (InputStream in = new URL(host.videoAddress()).openStream()) {
			assertArrayEquals("the video view reads the PC's file",
					Files.readAllBytes(new File(pc, "Harbour Walk.mp4").toPath()), in.readAllBytes());
		}
	}

	@Test
	public void thePcKeepsTheBookmark() throws Exception {
		host.tap("Harbour Walk");
		host.pass(20);
		host.back();

		host.tap("Harbour Walk"); // the PC holds where it stopped
		List<String> dialogs = host.dialogs();
		assertEquals("Resume playback — Continue from where you stopped last time? — Cancel — OK",
				dialogs.get(dialogs.size() - 1));
	}

	@Test
	public void aVideoGoneFromThePcWhileItPlaysIsTriedAgainThenTheScreenCloses() {
		host.tap("Harbour Walk");
		host.pass(10);
		// The assertion confirms the file is really gone before the seek asks for it.
		assertTrue(new File(pc, "Harbour Walk.mp4").delete());
		host.touchAndSlide(R.id.controller_frame, 200);
		host.lift(); // a seek: the PC is asked to convert it from there, and cannot
		host.pass(7); // three more tries, two seconds apart
		assertFalse("still trying", host.top().isFinishing());
		host.pass(2); // then the screen gives up
		assertEquals("Casting needs your PC server on the same Wi-Fi network.", host.toast());
		assertTrue("the player closes", host.top().isFinishing());
	}

	@Test
	public void aVideoThePcCannotConvertIsRefusedAndTheScreenCloses() {
		host.tap("Scrambled");
		host.pass(3);
		// Three seconds after the tap, the refusal toast has shown and the player is closing.
		assertEquals("This video could not be converted for playback.", host.toast());
		assertTrue("the player closes", host.top().isFinishing());
	}
}
