/*
 * Loads timed lyrics for one song in the constructor and then answers which line is playing at a
 * given time. Sources are tried in order until one yields lines: the MP3's embedded lyric tag, a
 * sibling .lrc file, a sibling .ass file, a server reply cached under the song's additionalId, and
 * finally a server lookup keyed by an MD5 fingerprint of the audio (a stub returning false for a
 * Chinese locale). Each source except the stub ends in parseServerData, which appends Lyric
 * entries to mLyrics, and a later source is only tried while mLyrics is still empty. searchLyric
 * keeps lastIndex as a moving hint, and resetIndex clears it so the next search estimates it
 * again.
 */
package com.torbezo.zimly.audio.lyric;

import android.content.Context;
import android.os.Environment;

import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.ZimlyLog;
import com.torbezo.zimly.audio.id3tag.Mp3File;
import com.torbezo.zimly.sns.DataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

public class LyricManager {
    private Lyric lyric;
    /**
     * -1 means no hint yet, so the next searchLyric call estimates the position from elapsed time.
     */
    private int lastIndex;
    private Context mContext;
    private String mFile;
    private ArrayList<Lyric> mLyrics;
    private ListManager.Song song;

    public LyricManager(Context context, ListManager.Song song) {
        boolean readResult;
        this.lastIndex = -1;
        ZimlyLog.d("zimly", "LyricManager start");
        this.mLyrics = new ArrayList();
        this.mFile = song.pathname;
        this.mContext = context;
        this.song = song;
        readResult = readTag();
        // readLrc's result is not stored, but a success still skips every later source through the
        // short-circuit.
        if (!readResult && !readLrc()) {
            readResult = readAss();
            if (!readResult) {
                if (song.additionalId != -1) {
                    // The saved-server cache is only looked up for songs whose additionalId is not
                    // -1.
                    readResult = readSavedServer();
                    ZimlyLog.d("zimly", "readSavedServer:" + readResult);
                }
                if (!readResult) {
                    // The default locale's language code is upper-cased and compared with "ZH", so
                    // "zh" selects the Chinese path.
                    if ("ZH".equals(Locale.getDefault().getLanguage().toUpperCase())) {
                        readResult = readChinaServer();
                    } else {
                        readResult = readServer();
                        ZimlyLog.d("zimly", "readServer:" + readResult);
                    }
                }
            }
        }
    }

    private boolean readTag() {
        try {
            Mp3File tMp3File = new Mp3File(mFile);
            // A null lyric from the tag makes parseLrcData throw, and the catch then reports
            // false.
            return parseLrcData(tMp3File.getLyric());
        } catch (Exception e) {
            return false;
        }
    }

    private boolean readLrc() {
        // 46 is the char code of '.'; a path whose only dot is at index 0, or which has no dot,
        // gets no .lrc lookup.
        int index = mFile.lastIndexOf(46);
        String content = null;
        if (index > 0) {
            content = readFile(mFile.substring(0, index) + ".lrc");
        }
        if (content != null) {
            return parseLrcData(content);
        }
        return false;
    }

    private boolean readAss() {
        int index = this.mFile.lastIndexOf('.');
        String content = null;
        if (index > 0) {
            // The .ass text goes through the same LRC parser, so only [mm:ss.xx] lines are timed;
            // other text over 10 chars becomes one untimed line.
            content = readFile(this.mFile.substring(0, index) + ".ass");
        }
        if (content != null) {
            return parseLrcData(content);
        }
        return false;
    }

    private boolean readSavedServer() {
        String content = null;
        // This is the same path readServer writes to, so a cached reply is reused on later loads
        // of the song.
        String cachePaht = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.torbezo.zimly/cache/audio/" + this.song.additionalId;
        File f = new File(cachePaht);
        if (f.exists()) {
            try {
                FileInputStream fis = new FileInputStream(cachePaht);
                // available() is taken as the whole file size, and the bytes are decoded with the
                // platform default charset, matching the getBytes() used when the cache was
                // written.
                byte[] data = new byte[fis.available()];
                fis.read(data);
                content = new String(data);
            } catch (Exception e) {
                return false;
            }
            // Cached text already holds server-style <br> markers, so it skips parseLrcData.
            return parseServerData(content, true);
        }
        return false;
    }

