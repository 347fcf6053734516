/*
 * Loads the timed lyrics for one fingerprint and maps playback times to line indexes. The
 * constructor loads them synchronously. It parses a cached file named after the fingerprint, and
 * only when that gives no lines does it fetch the text from a web service, parse it and cache it.
 * Parsing detects the charset, then turns each timestamped entry into a Lyric that ends where the
 * next one starts. searchLyric remembers the last index, so successive calls walk only a few
 * entries.
 */
package lib.zimly.cloud.audio.lyric;

import android.content.Context;
import android.os.Environment;

import com.torbezo.lib.util.DebugLogger;
import com.torbezo.util.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.mozilla.universalchardet.UniversalDetector;

public class LyricManager {
	private static final String URI_GET_LYRIC = "http://lyrics.service.example/getSongInfo.php";

	private ArrayList<Lyric> mLyrics;
	private String mFingerprint;
	private int lastIndex;
	private String mItemPath;
	private File mCacheDir;

	/**
	 * Does disk and network I/O before returning. If getExternalCacheDir() returns null, the path
	 * is built under external storage instead.
	 */
	public LyricManager(Context context, String fingerprint) {
		String temp_lyrinfo_dir;
		try {
			temp_lyrinfo_dir = context.getExternalCacheDir().toString();
		} catch (NullPointerException e) {
			temp_lyrinfo_dir = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/cache";
		}

		mItemPath = String.format("%s/lyrics", temp_lyrinfo_dir);
		File file = new File(mItemPath);
		if (!file.exists())
			file.mkdirs();
		mCacheDir = file;
		mItemPath += "/" + fingerprint;

		lastIndex = -1;
		mLyrics = new ArrayList<Lyric>();
		mFingerprint = fingerprint;

		if (!readCache()) {
			readServer();
		}
	}

