/*
 * Loads the subtitles stored beside a video file and returns caption text for a playback position.
 * A constructor strips the path's extension and starts a thread that parses the sibling .smi and
 * .srt files into mCaptionArrayMap, one list of cues per caption type. When both parsers finish,
 * isParsed is set and the weakly held controller gets the type names through onParsed. Searches
 * return "" until then, and afterwards walk from lastIndex, the cue found by the previous call.
 */
package com.torbezo.zimly.video.caption;

import com.torbezo.swplayer.NomadSWPlayerController;
import com.torbezo.zimly.video.VideoController;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

public class CaptionManager {
	
	private String mPath;
	/**
	 * Each constructor sets only its own reference; both are weak, so a collected controller just
	 * skips the onParsed callback.
	 */
	private WeakReference<VideoController> mController;
	private WeakReference<NomadSWPlayerController> mSWController;
	
	private LinkedHashMap<String, ArrayList<Caption>> mCaptionArrayMap;
	
	private volatile boolean isParsed;
	/**
	 * Starts empty, and no parser stores a list under "", so searchCaption(int, int) returns ""
	 * until setCaptionType names a real type.
	 */
	private String mSeletedCaptionType;
	
	/**
	 * Cue index from the last search, shared by every type; -1 makes the next search estimate it
	 * afresh from the playback position.
	 */
	private int lastIndex;
	
