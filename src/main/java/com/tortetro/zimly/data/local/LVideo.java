/*
 * Describes a video file on the device, built from a numeric id, title, path and duration. The
 * constructor looks for a caption beside the video, an .srt or else an .smi file with the same
 * base name, and records whether one exists. getCaption repeats that lookup and returns the file's
 * bytes. The object travels as a Parcelable whose write and read order must match field for field,
 * and timeToString formats second counts as clock text.
 */
package com.tortetro.zimly.data.local;

import android.os.Environment;
import android.os.Parcel;

import com.tortetro.zimly.data.Video;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class LVideo implements Video, LFile {
    public static final Creator<LVideo> CREATOR = new Creator<LVideo>() {
        @Override
        public LVideo createFromParcel(Parcel in) {
            return new LVideo(in);
        }

        @Override
        public LVideo[] newArray(int size) {
            return new LVideo[size];
        }
    };
    public static final String KEY_PREFIX = "local.video:";
    private String key;
    private String title;
    private String playUri;
    private int duration;
    private boolean hasCaption;

    /**
     * Reads fields in exactly the order writeToParcel writes them; hasCaption travels as an int, 1
     * for true.
     */
    private LVideo(Parcel in) {
        key = in.readString();
        title = in.readString();
        playUri = in.readString();
        duration = in.readInt();
        hasCaption = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(playUri);
        dest.writeInt(duration);
        dest.writeInt(hasCaption ? 1 : 0);
    }

    /**
     * Package-private, so only code in this package builds these from query results.
     */
    LVideo(long id, String title, String playUri, int duration) {
        // Id 42 gives the key "local.video:42".
        key = KEY_PREFIX + id;
        this.title = title;
        this.playUri = playUri;
        this.duration = duration;
        // Checking dot < 1 keeps the path whole when there is no dot or only a leading one. For
        // example, "movie.mp4" gives the base "movie", and the code then looks for "movie.srt" and
        // after it "movie.smi".
        int dot = playUri.lastIndexOf(".");
        String base = dot < 1 ? playUri : playUri.substring(0, dot);
        java.io.File file = new java.io.File(base + ".srt");
        if (file.exists()) {
            hasCaption = true;
        } else {
            file = new java.io.File(base + ".smi");
            hasCaption = file.exists();
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getType() {
        return TYPE_VIDEO;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPlayUri() {
        return playUri;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    /**
     * Takes seconds; 3725 gives "1:02:05", 65 gives "01:05", and -65 gives "-01:05".
     */
    public static String timeToString(int time) {
        String sign = "";
        // The sign is split off first so the divisions below work on a positive value.
        if (time < 0) {
            sign = "-";
            time *= -1;
        }
        int hour = time / 60 / 60;
        int min = time / 60 % 60;
        int sec = time % 60;
        if (hour == 0) {
            return String.format(Locale.getDefault(), "%s%02d:%02d", sign, min, sec);
        } else {
            return String.format(Locale.getDefault(), "%s%01d:%02d:%02d", sign, hour, min, sec);
        }
    }

    @Override
    public boolean isOnDevice() {
        return true;
    }

    @Override
    public boolean hasCaption() {
        return hasCaption;
    }

    /**
     * Looks the caption up again on each call, preferring .srt over .smi. It returns null when
     * neither file exists or when reading throws an IOException.
     */
    @Override
    public byte[] getCaption() {
        int dot = playUri.lastIndexOf(".");
        String base = dot < 1 ? playUri : playUri.substring(0, dot);
        java.io.File file = new java.io.File(base + ".srt");
        if (!file.exists()) {
            file = new java.io.File(base + ".smi");
        }
        if (!file.exists()) {
            return null;
        }

        byte[] contentBuff;
        try {
            FileInputStream in = new FileInputStream(file);
            int size = in.available();
            contentBuff = new byte[size];
            in.read(contentBuff);
            in.close();
        } catch (IOException e) {
            contentBuff = null;
        }
        return contentBuff;
    }

    @Override
    public String getPath() {
        String path = null;
        try {
            // Strips the external storage root from the play path and prefixes "Storage", so with
            // root "/storage/emulated/0" the path "/storage/emulated/0/Movies/a.mp4" becomes
            // "Storage/Movies/a.mp4". A NullPointerException leaves the result null.
            path = PREFIX + playUri.replace(Environment.getExternalStorageDirectory().toString(), "");
        } catch (NullPointerException ignored) {
        }
        return path;
    }
}
