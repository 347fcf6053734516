/*
 * Holds one comment's fields (sequence id, time in seconds, type, account, song title, artist,
 * album, display name and text) behind getters. The static time2String turns such a time into a
 * relative label for list rows.
 */
package com.torbezo.zimly.sns;

import android.content.res.Resources;

import com.torbezo.zimly.R;

import java.util.Date;

public class Comment {
	private int seq;
	private int date;
	private int commentType;
	private String account;
	private String title;
	private String artist;
	private String album;
	private String displayName;
	private String comment;

	public Comment(int seq, int date, int commentType, String account, String title, String artist, String album, String displayName, String comment) {
		this.seq = seq;
		this.date = date;
		this.commentType = commentType;
		this.account = account;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.displayName = displayName;
		this.comment = comment;
	}
	
	public int getId() {
		return seq;
	}
	
	public int getDate() {
		return date;
	}
	
	public int getType() {
		return commentType;
	}
	
	public String getAccount() {
		return account;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getArtist() {
		return artist;
	}
	
	public String getAlbum() {
		return album;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getComment() {
		return comment;
	}	
	
	/**
	 * Takes the time in Unix seconds and measures it against the current clock. Under an hour it
	 * gives rounded-up minutes, under a day rounded-up hours, otherwise a locale date string. For
	 * example, 125 s elapsed gives 125/60 + 1 = 3 minutes, and 0 s still gives 1 minute.
	 */
	static String time2String(int time, Resources res) {
		Date now = new Date();
		int nowTime = (int) (now.getTime() / 1000);
		int elapsedTime = nowTime - time;
		String s;
		if (elapsedTime < (60 * 60)) {
			// min
			int elapsedMin = (elapsedTime / 60) + 1;
			s = String.format(res.getQuantityString(R.plurals.minTimeOfComment, elapsedMin), elapsedMin);
		} else if (elapsedTime < (60 * 60 * 24)) {
			// hour
			int elapsedHour = (elapsedTime / 60 / 60) + 1;
			s = String.format(res.getQuantityString(R.plurals.hourTimeOfComment, elapsedHour), elapsedHour);
		} else {
			// date
			now.setTime(time * 1000L);
			s = now.toLocaleString();
		}
		return s;
	}
}
