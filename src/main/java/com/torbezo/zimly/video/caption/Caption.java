/*
 * Holds one subtitle cue: its text plus a start and end time, stored as given and read back
 * through getters.
 */
package com.torbezo.zimly.video.caption;

public class Caption {
	
	private int mStartTime;
	private int mEndTime;
	private String mText;
	
	public Caption(int startTime, String text, int endTime) {
		mStartTime = startTime;
		mText = text;
		mEndTime = endTime;
	}
	
	public int getStartTime() {
		return mStartTime;
	}
	
	public int getEndTime() {
		return mEndTime;
	}
	
	public String getText() {
		return mText;
	}
}