    private boolean readServer() {
        String contentString;
        ZimlyLog.d("zimly", "readServer start");
        String content = null;

        try {
            String fingerPrint = findOutFingerPrint(mFile);
            DataManager dm =  new DataManager(mContext);
            // A failed fingerprint or server call is printed and leaves content null, which
            // returns false below.
            content = dm.getLyric(fingerPrint);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (content == null) {
            return false;
        }
        // The reply is re-encoded with the platform default charset, then the detector guesses its
        // charset, with UTF-8 used when it cannot name one.
        byte[] byteArray = content.getBytes();
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(byteArray, 0, byteArray.length);
        detector.dataEnd();
        String encoding = detector.getDetectedCharset();
        ZimlyLog.d("zimly", "encoding:" + encoding);
        try {
            if (encoding != null) {
                contentString = new String(byteArray, encoding);
            } else {
                String defaultEncoding = "UTF-8";
                contentString = new String(byteArray, defaultEncoding);
            }
            if (contentString.length() > 0) {
                String cacheDirPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.torbezo.zimly/cache/audio/";
                File cacheDir = new File(cacheDirPath);
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // Only songs with an additionalId are cached; a failed write is printed and
                // parsing still goes ahead.
                if (this.song.additionalId != -1) {
                    try {
                        FileOutputStream out = new FileOutputStream(cacheDirPath + this.song.additionalId);
                        out.write(contentString.getBytes());
                        out.flush();
                        out.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // The parse result is returned whether or not the cache write succeeded.
            return parseServerData(contentString, true);
        } catch (UnsupportedEncodingException e2) {
            return false;
        }
    }

    private boolean readChinaServer() {
        return false;
    }

    /**
     * Returns a 32-character lowercase hex MD5 of the first 163840 bytes (160 × 1024) of audio,
     * skipping a leading ID3v2 tag. A file too short to supply that many bytes after the tag makes
     * readFully throw EOFException to the caller.
     */
    public static String findOutFingerPrint(String mp3File) throws IOException, NoSuchAlgorithmException {
        RandomAccessFile f = new RandomAccessFile(mp3File, "r");
        byte[] tag = new byte[3];
        f.readFully(tag);
        int tagLen = 0;
        // Skip a leading "ID3" header; its size is stored as a 28-bit syncsafe integer
        if (tag[0] == (byte) 73 && tag[1] == (byte) 68 && tag[2] == (byte) 51) {
            // Skips the two version bytes and the flag byte that follow "ID3".
            f.skipBytes(3);
            byte[] lenData = new byte[4];
            f.readFully(lenData);
            // Each size byte carries 7 bits; for example, bytes 00 00 02 01 give 2<<7 | 1 = 257,
            // so the audio starts at 257 + 10 = 267, past the 10-byte header.
            tagLen = lenData[0] << 21 | lenData[1] << 14 | lenData[2] << 7 | lenData[3];
            f.seek(((long) tagLen) + 10);
        } else {
            f.seek(0);
        }
        byte[] data = new byte[163840];
        f.readFully(data);
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.reset();
        messageDigest.update(data);
        byte[] digest = messageDigest.digest();
        StringBuffer hexString = new StringBuffer();
        for (byte b : digest) {
            // Masking with 255 turns the signed byte into 0–255, and the padding keeps every byte
            // at two hex digits.
            String h = Integer.toHexString(b & 255);
            while (h.length() < 2) {
                h = "0" + h;
            }
            hexString.append(h);
        }
        return hexString.toString();
    }

    private String readFile(String path) {
        try {
            FileInputStream fr = new FileInputStream(path);
            // An empty file returns null, so the caller moves on to the next source.
            int size = fr.available();
            if (size <= 0) {
                return null;
            }
            byte[] byteArray = new byte[size];
            fr.read(byteArray);
            UniversalDetector detector = new UniversalDetector(null);
            detector.handleData(byteArray, 0, byteArray.length);
            detector.dataEnd();
            String detectedCharset = detector.getDetectedCharset();
            String encoding;
            // UTF-8 is the fallback when the detector cannot name a charset and the time-zone map
            // gives no entry.
            if (detectedCharset != null) {
                encoding = detectedCharset;
            } else {
                HashMap<String, String> langMap = new HashMap();
                String defaultLang = TimeZone.getDefault().getID();
                String defaultEncoding = langMap.get(defaultLang);
                if (defaultEncoding != null) {
                    encoding = defaultEncoding;
                } else {
                    encoding = "UTF-8";
                }
            }
            String str = new String(byteArray, encoding);
            fr.close();
            return str;
        } catch (IOException e) {
            // Also covers UnsupportedEncodingException when the detected charset name is not
            // supported by Java.
            return null;
        }
    }

    // Line breaks are turned into <br> markers so the server parser can handle LRC text
    private boolean parseLrcData(String lrcData) {
        // "\r\n" is replaced first so a Windows line ending yields one marker instead of two.
        String lrcData2 = lrcData.replace("\r\n", "<bR>").replace("\n", "<bR>");
        return parseServerData(lrcData2, true);
    }

    private boolean parseServerData(String lrcData, boolean original) {
        // Matches [mm:ss.xx] or [mm:ss:xx] with exactly two digits each, plus the text up to the
        // next <br>; flag 2 is CASE_INSENSITIVE, which lets the "<bR>" markers from parseLrcData
        // match.
        Pattern pattern = Pattern.compile("\\[([0-9]{2}):([0-9]{2})[\\.:]([0-9]{2})\\](.*?)<br>", 2);
        Matcher matcher = pattern.matcher(lrcData);
        int prevTime = -1;
        String lrcText = null;
        ZimlyLog.d("zimly", "data:" + lrcData);
        // Merging same-timestamp lines into one entry only happens under a Korean locale;
        // elsewhere the repeat is dropped.
        boolean tranLyric = "ko".equals(Locale.getDefault().getLanguage());
        while (matcher.find()) {
            // Hundredths become milliseconds by appending "0": [01:02.34] gives 1×60000 + 2×1000 +
            // 340 = 62340.
            int currTime = time2Integer(matcher.group(1), matcher.group(2), matcher.group(3) + "0");
            // Each later timestamp closes the pending line with that timestamp as its end. For
            // example, [00:05.00]A then [00:09.00]B stores A from 5000 to 9000. An empty pending
            // text still advances the time but adds no entry, and a timestamp earlier than the
            // previous one is ignored.
            if (prevTime < currTime) {
                if (!(lrcText == null || "".equals(lrcText))) {
                    this.mLyrics.add(new Lyric(prevTime, lrcText, currTime));
                }
                prevTime = currTime;
                lrcText = matcher.group(4);
            } else if (prevTime == currTime && tranLyric) {
                // A second line with the same timestamp is a translation of the current one
                String tmp = matcher.group(4);
                if (!(lrcText == null || tmp.length() <= 0)) {
                    lrcText = lrcText + "\n" + matcher.group(4);
                }
            }
        }
        // The last timed line stays open-ended (-1) and so runs to the song's end.
        if (prevTime > 0) {
            this.mLyrics.add(new Lyric(prevTime, lrcText, -1));
        } else if (lrcData != null && lrcData.length() > 10) {
            this.mLyrics.add(new Lyric(0, lrcData, -1));
        }
        ZimlyLog.d("zimly", "mLyrics.size():" + this.mLyrics.size());
        return this.mLyrics.size() > 0;
    }

    public boolean isAvailable() {
        return this.mLyrics.size() > 0;
    }

    public void resetIndex() {
        this.lastIndex = -1;
    }

    /**
     * Returns the index of the line covering currTime, or -1 when no line does. When there is no
     * hint, the start index is estimated by proportion, e.g. 30 lines at 60000 of 240000 ms gives
     * 60000×30/240000 = 7. Long math keeps the product from overflowing, and songDuration must be
     * nonzero on such a call or the division throws ArithmeticException.
     */
    public int searchLyric(int currTime, int songDuration) {
        int listSize = this.mLyrics.size();
        if (listSize < 1) {
            return -1;
        }
        if (this.lastIndex < 0) {
            this.lastIndex = (int) ((((long) currTime) * ((long) listSize)) / ((long) songDuration));
            if (this.lastIndex < 0) {
                this.lastIndex = 0;
            }
        }
        if (this.lastIndex >= listSize) {
            this.lastIndex = listSize - 1;
        }
        // A -1 result becomes the new lastIndex, so the next call re-estimates from elapsed time.
        this.lastIndex = getLyricPosition(this.mLyrics, currTime, this.lastIndex, songDuration);
        return this.lastIndex;
    }

    public ArrayList<Lyric> getLyrics() {
        return this.mLyrics;
    }

    /**
     * Walks linearly from the hint. If the hint starts after currentTime, it walks back to the
     * first line that has started, and returns that line unless it has already ended. Otherwise,
     * if the hint has not yet ended, it returns the hint. Otherwise it walks forward to the first
     * line not yet ended, and returns it unless it has not started yet. A time that falls in a gap
     * between lines gives -1.
     */
    private int getLyricPosition(ArrayList<Lyric> list, int currentTime, int position, int songDuration) {
        int i;
        int listSize = list.size();
        int startTime = list.get(position).getStartTime();
        int endTime = list.get(position).getEndTime(songDuration);
        if (startTime > currentTime) {
            i = position - 1;
            while (i >= 0) {
                startTime = list.get(i).getStartTime();
                if (currentTime >= startTime) {
                    return list.get(i).getEndTime(songDuration) < currentTime ? -1 : i;
                } else {
                    i--;
                }
            }
            return -1;
        } else if (endTime >= currentTime) {
            return position;
        } else {
            i = position + 1;
            while (i < listSize) {
                endTime = list.get(i).getEndTime(songDuration);
                if (currentTime <= endTime) {
                    return currentTime < list.get(i).getStartTime() ? -1 : i;
                } else {
                    i++;
                }
            }
            return -1;
        }
    }

    private int time2Integer(String min, String sec, String msec) {
        try {
            // The regex only passes digits, and any parse failure gives -1.
            return (Integer.parseInt(min) * 60000) + (Integer.parseInt(sec) * 1000) + Integer.parseInt(msec);
        } catch (Exception e) {
            return -1;
        }
    }
}
