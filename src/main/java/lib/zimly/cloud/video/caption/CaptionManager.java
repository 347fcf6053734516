/*
 * Loads one Video's captions on a background thread and answers which caption text is showing at a
 * playback time. The constructor starts the thread. That thread decodes the caption bytes with
 * charset detection and runs the SMI parser and then the SRT parser. It stores each caption type's
 * cues in an insertion-ordered map and calls the listener with the type names once at least one
 * type exists. Until then, the volatile isParsed flag makes searches return empty text.
 * searchCaption keeps a cursor, lastIndex, between calls and walks from it through
 * getCaptionPosition, while setCaptionType and resetIndex set the cursor to -1 so it is
 * re-estimated.
 */
package lib.zimly.cloud.video.caption;

import com.torbezo.lib.util.DebugLogger;
import com.tortetro.util.Logger;
import com.tortetro.zimly.data.Video;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

public class CaptionManager {

    /**
     * onParsed receives the type names in map order, SMI classes first and then srt, and it is
     * called on the parsing thread.
     */
    public interface CaptionListener {
        public void onParsed(ArrayList<String> captionTypes);
    }

    private CaptionListener mCaptionListener;

    private Thread mParsingThread;

    /**
     * Maps each caption type to its cues in file order. A key is added only together with at least
     * one cue, so every stored list is non-empty, which the clamp to size-1 in searchCaption
     * relies on.
     */
    private LinkedHashMap<String, ArrayList<Caption>> mCaptionArrayMap;

    /**
     * The parsing thread sets this to true only after the map is filled. Being a volatile write,
     * it makes those entries visible to any thread that then reads true.
     */
    private volatile boolean isParsed;

    /**
     * The parsers never store an empty key, because an empty SMI class becomes smi. So until
     * setCaptionType picks a type, searchCaption(int,int) finds no list and returns empty text.
     */
    private String mSeletedCaptionType;

    /**
     * Index of the last cue found, used as the start of the next search, where -1 means estimate
     * afresh from the position. All caption types share this one cursor.
     */
    private int lastIndex;