	public CaptionManager(String path, VideoController controller) {
		controller.resetCaptionManager();
		
		mCaptionArrayMap = new LinkedHashMap<>();
		
		isParsed = false;
		mSeletedCaptionType = "";
		mController = new WeakReference<>(controller);
		lastIndex = 0;
		
		// "/sdcard/movie.mp4" becomes "/sdcard/movie"; with no dot, or one only at index 0, no
		// thread starts, isParsed stays false and onParsed never fires.
		int dotPos = path.lastIndexOf('.');		
		if (dotPos > 0) {
			mPath = path.substring(0, dotPos);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// SMI runs first, so its class names come before "srt" among the keys;
					// onParsed is called on this background thread.
					parseSmi();
					parseSrt();
					isParsed = true;
					
					VideoController controller = mController.get();
					if (controller != null) {
						ArrayList<String> keys = new ArrayList<>();
						keys.addAll(mCaptionArrayMap.keySet());
						controller.onParsed(keys);
					}
				}
			}).start();
		}
	}
	
	public CaptionManager(String path, NomadSWPlayerController controller) {
		controller.resetCaptionManager();
		
		mCaptionArrayMap = new LinkedHashMap<>();
		
		isParsed = false;
		mSeletedCaptionType = "";
		mSWController = new WeakReference<>(controller);
		lastIndex = 0;
		
		int dotPos = path.lastIndexOf('.');		
		if (dotPos > 0) {
			mPath = path.substring(0, dotPos);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					parseSmi();
					parseSrt();
					isParsed = true;
					
					NomadSWPlayerController controller = mSWController.get();
					if (controller != null) {
						ArrayList<String> keys = new ArrayList<>();
						keys.addAll(mCaptionArrayMap.keySet());
						controller.onParsed(keys);
					}
				}
			}).start();
		}
	}
	
	public void resetIndex() {
		lastIndex = -1;
	}
	
	/**
	 * Each type's text is prefixed with "<br />", the first included, and each type's search
	 * starts from the index the previous type left.
	 */
	public String searchAll( int currentPos, int totalTime ) {
		StringBuilder sb = new StringBuilder();
		if (!isParsed) {
			return sb.toString();
		}
		for(String type : mCaptionArrayMap.keySet()) {
			sb.append("<br />" + searchCaption(currentPos, totalTime, type));
		}
		
		return sb.toString();
	}
	
	public String searchCaption(int currentPos, int totalTime) {
		return searchCaption(currentPos, totalTime, mSeletedCaptionType);
	}
	
	public String searchCaption(int currentPos, int totalTime, String captionType) {
		String subtitle = "";
		
		ArrayList<Caption> captionArray = mCaptionArrayMap.get(captionType);
		if (captionArray == null || isParsed == false) {
			return subtitle;
		}
		
		int length = captionArray.size();
		
		if (lastIndex < 0) {
			// With no previous index, assume evenly spread cues: position 60000 of 600000 with 300
			// cues gives index 30. The long cast keeps the product from overflowing.
			lastIndex = (int) ((long) currentPos * length / totalTime);
			if (lastIndex < 0) {
				lastIndex = 0;
			}
		}
		
		// Stored lists are never empty, so this clamp always yields a valid index.
		if (lastIndex >= length) {
			lastIndex = length - 1;			
		}
		
		// A -1 result is stored as well, so the next call re-estimates.
		lastIndex = getCaptionPosition(captionArray, currentPos, lastIndex);
		if (lastIndex >= 0) {
			subtitle = captionArray.get(lastIndex).getText();
		}
		
		return subtitle;
	}
	
	public void setCaptionType(String type) {
		lastIndex = -1;
		mSeletedCaptionType = type;
	}
	
	private void parseSmi() {
		String content;
		
		content = readFile(mPath + ".smi");
		if (content == null) {
			return;
		} 
					
		// Each match runs from the "YNC" of one sync tag through its class (group 3) and text
		// (group 4) to the "<S" of the next tag; the pattern starts at "YNC" because the previous
		// match already consumed the "S".
		String pattern = "YNC[ \t]*START[ \t]*=[ \t]*([0-9]+)(.*?)>[ \t]*<P[ \t]*CLASS[ \t]*=(.+?)[ \t]*>(.*?)<S";
		
		Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		
		content = content.replace('\r', ' ');
		content = content.replace('\n', ' ');
		Matcher m = p.matcher(content);

		int start = -1;
		int end =-1;
		String type = null;
		String text = null;
		while( m.find() ) {
			end = Integer.parseInt( m.group(1) );
			
			// A match's start time closes the text held from the previous match: sync 1000 with
			// "Hi" then sync 2500 stores Caption(1000, "Hi", 2500). Text that is exactly "&nbsp;"
			// is dropped, and an empty class is filed as "smi".
			if( text !=null && !"&nbsp;".equals(text) ) {
				if( type.equals("") ) {
					type = "smi";
				}
				ArrayList<Caption> captionArray = mCaptionArrayMap.get(type);
				
				if( captionArray == null ) {
					captionArray = new ArrayList<>();
					mCaptionArrayMap.put(type, captionArray);					
				}
				
				captionArray.add( new Caption(start, text, end) );
			}
			
			start = end;
			text = m.group(4);
			type = m.group(3).trim();
		}
	
	}
	
	private void parseSrt() {
		String content;
		
		content = readFile(mPath + ".srt");
		if (content == null) {
			return;
		}

		ArrayList<Caption> captionArray = new ArrayList<>();
		
		String pattern = "[0-9]+[ \t]*<bR/>([0-9]{2}):([0-9]{2}):([0-9]{2}),([0-9]{3})[ \t]*-->[ \t]*([0-9]{2}):([0-9]{2}):([0-9]{2}),([0-9]{3})(.*?)[ \t]*<bR/>[ \t]*<bR/>";
		Pattern p = Pattern.compile(pattern);
		
		// line breaks become markers so a single pattern can match across lines
		content = content.replace("\r\n", "<bR/>");
		content = content.replace("\n", "<bR/>");

		Matcher m = p.matcher(content);
		
		while (m.find()) {
			
			int startTime = time2Integer(m.group(1), m.group(2), m.group(3), m.group(4));
			int endTime = time2Integer(m.group(5), m.group(6), m.group(7), m.group(8));
			
			String text = m.group(9);
			
			Caption element = new Caption(startTime, text, endTime);
			captionArray.add(element);
		}

		if (captionArray.size() > 0) {
			mCaptionArrayMap.put("srt", captionArray);
		}
	}
	
	private void parseAss() {
		readFile(mPath + ".ass");
	}
	
	/**
	 * Returns the whole file decoded, or null when it is missing, empty or unreadable.
	 */
	private String readFile(String path) {
		String content = null;
			
		try {	
			FileInputStream fis = new FileInputStream(path);
			int length = fis.available();
			
			if (length <= 0) {
				return null;
			}
			
			byte[] buffer = new byte[length];
			fis.read(buffer);
			
			// When detection fails, the locale's language picks an EUC charset for zh, ja or ko;
			// other languages fall back to UTF-8.
			UniversalDetector detector = new UniversalDetector( null );
	        detector.handleData( buffer, 0, length );
	        detector.dataEnd();

	        String encoding = detector.getDetectedCharset();
	        
	        if( encoding != null ) {
	        	content = new String(buffer, encoding);
	        }
	        else {
	        	HashMap<String,String> defaultEncodingMap = new HashMap<>();
	        	defaultEncodingMap.put("zh","EUC-CN");
	        	defaultEncodingMap.put("ja","EUC-JP");
	        	defaultEncodingMap.put("ko","EUC-KR");
	        	defaultEncodingMap.put("zh_TW","EUC-TW");		        	 
	        	
	        	String language = Locale.getDefault().getLanguage();
	        	String defaultEncoding = defaultEncodingMap.get(language);
	        	
	        	if( defaultEncoding == null ) {
	        		defaultEncoding = "UTF-8";
	        	}
	        	content = new String(buffer, defaultEncoding);
	        }
			
			fis.close();
		} 
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return content;
	}
	
	/**
	 * Assumes cues sorted by time and returns -1 when currentPos lies between or outside cues. If
	 * the cue at lastIndex already ended, it scans forward for the first cue not yet ended, giving
	 * -1 if that cue starts later. If it has not started, it scans backward for the last started
	 * cue, giving -1 if that one ended. E.g. cues 0-2000, 3000-4000, 6000-7000 at 5000 from index
	 * 0 reach index 2, which starts later, so -1.
	 */
	private int getCaptionPosition(ArrayList<Caption> captionArray, int currentPos, int lastIndex) {
		
		int res = lastIndex;
		
		int length = captionArray.size();
		
		int startTime = captionArray.get(lastIndex).getStartTime();
		int endTime = captionArray.get(lastIndex).getEndTime();
		
		if (startTime <= currentPos) {
			if (endTime < currentPos) {
				for (int i = lastIndex + 1; i < length; i++) {
					endTime = captionArray.get(i).getEndTime();
					if (currentPos <= endTime) {
						startTime = captionArray.get(i).getStartTime();
						
						if (currentPos < startTime) {
							res = -1;
						}
						else {
							res = i;
						}
						
						break;
					}							
				}
				
				if (currentPos > endTime) {
					res = -1;
				}					
			}
		}
		else {		
			for (int i = lastIndex - 1; i >= 0; i--) {					
				startTime = captionArray.get(i).getStartTime();
				if (currentPos >= startTime) {								
					endTime = captionArray.get(i).getEndTime();
					
					if (endTime < currentPos) {
						res = -1;
					}
					else {
						res = i;
					}	
					
					break;
				}
			}				
			
			if (currentPos < startTime) {
				res = -1;
			}
		}

		return res;
	}
	
	/**
	 * 01:02:03,456 gives 3723456 ms; a field that fails to parse gives -1.
	 */
	private int time2Integer(String h, String m, String s, String ms) {
		int timeInMs = -1;
		
		try {
			timeInMs = 0;
			timeInMs += Integer.parseInt(h) * 60 * 60 * 1000;
			timeInMs += Integer.parseInt(m) * 60 * 1000;
			timeInMs += Integer.parseInt(s) * 1000;
			timeInMs += Integer.parseInt(ms);
		} 
		catch (Exception e) {
			e.printStackTrace();
			timeInMs = -1;
		}
		
		return timeInMs;
	}
}
