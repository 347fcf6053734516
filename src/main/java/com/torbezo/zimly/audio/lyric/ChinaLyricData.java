package com.torbezo.zimly.audio.lyric;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One lyric found on the Chinese lyrics server: the song's artist and title, and the address of its
 * lyric file. Parcelable, so that a list of them goes to the lyric chooser.
 */
public class ChinaLyricData implements Parcelable {
	public String artist;
	public String title;
	public String url;

	public ChinaLyricData(String artist, String title, String url) {
		this.artist = artist;
		this.title = title;
		this.url = url;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel; Java evaluates those
		// arguments left to right.
		out.writeString(artist);
		out.writeString(title);
		out.writeString(url);
	}

	public static final Parcelable.Creator<ChinaLyricData> CREATOR = new Parcelable.Creator<ChinaLyricData>() {
		public ChinaLyricData createFromParcel(Parcel in) {
			return new ChinaLyricData(in.readString(), in.readString(), in.readString());
		}

		public ChinaLyricData[] newArray(int size) {
			return new ChinaLyricData[size];
		}
	};
}
