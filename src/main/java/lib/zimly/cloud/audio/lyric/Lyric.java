/*
 * Holds one timed lyric line in milliseconds: its start, its text, and an end where a negative
 * value means the line lasts until the given track duration.
 */
package lib.zimly.cloud.audio.lyric;

public class Lyric {
	private int mStartTime;
	private int mEndTime;
	private String mText;		

	public Lyric(int start, String text, int end) {
		mStartTime = start;
		mText = text;
		mEndTime = end;
	}

	public int getStartTime() {
		return mStartTime;
	}

	public int getEndTime(int duration) {
		return (mEndTime >= 0) ? mEndTime : duration;
	}

	public String getText() {
		return mText;
	}
}
