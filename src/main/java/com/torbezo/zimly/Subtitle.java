/*
 * Loads captions from a .smi file that shares the media file's base name and looks up the caption
 * for a playback position. parsing reads the file as EUC-KR and joins its lines. It then strips
 * some markup with one regex and pulls start times and texts out with a second. Each caption's end
 * is the next caption's start. searchCaption returns text only once parsing has set isPrepared,
 * and only captionsSmiDefault is filled by the code here.
 */
package com.torbezo.zimly;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * subtitle parser; reads the .smi file next to the media file and parses its captions.
 */

public class Subtitle {

	public static final int TYPE_SMI_DEFAULT = 0;
	public static final int TYPE_SMI_ENG = 1;
	public static final int TYPE_SRT = 2;

	/**
	 * start and end use the units of the file's Start values; end stays -1 until parsing sets it
	 * from the next caption.
	 */
	private class Caption {
		private int start;
		private String text;
		private int end;
		
		public Caption() {
			this.start = 0;
			this.text = "";
			this.end = -1;
		}
	}

	private ArrayList<Caption> captionsSmiEng;
	private ArrayList<Caption> captionsSmiDefault;
	private ArrayList<Caption> captionsSrt;

	public boolean isPrepared = false;
	public boolean hasSubtitle;

	public int type = TYPE_SMI_DEFAULT;

	public void parsing(String filename) {
		isPrepared = false;
		// The filename must contain a dot; otherwise substring(0, -1) throws before the try block.
		// For example, "/music/a.mp3" leads to "/music/a.smi".
		String path = filename.substring(0, filename.lastIndexOf("."));

		try {
			Caption caption = new Caption();
			File file = new File(path + ".smi");
			if (file.exists()) {
				// Set before reading, so a later exception leaves hasSubtitle true with isPrepared
				// false.
				hasSubtitle = true;
				
				this.captionsSmiDefault = new ArrayList<Caption>();
				
				StringBuffer smi = new StringBuffer();
				InputStream is = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(is, "EUC-KR");
				BufferedReader br = new BufferedReader(isr, 2048);
				String inputLine;
				while ((inputLine = br.readLine()) != null) {
					// Lines are joined with no separator, so the regexes below see the whole file
					// as one string.
					smi.append(inputLine);
				}
				
				// Keeps the text before each tag that starts with i, font, br or "/", plus a
				// space, and drops the tag itself. For example, "Hello<br>World</p>" becomes
				// "Hello World ".
				Pattern pt = Pattern.compile("(.*?)(<[ \t]*)([Ii]|[Ff][Oo][Nn][Tt]|[Bb][Rr]|[/])(.*?)(>)");
			    Matcher mc = pt.matcher(smi);
			    
			    StringBuffer smi1 = new StringBuffer();
			    while (mc.find()) {
			      smi1.append(mc.group(1)+" ");
			    }

			    // Group 2 is the Start digits and group 5 the text after a P tag whose class value
			    // is any four characters, up to the next tag starting with S.
			    pt = Pattern.compile("([Yy][Nn][Cc][ \t]*[Ss][Tt][Aa][Rr][Tt][ \t]*=)([0-9]+)(>)(<[ \t]*[Pp][ \t]*[Cc][Ll][Aa][Ss][Ss][ \t]*=.{4}[ \t]*>)(.*?)<[ \t]*[Ss]");
			    mc = pt.matcher(smi1);
			    
			    ArrayList<Caption> tmp = new ArrayList<Caption>();
			    while (mc.find()) {
					caption = new Caption();
					caption.start = Integer.parseInt(mc.group(2));
					caption.text = mc.group(5).trim();
					tmp.add(caption);
			    }
			    
				// The last caption is dropped because it has no following start to serve as its
				// end; "&nbsp;" entries only mark gaps.
				for (int i = 0; i < tmp.size() - 1; i++) {
					caption = tmp.get(i);
					if (caption.text.equals("&nbsp;")) {
						continue;
					}
					// For starts 1000 and 3500, the first caption spans 1000 to 3500.
					caption.end = tmp.get(i + 1).start;
					// Text is encoded with the platform default charset and decoded again as
					// UTF-8.
					caption.text = new String(caption.text.getBytes(), "UTF-8");
					captionsSmiDefault.add(caption);
				}

				tmp.clear();
				isPrepared = true;
			} else {
				hasSubtitle = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For subtitle
	 * 
	 * @param pos
	 * @return current subtitle
	 */
	public String searchCaption(int pos, int duration) {
		// Returns null when nothing is parsed, "" when no caption covers pos, or the caption text.
		String caption = null;
		if ( isPrepared && hasSubtitle ) {
			int position = getCaptionPosition(pos, duration);
			caption = "";
			if (position >= 0) {
					caption = captionsSmiDefault.get(position).text;
			}
		}
		return caption;
	}

	private int getCaptionPosition(int pos, int duration) {
		int length = captionsSmiDefault.size();
		// First guess assumes evenly spread captions. For example, pos 30000 with duration 60000
		// and 10 captions starts at index 5. A duration of 0 starts the scan at index 0.
		int i = duration > 0 ? (int) ((long) pos * length / duration) : 0;
		// A guess past the last index, for example pos at or beyond duration, means no caption.
		if (i >= length) {
			return -1;
		}
		
		int nStart = captionsSmiDefault.get(i).start;
		int nEnd = captionsSmiDefault.get(i).end;

		// Scans forward to the first caption ending at or after pos, or backward to the first
		// starting at or before it. A pos in a gap gives -1; with captions 1000-3000 and
		// 5000-7000, pos 4000 scans forward to index 1, whose start is 5000, so it returns -1.
		if (nStart <= pos) {
			if (nEnd >= pos)
				return i;
			else {
				for (i++; i < length; i++) {
					nEnd = captionsSmiDefault.get(i).end;
					if (pos <= nEnd) {
						nStart = captionsSmiDefault.get(i).start;
						if (pos < nStart)
							i = -1;
						return i;
					}
				}
			}
		} else {
			for (i--; i >= 0; i--) {
				nStart = captionsSmiDefault.get(i).start;
				if (pos >= nStart) {
					nEnd = captionsSmiDefault.get(i).end;
					if (nEnd < pos)
						i = -1;
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * True only when Integer.parseInt accepts the whole string.
	 */
	private boolean isNumber(String input_string) {
		boolean result = false;
		try {
			Integer.parseInt(input_string);
			result = true;
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Needs four fields split by ":", "," or "."; "01:02:03,456" gives 456 + 3000 + 120000 +
	 * 3600000 = 3723456 ms. Fewer fields throw NoSuchElementException.
	 */
	private int time2int(String strTime) {
		String time = strTime.trim().replace(",", ":");
		time = time.trim().replace(".", ":");
		StringTokenizer st = new StringTokenizer(time, ":");
		
		String hour = st.nextToken();
		String min = st.nextToken();
		String sec = st.nextToken();
		String msec = st.nextToken();
		
		return Integer.parseInt(msec) + Integer.parseInt(sec) * 1000 + Integer.parseInt(min) * 60 * 1000 + Integer.parseInt(hour) * 60 * 60 * 1000;
	}

}
