/*
 * Writes a caption file beside a video path in a temporary folder and builds the video from a
 * hand-filled Parcel through LVideo.CREATOR. It hands the video to a CaptionManager, which parses
 * in the background and reports the caption types it found through onParsed. parse waits on a
 * latch for that report before returning. Each test then checks the reported types, picks a type
 * with setCaptionType, and checks searchCaption's text at a series of times.
 */
package lib.zimly.cloud.video.caption;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.data.local.LVideo;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The caption files beside a video: SRT and SMI parsing, the charset, and the cue shown at a time. */
@RunWith(RobolectricTestRunner.class)
public class CaptionManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by onParsed and compared once parse has returned.
	 */
	private final List<String> mTypes = new ArrayList<>();

	@Test
	public void srtCuesAtTheirTimesWhicheverWayPlaybackMoves() throws Exception {
		// A UTF-8 file with a byte order mark and CRLF line ends. Times are hh:mm:ss,ms, so
		// 00:01:05,250 is 65250 ms.
		CaptionManager captions = parse("clip.srt", "UTF-8", "\uFEFF1\r\n00:00:01,000 --> 00:00:04,000\r\nFirst line\r\nsecond line\r\n\r\n"
				+ "2\r\n00:01:05,250 --> 00:01:08,000\r\nÜber den Hafen\r\n");
		assertEquals(Arrays.asList("srt"), mTypes);
		captions.setCaptionType("srt");
		// Each text line of a cue is preceded by "<bR/>".
		String first = "<bR/>First line<bR/>second line";
		// the last cue has no blank line after it; the lookup also goes back in time
		assertCues(captions, 90000, 500, "", 1000, first, 4000, first, 30000, "", 65250, "<bR/>Über den Hafen",
				2000, first, 68001, "");
	}

	@Test
	public void smiCuesEndAtTheNextSync() throws Exception {
		// Written in EUC-KR, so the parser has to read a charset other than UTF-8. The P class
		// becomes the caption type.
		CaptionManager captions = parse("clip.smi", "EUC-KR", "<SAMI><BODY>\r\n<SYNC Start=1000><P Class=KRCC>밤의 항구\r\n"
				+ "<SYNC Start=3000><P Class=KRCC>등대가 켜진다<br>멀리\r\n<SYNC Start=5000><P Class=KRCC>&nbsp;\r\n"
				+ "<SYNC Start=7000><P Class=KRCC>배가 떠난다\r\n<SYNC Start=9000><P Class=KRCC>&nbsp;</BODY></SAMI>");
		assertEquals(Arrays.asList("KRCC"), mTypes);
		captions.setCaptionType("KRCC");
		// the last cue is ended by the closing nbsp
		assertCues(captions, 10000, 999, "", 2999, "밤의 항구  ", 3001, "등대가 켜진다<br>멀리  ", 8000, "배가 떠난다  ", 9500, "");
	}

	@Test
	public void aBlankSmiClassKeepsEveryCueAndCaptionsCycleToOff() throws Exception {
		// The Class attribute is blank, so the cues are reported under the type "smi".
		CaptionManager captions = parse("clip.smi", "UTF-8", "<SYNC Start=0><P Class= >one<SYNC Start=1000><P Class= >two"
				+ "<SYNC Start=2000><P Class= >three<SYNC Start=3000><P Class= >&nbsp;");
		assertEquals(Arrays.asList("smi"), mTypes);
		// From off, the next type is the only one, and after it comes null, which means off.
		assertEquals("smi", captions.getNextCaptionType());
		captions.setCaptionType("smi");
		// 2500 ms falls between the syncs at 2000 and 3000.
		assertCues(captions, 3000, 500, "one", 2500, "three");
		assertEquals("after the last type, off", null, captions.getNextCaptionType());
	}

	/** The cue shown at each time (ms), given as pairs of time and text. */
	private static void assertCues(CaptionManager captions, int duration, Object... timesAndTexts) {
		// Steps through time and text pairs, so an odd-length list throws on the last time.
		for (int i = 0; i < timesAndTexts.length; i += 2) {
			// Times must be Integer objects because of the cast, and an empty string means no cue
			// is shown.
			assertEquals("at " + timesAndTexts[i], timesAndTexts[i + 1], captions.searchCaption((Integer) timesAndTexts[i], duration));
		}
	}

	/** Writes the caption file beside a video and lets the program's video parse it. */
	private CaptionManager parse(String name, String charset, String text) throws Exception {
		// The video file itself is never written, and only its path is needed to find the caption
		// file beside it.
		File video = new File(folder.getRoot(), "clip.mp4");
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(Charset.forName(charset)));
		Parcel parcel = Parcel.obtain();
		// The values are written in the order LVideo.CREATOR reads them back, so this list has to
		// follow that order.
		for (String value : new String[] {LVideo.KEY_PREFIX + 1, "clip", video.getPath()}) {
			parcel.writeString(value);
		}
		parcel.writeInt(90);
		parcel.writeInt(1);
		// Rewinds the parcel so that reading starts from its first value.
		parcel.setDataPosition(0);
		Video clip = LVideo.CREATOR.createFromParcel(parcel);
		final CountDownLatch parsed = new CountDownLatch(1);
		CaptionManager captions = new CaptionManager(clip, new CaptionManager.CaptionListener() {
			@Override
			public void onParsed(ArrayList<String> captionTypes) {
				mTypes.addAll(captionTypes);
				parsed.countDown();
			}
		});
		// If no report comes within 10 s, await's result is ignored and the types assertion fails
		// on an empty list.
		parsed.await(10, TimeUnit.SECONDS);
		return captions;
	}
}
