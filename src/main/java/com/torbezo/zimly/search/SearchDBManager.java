/*
 * Finds MediaStore audio and video entries whose title contains a given text and returns their row
 * IDs in title order. Each method wraps the text in % wildcards as a bound LIKE argument, queries
 * the external content URI and copies the _ID column into a new list. The resolver field is
 * fetched again from the context on every call.
 */
package com.torbezo.zimly.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class SearchDBManager {

	private final Context mContext;
	private ContentResolver mResolver;

	public SearchDBManager(Context ctx) {
		mContext = ctx;
	}

	/**
	 * 获得查询的内容
	 * 
	 * @param songName
	 * 
	 * **/
	public ArrayList<Long> getSearchSong(String songName) {
		// Keeps only rows flagged as music, and lets an ogg file through only when it lasts over
		// 30000 ms, so a 20-second ogg is dropped while a 20-second mp3 is kept.
		String where = MediaStore.Audio.Media.IS_MUSIC + " > 0 "
				+ " and " + MediaStore.Audio.Media.TITLE + " LIKE ?";
		where += " and (" + MediaStore.Audio.Media.MIME_TYPE + " != 'application/ogg' or "
				+ MediaStore.Audio.Media.DURATION + " > 30000 )";

		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String sort = MediaStore.Audio.Media.TITLE_KEY + " ASC";

		mResolver = mContext.getContentResolver();
		// Being a bound argument, quotes in the text are not read as SQL, but % or _ typed by the
		// user still act as wildcards.
		Cursor c = mResolver.query(uri, new String[] {MediaStore.Audio.Media._ID}, where,
				new String[] {"%" + songName + "%"}, sort);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop ends at
		// once and an empty list is returned.
		c.moveToFirst();

		ArrayList<Long> items = new ArrayList<Long>();
		while (true) {
			if (c.isAfterLast()) {
				break;
			}
			long songId = c.getLong(0);// _id
			items.add(songId);
			c.moveToNext();
		}

		c.close();
		return items;
	}
 
	 /**
	 * 获得查询的内容
	 * 
	 * @param VideoName
	 * 
	 * **/
	public ArrayList<Long> getSearchVideo(String VideoName) {
		String where = MediaStore.Video.VideoColumns.TITLE + " LIKE ?";
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String sort = MediaStore.Video.VideoColumns.TITLE + " ASC";

		mResolver = mContext.getContentResolver();
		// Unlike the audio query there is no music or duration filter, and only column 0, the _ID,
		// is read although TITLE is projected too.
		Cursor c = mResolver.query(
				uri,
				new String[] { MediaStore.Video.VideoColumns._ID,
						MediaStore.Video.VideoColumns.TITLE }, where,
				new String[] { "%" + VideoName + "%" },
				sort);
		c.moveToFirst();
		ArrayList<Long> items = new ArrayList<Long>();
		while (true) {
			if (c.isAfterLast()) {
				break;
			}
			long songId = c.getLong(0);// _id
			items.add(songId);
			c.moveToNext();
		}

		c.close();
		return items;
	}
}
