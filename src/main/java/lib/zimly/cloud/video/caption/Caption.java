/*
 * Holds one caption cue: its text and the start and end times between which CaptionManager's
 * searches show it. Note that the constructor takes the text between the two times.
 */
package lib.zimly.cloud.video.caption;

public class Caption {

    private int mStartTime;

    private int mEndTime;

    private String mText;

    public Caption(int startTime, String text, int endTime) {
        this.mStartTime = startTime;
        this.mText = text;
        this.mEndTime = endTime;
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