    public CaptionManager(final Video video, CaptionListener captionListener) {
        mCaptionListener = captionListener;

        mCaptionArrayMap = new LinkedHashMap<String, ArrayList<Caption>>();
        isParsed = false;
        mSeletedCaptionType = "";
        lastIndex = 0;

        mParsingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DebugLogger.d("CaptionManager", "mParsingThread "+video.getKey());
                byte[] rawSrc = video.getCaption();
                DebugLogger.d("CaptionManager", "rawSrc "+rawSrc);
                // A null caption skips both parsers, leaves the map empty and means the listener
                // is never called.
                if (rawSrc != null) {
                    // Both parsers read the same bytes and each adds only what its pattern
                    // matches, so one file can yield SMI types, srt, or both.
                    parseSmi(rawSrc);
                    parseSrt(rawSrc);

                }

                ArrayList<String> list = new ArrayList<String>();
                list.addAll(mCaptionArrayMap.keySet());

                if (list.size() > 0) {
                    isParsed = true;
                    mCaptionListener.onParsed(list);
                }

            }
        });
        mParsingThread.start();
    }

    public void finish() {
        if (mParsingThread != null) {
            mParsingThread.interrupt();
        }
    }

    public void resetIndex() {
        // Call this after a seek, so the next search estimates the cursor instead of scanning from
        // the old one.
        lastIndex = -1;
    }

    public String searchAll(int currTime, int duration) {
        StringBuilder sb = new StringBuilder();
        if (!isParsed) return sb.toString();
        // Each type adds one line prefixed with <br />, so the result starts with a break. Each
        // search moves the shared cursor, so every type starts from the index the previous type
        // left, and searchCaption's clamp and scan handle that.
        for (String captionType : mCaptionArrayMap.keySet()) {
            sb.append("<br />"+searchCaption(currTime, duration, captionType));
        }
        return sb.toString();
    }

    public String searchCaption(int currTime, int duration) {
        return searchCaption(currTime, duration, mSeletedCaptionType);
    }

    public String searchCaption(int currTime, int duration, String captionType) {
        String caption = "";

        ArrayList<Caption> list = mCaptionArrayMap.get(captionType);

        if (list == null || !isParsed) return caption;

        int size = list.size();
        if (lastIndex < 0) {
            // estimate the starting index from the playback position
            long product = (long)currTime*size;
            // Example: currTime 30000, duration 120000 and 200 cues give 30000*200/120000 = 50.
            // The long product keeps values like 3600000*1000 from overflowing int. A zero
            // duration throws and falls back to 0, a negative result is raised to 0, and a time
            // past the duration is clamped below.
            long durationLong = (long)duration;
            try {
                lastIndex = (int) (product/durationLong);
            } catch (ArithmeticException e) {
                lastIndex = 0;
            }
            if (lastIndex < 0) lastIndex = 0;
        }

        // An estimate past the end, or a cursor left over from a longer list, is pulled back to
        // the last cue.
        if (lastIndex >= size) {
            lastIndex = size-1;
        }

        // A result of -1 means no cue covers currTime. Storing it makes the next search
        // re-estimate instead of scanning from a stale spot.
        lastIndex = getCaptionPosition(list, currTime, lastIndex);
        if (lastIndex >= 0) {
            caption = list.get(lastIndex).getText();
        }

        return caption;
    }

    public void setCaptionType(String captionType) {
        // The old cursor indexes a different list, so it is dropped.
        lastIndex = -1;
        this.mSeletedCaptionType = captionType;
    }

    public String getCaptionType() {
        return this.mSeletedCaptionType;
    }

    /**
     * Cycles through the types in map order and ends with null after the last one. With keys [smi,
     * srt], no selection gives smi, smi gives srt, and srt gives null. It also returns null before
     * anything is parsed.
     */
    public String getNextCaptionType() {
        String next = null;
        ArrayList<String> list = new ArrayList<String>(mCaptionArrayMap.keySet());

        if (list.size() == 0) {
            return next;
        }

        int index = list.indexOf(mSeletedCaptionType);
        if (index == -1) {
            next = list.get(0);
        } else if (index < list.size()-1) {
            next = list.get(index+1);
        }
        return next;
    }

    private void parseSmi(byte[] rawSrc) {

        String src = readRaw(rawSrc);
        DebugLogger.d("CaptionManager", "SMI "+src);

        if ( src == null ) {
            return;
        }
        // Captures start time, the CLASS value as track type and the text up to the next tag
        // starting with S, or the file's end. Line breaks are flattened first so the match can span lines.
        Pattern pattern = Pattern.compile("YNC[ \t]*START[ \t]*=[ \t]*([0-9]+)(.*?)>[ \t]*<P[ \t]*CLASS[ \t]*=(.+?)[ \t]*>(.*?)<S", Pattern.CASE_INSENSITIVE);


        Matcher matcher = pattern.matcher(src.replace('\r', ' ').replace('\n', ' ') + "<S");

        int prevStartTime = -1;
        String prevText = null;
        ArrayList<Caption> list = null;
        int endTime;
        String prevCaptionType = null;
        // each SYNC tag ends the previous caption and starts the next one
        while ( matcher.find() ) {

            // Example: a SYNC Start=1000 with class A and text Hi, followed by a SYNC Start=3000
            // with text &nbsp;. The first match stores nothing and remembers (1000, Hi, A), and
            // the second adds Caption(1000, Hi, 3000) to list A. A cue ends at the next SYNC's
            // start, whatever that SYNC's class. A start value beyond int range makes parseInt
            // throw NumberFormatException, which ends the parsing thread before SRT parsing and
            // the listener.
            endTime = Integer.parseInt(matcher.group(1));

            // "&nbsp;" cues only mark the end of the previous caption and are not stored.
            if ( prevText != null && !"&nbsp;".equals(prevText) ) {
                // An empty CLASS gets the name "smi".
                if ( prevCaptionType.equals("") ) {
                    prevCaptionType = "smi";
                }
                list = mCaptionArrayMap.get(prevCaptionType);
                if ( list == null ) {
                    list = new ArrayList<Caption>();
                    mCaptionArrayMap.put(prevCaptionType, list);
                }
                // The last SYNC never becomes a caption, since no following tag supplies its end
                // time (in a caption file it is the closing &nbsp;).
                list.add(new Caption(prevStartTime, prevText, endTime));
            }

            // The text is kept raw, with any inline markup and surrounding spaces, while the class
            // is trimmed so that "A " and "A" share one list.
            prevText = matcher.group(4);
            prevStartTime = endTime;
            prevCaptionType = matcher.group(3).trim();

        }

    }

    private void parseSrt(byte[] rawSrc) {

        String src = readRaw(rawSrc);

        if ( src == null ) {
            return;
        }
        Logger.d("CaptionManager", "SRT"+src.replace("\r\n", "\n").replace("\n", "<br />"));

        int startTime, endTime;
        String text;
        ArrayList<Caption> list = new ArrayList<Caption>();

        // Needs an index line, a time range and a text block ending in a blank line; the file's
        // end counts as one.
        Pattern pattern = Pattern.compile("\\d+\\s*<bR/>([0-9]{2}):([0-9]{2}):([0-9]{2}),([0-9]{3})\\s*-->\\s*([0-9]{2}):([0-9]{2}):([0-9]{2}),([0-9]{3})(.*?)\\s*<bR/>\\s*<bR/>");

        // Both CRLF and LF become the marker <bR/>, which lets the lazy text group span lines. The
        // hour field takes exactly two digits, so a block with a longer hour is skipped.
        Matcher matcher = pattern.matcher(src.replace("\r\n", "<bR/>").replace("\n", "<bR/>") + "<bR/><bR/>");

        while ( matcher.find() ) {
            // Example: 00:01:02,500 becomes 62500 milliseconds.
            startTime = time2Integer(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4));
            endTime = time2Integer(matcher.group(5), matcher.group(6), matcher.group(7), matcher.group(8));

            // The text keeps its line breaks as <bR/>, including one in front of the first text
            // line.
            text = matcher.group(9).replace("\r\n", "<bR/>");
            Caption element = new Caption(startTime, text, endTime);
            list.add(element);
        }

        // All SRT cues go under the single key srt, which is stored only when at least one block
        // matched.
        if ( list.size() > 0 ) {
            mCaptionArrayMap.put("srt", list);
        }
    }

    private String readRaw(byte[] rawSrc) {
        String src = null;

        try {
            // Detection runs over the whole buffer, so rawSrc must be non-null, which the parsing
            // thread checks. The bytes are decoded once per parser.
            UniversalDetector detector = new UniversalDetector(null);
            detector.handleData(rawSrc, 0, rawSrc.length);
            detector.dataEnd();
            String encoding = detector.getDetectedCharset();

            if ( encoding != null ) {
                src = new String(rawSrc, encoding);
            } else {
                // When no charset is detected, the default locale's language code chooses an EUC
                // encoding for zh, ja or ko, and UTF-8 otherwise.
                HashMap<String, String> defaultEncodingMap = new HashMap<String, String>();
                defaultEncodingMap.put("zh", "EUC-CN");
                defaultEncodingMap.put("ja", "EUC-JP");
                defaultEncodingMap.put("ko", "EUC-KR");
                defaultEncodingMap.put("zh_TW", "EUC-TW");

                String language = Locale.getDefault().getLanguage();

                String defaultEncoding = defaultEncodingMap.get(language);
                if (defaultEncoding == null) {
                    defaultEncoding = "UTF-8";
                }
                src = new String(rawSrc, defaultEncoding);
            }

        } catch (IOException e) {
            // An unknown charset name makes new String throw UnsupportedEncodingException, an
            // IOException. src then stays null and the calling parser returns without adding
            // anything.
            e.printStackTrace();
        }

        return src;
    }

    /**
     * Requires estimatedIndex within 0..size-1 and cues in ascending time order. Returns the
     * estimate if it covers currTime, or else scans forward or backward to the nearest cue and
     * returns it only if it covers currTime, otherwise -1. Example with cues [1000-3000,
     * 5000-7000] and estimate 0: time 6000 returns 1, while time 4000 reaches cue 1 but 5000 >
     * 4000, so it returns -1.
     */
    private int getCaptionPosition(ArrayList<Caption> list, int currTime, int estimatedIndex) {
        int targetIndex = estimatedIndex;

        int startTime, endTime;
        int size = list.size();
        startTime = list.get(targetIndex).getStartTime();
        endTime = list.get(targetIndex).getEndTime();

        // Both bounds are inclusive, so a time equal to a cue's start or end counts as inside it.
        if (startTime <= currTime) {
            if (endTime < currTime) {
                for (int i = targetIndex+1; i < size; i++) {
                    endTime = list.get(i).getEndTime();
                    if (currTime <= endTime) {
                        startTime = list.get(i).getStartTime();
                        return (currTime >= startTime) ? i : -1;
                    }
                }
                return -1;
            }
        } else {
            for (int i = targetIndex-1; i >= 0; i--) {
                startTime = list.get(i).getStartTime();
                if (currTime >= startTime) {
                    endTime = list.get(i).getEndTime();
                    return (endTime >= currTime) ? i : -1;
                }
            }
            return -1;
        }

        return targetIndex;
    }

    /**
     * Converts hour, minute, second and millisecond strings to milliseconds. The largest two-digit
     * input, 99:59:59,999, is 359999999 and fits in an int, and -1 is returned if any part fails
     * to parse.
     */
    private int time2Integer(String hour, String min, String sec,
                             String msec) {
        int time = 0;
        try {
            time += Integer.parseInt(hour) * 3600000;
            time += Integer.parseInt(min) * 60000;
            time += Integer.parseInt(sec) * 1000;
            time += Integer.parseInt(msec);

        } catch (Exception e) {
            e.printStackTrace();
            time = -1;
        }

        return time;
    }
}
