/*
 * Robolectric tests of the device's videos on the Video page and in the player. Setup writes three
 * MP4s holding only a header (60, 90 and 30 s), an SRT for Harbour in UTF-8, a SAMI file for Night
 * in EUC-KR and no captions for Quiet, then opens the Video page. host.pass(n) lets n seconds of
 * playback pass. Tests read the subtitle and time views, tapping the controller frame first so the
 * elapsed time shows. writeMp4 is also used by RemoteVideoTest.
 */
package com.tortetro.zimly.ui.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.setting.MorePageTest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device's videos: the Video page's list and the video player, with captions, bookmarks, gestures and keys. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ZimlyHost host;

	@Before
	public void device() throws Exception {
		File movies = folder.newFolder("Movies");
		writeMp4(new File(movies, "Harbour.mp4"), 60);
		// CRLF line ends, with cues at 1–4 s and 5.5–9 s; the playback test reads them at 2, 5 and
		// 6 seconds.
		write(new File(movies, "Harbour.srt"), "UTF-8", "1\r\n00:00:01,000 --> 00:00:04,000\r\nGulls over the pier\r\n\r\n"
				+ "2\r\n00:00:05,500 --> 00:00:09,000\r\nThe ferry is late\r\n");
		writeMp4(new File(movies, "Night.mp4"), 90);
		// SAMI Start values are milliseconds, a cue of &nbsp; clears the caption, and <br> becomes
		// a line break in the shown text. EUC-KR bytes check that the charset is honoured.
		write(new File(movies, "Night.smi"), "EUC-KR", "<SAMI><BODY>\n<SYNC Start=1000><P Class=KRCC>밤의 항구\n"
				+ "<SYNC Start=4000><P Class=KRCC>&nbsp;\n<SYNC Start=6000><P Class=KRCC>등대가 켜진다<br>멀리\n"
				+ "<SYNC Start=9000><P Class=KRCC>&nbsp;\n</BODY></SAMI>\n");
		writeMp4(new File(movies, "Quiet.mp4"), 30);
		host = new ZimlyHost(movies);
		MorePageTest.begin(host);
		host.openDrawer();
		host.tap("Video");
	}

	@Test
	public void listsTheVideosWithDurationAndCaptionMark() {
		assertEquals("Video", host.title());
		// Rows are sorted by name, each with an mm:ss duration taken from writeMp4's header: 60 s
		// shows as 01:00.
		assertEquals(Arrays.asList("Harbour — 01:00", "Night — 01:30", "Quiet — 00:30"), host.rows());
		// The cc mark shows only for videos with a caption file of the same base name; Quiet has
		// none.
		assertTrue(host.rowShows("Harbour", R.id.cc));
		assertTrue(host.rowShows("Night", R.id.cc));
		assertFalse(host.rowShows("Quiet", R.id.cc));
	}

	@Test
	public void theRowsOverflowPlaysTheVideo() {
		host.tapRowOverflow("Quiet");
		assertEquals(Arrays.asList("Play"), host.listRows());
		host.tap("Play");
		assertEquals("Quiet", host.title());
	}

	@Test
	public void pressingARowSelectsAndTapsThenCountInsteadOfPlaying() {
		// A long press starts selection mode; later taps add or remove rows and the bar shows the
		// count instead of playing.
		host.longPressRow("Harbour");
		assertEquals("1", host.selectionBar().get(0));
		host.tap("Night");
		assertEquals("2", host.selectionBar().get(0));
		assertEquals("Video", host.title());
		host.tap("Night");
		host.tap("Harbour");
		// Deselecting both rows ends the mode, so the next tap plays Quiet.
		assertEquals("none left, the mode ends", Collections.emptyList(), host.selectionBar());
		host.tap("Quiet");
		assertEquals("Quiet", host.title());
	}

	@Test
	public void playsTheTappedVideoWithItsSrtCaptionsAndController() {
		host.tap("Harbour");
		assertEquals("Harbour", host.title());
		// At 2 s, playback is inside the first cue (1–4 s).
		host.pass(2);
		assertEquals("Gulls over the pier", host.text(R.id.subtitle));
		assertEquals("01:00", host.text(R.id.time_duration));
		// At 5 s, playback is between cues (4 s to 5.5 s), and the controller and system bars have
		// hidden.
		host.pass(3);
		assertEquals("between cues", "", host.text(R.id.subtitle));
		assertFalse("the controller hides after a while", host.shows(R.id.time_elapsed));
		assertFalse("and the system bars with it", host.systemBarsShown());
		host.pass(1);
		assertEquals("The ferry is late", host.text(R.id.subtitle));

		// The tap brings back the controller, showing 6 s elapsed.
		host.tap(R.id.controller_frame);
		assertEquals("00:06", host.text(R.id.time_elapsed));
		assertTrue(host.systemBarsShown());
		host.tap(R.id.play_pause_button);
		// While paused, three seconds pass with the time held; after resuming, two more give
		// 00:08.
		host.pass(3);
		assertEquals("paused, the time stands", "00:06", host.text(R.id.time_elapsed));
		host.tap(R.id.play_pause_button);
		host.pass(2);
		assertEquals("00:08", host.text(R.id.time_elapsed));

		// The subtitle view is read directly so its pixel text size can be compared before and
		// after.
		TextView subtitle = (TextView) host.top().findViewById(R.id.subtitle);
		float medium = subtitle.getTextSize();
		host.tap(R.id.caption_size_button);
		assertTrue("larger captions", subtitle.getTextSize() > medium);
		host.tap(R.id.caption_button);
		host.pass(1);
		assertEquals("captions off", "", host.text(R.id.subtitle));
	}

	@Test
	public void showsSmiCaptionsInTheirCharset() {
		host.tap("Night");
		// At 2 s, the 1000 ms cue shows; at 7 s, the 6000 ms cue shows, with its <br> as a
		// newline.
		host.pass(2);
		assertEquals("밤의 항구", host.text(R.id.subtitle));
		host.pass(5);
		assertEquals("등대가 켜진다\n멀리", host.text(R.id.subtitle));
	}

	@Test
	public void aVideoWithoutCaptionsPlaysWithoutThem() {
		host.tap("Quiet");
		host.pass(5);
		assertEquals("", host.text(R.id.subtitle));
		host.tap(R.id.controller_frame);
		assertEquals("00:05", host.text(R.id.time_elapsed));
		// With no caption file, the caption button is disabled.
		assertFalse(host.top().findViewById(R.id.caption_button).isEnabled());
	}

	@Test
	public void leavingPartWayOffersToResume() {
		host.tap("Night");
		host.pass(20);
		// Leaving at 20 s adds the position to Night's row, the second in name order.
		host.back();
		assertEquals("Night — 01:30 (00:20)", host.rows().get(1));

		host.tap("Night");
		assertEquals(Arrays.asList("Resume playback — Continue from where you stopped last time? — Cancel — OK"),
				host.dialogs().subList(host.dialogs().size() - 1, host.dialogs().size()));
		host.tap("OK");
		host.pass(5);
		host.tap(R.id.controller_frame);
		// OK resumes from 20 s, so 5 more seconds show 00:25.
		assertEquals("resumed", "00:25", host.text(R.id.time_elapsed));
		host.back();

		host.tap("Night");
		host.tap("Cancel");
		host.pass(5);
		host.tap(R.id.controller_frame);
		// Cancel starts from 0, so 5 seconds show 00:05.
		assertEquals("started over", "00:05", host.text(R.id.time_elapsed));
	}

	@Test
	public void backingOutBeforeTheServicesConnectLeavesQuietly() {
		// Backing out before the player's services connect returns to the Video list with all
		// three rows.
		host.tapAndBackAtOnce("Quiet");
		assertEquals("Video", host.title());
		assertEquals(3, host.rows().size());
	}

	@Test
	public void slidingAcrossTheScreenSeeks() {
		host.tap("Harbour");
		host.pass(10);
		// From 10 s, a 200-pixel slide shows a target of 00:30, 20 s ahead; lifting seeks there
		// and hides the display.
		host.touchAndSlide(R.id.controller_frame, 200);
		assertEquals("00:30 [+00:20]", host.text(R.id.gesture_seek_display));
		host.lift();
		assertFalse(host.shows(R.id.gesture_seek_display));
		host.pass(5);
		host.tap(R.id.controller_frame);
		assertEquals("00:35", host.text(R.id.time_elapsed));

		host.touchAndSlide(R.id.controller_frame, 400);
		// A longer slide is held at 55 s, five seconds before the 60-second end; only the leading
		// digits of its offset are checked.
		assertTrue("held five seconds before the end", host.text(R.id.gesture_seek_display).startsWith("00:55 [+00:1"));
		host.lift();
		// From 55 s, a slide back past the start is held at 00:00, shown as 55 s back.
		host.touchAndSlide(R.id.controller_frame, -700);
		assertEquals("held at the start", "00:00 [-00:55]", host.text(R.id.gesture_seek_display));
		host.lift();
		host.pass(5);
		host.tap(R.id.controller_frame);
		assertEquals("00:05", host.text(R.id.time_elapsed));
	}

	@Test
	public void theHeadsetKeyPausesAndResumes() {
		host.tap("Quiet");
		host.pass(2);
		// The media key pauses at 2 s, and the time stays there through 5 seconds; the second
		// press resumes, and 5 more seconds give 00:07.
		host.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 100);
		host.pass(5);
		assertEquals("paused, the controller stays", "00:02", host.text(R.id.time_elapsed));
		host.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 100);
		host.pass(5);
		host.tap(R.id.controller_frame);
		assertEquals("playing again", "00:07", host.text(R.id.time_elapsed));
	}

	@Test
	public void noResumeOfferNearTheStartOrTheEnd() {
		host.tap("Quiet");
		// Leaving at 4 s stores no position, so no resume dialog appears.
		host.pass(4);
		host.back();
		host.tap("Quiet");
		assertFalse("five seconds or less in", offersToResume());
		// 4 plus 26 seconds reaches the 30-second end, so the row shows no position and no resume
		// is offered.
		host.pass(26);
		host.back();
		assertEquals("Quiet — 00:30", host.rows().get(2));
		host.tap("Quiet");
		assertFalse("the last five seconds count as seen", offersToResume());
	}

	@Test
	public void playsFromTheFolderPage() {
		host.openDrawer();
		host.tap("Folder");
		// Taps from the Folder page down through each directory to the Movies folder.
		for (String name : new String[] {"tmp", folder.getRoot().getName(), "Movies"}) {
			host.tap(name);
		}
		// Only the last three rows are compared, so any rows listed before the videos are not
		// checked.
		assertEquals(Arrays.asList("Harbour", "Night", "Quiet"), host.rows().subList(host.rows().size() - 3, host.rows().size()));
		host.tap("Night");
		assertEquals("Night", host.title());
		host.pass(2);
		assertEquals("밤의 항구", host.text(R.id.subtitle));
	}

	private boolean offersToResume() {
		// Looks through every dialog the host has recorded for one that starts with the resume
		// title.
		for (String dialog : host.dialogs()) {
			if (dialog.startsWith("Resume playback")) {
				return true;
			}
		}
		return false;
	}

	private static void write(File file, String charset, String text) throws Exception {
		// Encodes the text in the named charset; Charset.forName throws for an unknown name.
		Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
	}

	/** An MP4 file of that length: only its movie header (mvhd), which is what the media scanner reads. */
	public static void writeMp4(File file, int seconds) throws IOException {
		// Writes an ftyp box, then a moov box holding only an mvhd box. With a time scale of 1000,
		// a duration of seconds × 1000 is milliseconds: 60 becomes 60000, listed as 01:00.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The ftyp box is 16 bytes: its size, the "ftyp" type, the "isom" brand and a zero minor
		// version.
		out.writeInt(16);
		out.writeBytes("ftypisom");
		out.writeInt(0);
		// The moov size is its own 8-byte header plus the 108-byte mvhd box it contains.
		out.writeInt(8 + 108);
		out.writeBytes("moov");
		out.writeInt(108);
		out.writeBytes("mvhd");
		out.write(new byte[12]); // version 0, flags, creation and modification times
		out.writeInt(1000); // time scale
		out.writeInt(seconds * 1000);
		// The mvhd fields so far take 28 of its 108 bytes (8 of header, 12, 4 and 4), so 80 zero
		// bytes fill the rest.
		out.write(new byte[108 - 28]);
		Files.write(file.toPath(), bytes.toByteArray());
	}
}
