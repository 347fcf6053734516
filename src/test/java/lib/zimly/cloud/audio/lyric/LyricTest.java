/*
 * Writes a timed lyrics file into the app's external cache, in a "lyrics" folder under the
 * fingerprint's name, and builds a LyricManager for that fingerprint, which reads the file. The
 * tests check the parsed lines, their start and end times, and searchLyric's index for a playback
 * time. The default locale is saved when the test object is made and restored after each test,
 * because one test switches it to Korean.
 */
package lib.zimly.cloud.audio.lyric;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The timed lyrics of a song, read from LyricManager's cache: their parsing and the lookup of the line at a time. */
@RunWith(RobolectricTestRunner.class)
public class LyricTest {
	/**
	 * Each line is "[mm:ss.xx]text" ended by <br>. Two lines share 00:05.50, a line and its
	 * translation, yet in the default locale only three lines result, with "Second" second.
	 */
	private static final String LYRICS = "[00:01.00]First<br>[00:05.50]Second<br>[00:05.50]Zweite<br>[00:09.00]Third<br>";

	private final Locale mLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(mLocale);
	}

	private static LyricManager cached(String fingerprint) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(context.getExternalCacheDir(), "lyrics");
		// mkdirs does nothing if the folder is already there from an earlier test.
		dir.mkdirs();
		Files.write(new File(dir, fingerprint).toPath(), LYRICS.getBytes(StandardCharsets.UTF_8));
		return new LyricManager(context, fingerprint);
	}

	@Test
	public void linesRunFromTheirTimeToTheNextAndTheLastToTheEnd() throws Exception {
		LyricManager lyrics = cached("0a1b2c");
		assertEquals(3, lyrics.getLyrics().size());
		assertEquals("Second", lyrics.getLyrics().get(1).getText());
		// 00:05.50 reads as 5 × 1000 + 500 = 5500 ms.
		assertEquals(5500, lyrics.getLyrics().get(1).getStartTime());
		// A line ends where the next one starts, and the last line ends at the duration passed in.
		assertEquals(9000, lyrics.getLyrics().get(1).getEndTime(20000));
		assertEquals(20000, lyrics.getLyrics().get(2).getEndTime(20000));

		// 500 ms falls before the first line at 1000 ms, so no index is found.
		assertEquals("before the first line", -1, lyrics.searchLyric(500, 20000));
		assertEquals(1, lyrics.searchLyric(6000, 20000));
		assertEquals(2, lyrics.searchLyric(15000, 20000));
		// An earlier time after a later lookup still finds its line.
		assertEquals("back after a seek", 0, lyrics.searchLyric(2000, 20000));
	}

	@Test
	public void aKoreanReaderGetsTheLineOfTheSameTimeAsItsTranslation() throws Exception {
		Locale.setDefault(Locale.KOREAN);
		// In Korean the two lines at 5500 ms become one, joined by "<br />".
		assertEquals("Second<br />Zweite", cached("3d4e5f").getLyrics().get(1).getText());
	}
}
