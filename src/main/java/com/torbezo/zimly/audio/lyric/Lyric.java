/*
 * One timed lyric line, holding a start time, its text and an end time in milliseconds. A negative
 * end time means the line lasts until the song ends.
 */
package com.torbezo.zimly.audio.lyric;

public class Lyric {
    private int mStartTime;
    private String mText;
    private int mEndTime;

    public Lyric(int startTime, String text, int endTime) {
        this.mStartTime = startTime;
        this.mText = text;
        this.mEndTime = endTime;
    }

    public int getStartTime() {
        return this.mStartTime;
    }

    /**
     * For example, a stored end of -1 with songDuration 240000 yields 240000.
     */
    public int getEndTime(int songDuration) {
        return this.mEndTime >= 0 ? this.mEndTime : songDuration;
    }

    public String getText() {
        return this.mText;
    }
}