	/**
	 * Returns true only if the file is inside the cache directory and parses into at least one
	 * line; any error yields false. Reading also refreshes the file's modification time.
	 */
	private boolean readCache() {
		boolean result = false;
		try {
			File file = new File(mItemPath);
			if (!isCacheFile(file))
				return false;
			file.setLastModified(System.currentTimeMillis());

			FileInputStream fis = new FileInputStream(file);
			byte[] bytes = new byte[fis.available()];
			fis.read(bytes);

			result = parseLyricData(bytes);
			fis.close();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * A null response makes getBytes throw, which the catch turns into false. The bytes are cached
	 * only after they parse into at least one line.
	 */
	private boolean readServer() {
		boolean result = false;
		try {
			String data = getLyricFromServer(mFingerprint);
			byte[] bytes = data.getBytes();
			result = parseLyricData(bytes);
			if (result) {
				File file = new File(mItemPath);
				if (isCacheFile(file)) {
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(bytes);
					fos.close();
				}
			}
		} catch (Exception e) {
		} 
		return result;
	}

	/**
	 * Compares canonical paths, so a fingerprint with separators or ".." that resolves outside the
	 * cache directory is refused for both reading and writing.
	 */
	private boolean isCacheFile(File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(mCacheDir.getCanonicalFile());
	}

	/**
	 * Reads only the first response line as JSON and returns songLyric when result is 1.
	 * Otherwise, or on any exception, it returns null.
	 */
	private final String getLyricFromServer(String songKey) {
		String lyric = null;
		try {
			String uri = String.format("%s?songKey=%s", URI_GET_LYRIC, URLEncoder.encode(String.valueOf(songKey), "UTF-8"));
			InputStream is = HttpUtils.requestGet(uri, 0);
			if (is != null) {
				BufferedReader dis = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String returnValue = dis.readLine();
				
				DebugLogger.d("LyricManager", "returnValue:" + returnValue);
				
				JSONObject jRoot = new JSONObject(returnValue);
				int result = jRoot.getInt("result");
				DebugLogger.d("LyricManager", "getLyric:result:" + result);
				if (result == 1) {
					lyric = jRoot.getString("songLyric");
				}

				DebugLogger.d("LyricManager", "getLyric:lyric:" + lyric);
				
				dis.close();
				is.close();
			}
		} catch (Exception e) {
		}
		return lyric;
	}

	private boolean parseLyricData(byte[] bytes) {

		String data = decodeCharset(bytes);
		if (data == null)
			return false;

		// [00:51.00](시간)[가사]<br>
		Pattern p = Pattern.compile("\\[([0-9]{2}):([0-9]{2})\\.([0-9]{2})\\](.*?)<br>", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(data);

		int lastTime = -1;
		int currTime = -1;
		String currText = null;
		boolean useTranslateLyric = "ko".equals(Locale.getDefault().getLanguage());

		while (m.find()) {
			// The hundredths get a trailing 0 to become milliseconds: [01:02.34] gives 60000 +
			// 2000 + 340 = 62340.
			currTime = time2Integer(m.group(1), m.group(2), m.group(3) + "0");
			// A later time closes the pending line, using this time as its end, and drops it if
			// its text is empty. Earlier times are skipped. Repeats of the pending time are joined
			// with a line break only when the default language is Korean.
			if (lastTime < currTime) {
				if (currText != null && !"".equals(currText)) {
					mLyrics.add(new Lyric(lastTime, currText, currTime));
				}
				lastTime = currTime;
				currText = m.group(4);
			} else if (lastTime == currTime && useTranslateLyric) {
				String temp = m.group(4);
				if (currText != null && temp.length() > 0) {
					currText += "<br />" + m.group(4);
				}
			}
		}

		// The last line gets end -1, which Lyric turns into the duration. A sole entry at 00:00.00
		// leaves lastTime at 0 and is not added.
		if (lastTime > 0) {
			mLyrics.add(new Lyric(lastTime, currText, -1));
		}

		return mLyrics.size() > 0 ? true: false;
	}

	/**
	 * Uses the detected charset; failing that, an EUC charset chosen by the default locale's
	 * language; failing that, UTF-8. Returns null if the chosen charset is unsupported.
	 */
	public String decodeCharset(byte[] bytes) {
		UniversalDetector detector = new UniversalDetector(null);
		detector.handleData(bytes, 0, bytes.length);
		detector.dataEnd();
		String encoding = detector.getDetectedCharset();

		String data = null;
		try {
			if (encoding != null) {
				data = new String(bytes, encoding);
			} else {
				HashMap<String, String> defaultEncodingMap = new HashMap<String, String>();
				defaultEncodingMap.put("zh", "EUC-CN");
				defaultEncodingMap.put("ja", "EUC-JP");
				defaultEncodingMap.put("ko", "EUC-KR");
				defaultEncodingMap.put("zh_TW", "EUC-TW");
				String lang = Locale.getDefault().getLanguage();
				String defaultEncoding = defaultEncodingMap.get(lang);
				if (defaultEncoding == null)
					defaultEncoding = "UTF-8";
				data = new String(bytes, defaultEncoding);
			}
		} catch (UnsupportedEncodingException e) {
		}
		return data;
	}

	public boolean isAvailable() {
		return (mLyrics.size() > 0);
	}

	public void resetIndex() {
		lastIndex = -1;
	}

	/**
	 * Returns -1 when there are no lines, the duration is zero, or the time falls between lines.
	 * Without a remembered index it guesses proportionally: 60000 ms of 240000 over 40 lines gives
	 * index 10, computed in long so the product cannot overflow int.
	 */
	public int searchLyric(int currTime, int duration) {
		int size = mLyrics.size();
		if (size < 1 || duration == 0)
			return -1;;

		if (lastIndex < 0) {
			lastIndex = (int) ((long) currTime * size / duration);
			if (lastIndex < 0)
				lastIndex = 0;
		}

		if (lastIndex >= size)
			lastIndex = size - 1;
		// A -1 result is stored too, so the next call guesses again.
		lastIndex = getLyricPosition(mLyrics, currTime, lastIndex, duration);		

		return lastIndex;
	}

	public ArrayList<Lyric> getLyrics() {
		return mLyrics;
	}

	/**
	 * Walks forward while lines end before currTime, or backward while they start after it, and
	 * stops at the first line whose range reaches currTime. It returns -1 if that line does not
	 * contain currTime or the walk leaves the list. With lines [0,5000] and [8000,12000], time
	 * 6000 from index 0 stops at index 1, which starts later, so the result is -1.
	 */
	private int getLyricPosition(ArrayList<Lyric> list, int currTime, int firstIndex, int duration) {
		int lyricIndex = firstIndex;
		int lyricSize = list.size();

		int startTime = list.get(lyricIndex).getStartTime();
		int endTime = list.get(lyricIndex).getEndTime(duration);

		if (startTime <= currTime) {
			if (endTime < currTime) {
				for (lyricIndex++; lyricIndex < lyricSize; lyricIndex++) {
					endTime = list.get(lyricIndex).getEndTime(duration);
					if (currTime <= endTime) {
						startTime = list.get(lyricIndex).getStartTime();
						if (currTime < startTime)
							lyricIndex = -1;
						break;
					}
				}
				// no later lyric covers the current time
				if (lyricIndex >= lyricSize)
					lyricIndex = -1;
			}
		} else {
			for (lyricIndex--; lyricIndex >= 0; lyricIndex--) {
				startTime = list.get(lyricIndex).getStartTime();
				if (currTime >= startTime) {
					endTime = list.get(lyricIndex).getEndTime(duration);
					if (endTime < currTime)
						lyricIndex = -1;
					break;
				}
			}
		}
		return lyricIndex;
	}

	/**
	 * Returns the total in milliseconds, or -1 if a part fails to parse.
	 */
	private int time2Integer(String min, String sec, String msec) {
		int minute = -1;
		try {
			minute = 0;
			minute += Integer.parseInt(min) * 60000;
			minute += Integer.parseInt(sec) * 1000;
			minute += Integer.parseInt(msec);
		} catch (Exception e) {
			minute = -1;
		}
		return minute;
	}
}
