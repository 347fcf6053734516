/*
 * Holds UTMovie, the video record shared by the chart, favorites and playlist code. A UTMovie can
 * be built from a JSON object keyed by its KEY_ constants, filled field by field from database
 * rows, or rebuilt from a Parcel. It is a MediaSpec of type TYPE_UTMOVIE whose media URI is a
 * YouTube watch address built from videoId, and its equality and hash code depend on videoId
 * alone.
 */
package com.torbezo.zimly.content;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialMovieProvider {

	public static class UTMovie implements Parcelable, PlayListManager.MediaSpec {
		/**
		 * These are the key names the JSON constructor reads, so parsers that build their own
		 * objects, such as GRelatedMovieListParser, must supply all six.
		 */
		public static final String KEY_TOTAL_WATCH_COUNT = "total_watch_count",
				KEY_DAILY_WATCH_COUNT = "day_watch_count", KEY_TITLE = "title",
				KEY_YOUTUBE_ID = "youtube_id",
				KEY_THUMBNAIL_URL = "thumbnail_url",
				KEY_RETWEET_RAW_SCORE = "numretweet";



		public int totalCount, dailyCount, dailyRank, retweetRawScore;
		public String artist, videoId, thumbnailUrl;
		public BitmapDrawable thumbnail;
		public double retweetModifiedScore;


		public UTMovie() {
			super();
		}

		/**
		 * Each getInt or getString throws JSONException when its key is missing, so no half-filled
		 * UTMovie is returned. retweetModifiedScore always starts at 0.
		 */
		public UTMovie(JSONObject item) throws JSONException {
			totalCount = item.getInt(KEY_TOTAL_WATCH_COUNT);
			dailyCount = item.getInt(KEY_DAILY_WATCH_COUNT);
			dailyRank = -1; // rank is given only by server
			artist = item.getString(KEY_TITLE);
			videoId = item.getString(KEY_YOUTUBE_ID);
			thumbnailUrl = item.getString(KEY_THUMBNAIL_URL);
			retweetModifiedScore = 0;
			retweetRawScore = item.getInt(KEY_RETWEET_RAW_SCORE);
		}

		/**
		 * Reads the fields in exactly the order writeToParcel writes them; changing one side
		 * without the other corrupts every field after the change.
		 */
		public UTMovie(Parcel source) {
			totalCount = source.readInt();
			dailyCount = source.readInt();
			dailyRank = source.readInt();
			artist = source.readString();
			videoId = source.readString();
			// A null Bitmap read back is still wrapped, so thumbnail is never null after a Parcel
			// round trip.
			thumbnail = new BitmapDrawable((Bitmap) source
					.readParcelable(Bitmap.class.getClassLoader()));
			thumbnailUrl = source.readString();
			retweetModifiedScore = source.readDouble();
			retweetRawScore = source.readInt();
		}


		@Override
		public int describeContents() {
			return 0;
		}


		@Override
		public String getMediaUri() {
			return "http://www.youtube.com/watch?v=" + videoId + "&feature=g-logo-xit";
		}


		@Override
		public String getType() {
			return PlayListManager.MediaSpec.TYPE_UTMOVIE;
		}


		@Override
		public String toString() {
			return String.format("artist:%s, videoId:%s", artist, videoId);
		}


		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(totalCount);
			dest.writeInt(dailyCount);
			dest.writeInt(dailyRank);
			dest.writeString(artist);
			dest.writeString(videoId);
			// A null parcelable is still written, so the read side keeps its field order.
			if (thumbnail == null) {
				dest.writeParcelable((Bitmap) null, 0);
			} else {
				dest.writeParcelable(thumbnail.getBitmap(), 0);
			}
			dest.writeString(thumbnailUrl);
			dest.writeDouble(retweetModifiedScore);
			dest.writeInt(retweetRawScore);
		}


		@Override
		public boolean equals(Object o) {
			// Comparing with null or with a non-UTMovie returns false. A null videoId on this
			// object throws NullPointerException. hashCode is overridden to match.
			try {
				UTMovie diffTarget = (UTMovie) o;
				return this.videoId.equals(diffTarget.videoId);
			} catch (ClassCastException e) {
				e.printStackTrace();
				return false;
			}
		}


		@Override
		public int hashCode() {
			return videoId == null ? 0 : videoId.hashCode();
		}


		public static final Creator<UTMovie> CREATOR = new Creator<UTMovie>() {
			@Override
			public UTMovie createFromParcel(Parcel source) {
				return new UTMovie(source);
			}


			@Override
			public UTMovie[] newArray(int size) {
				return new UTMovie[size];
			}
		};

	}
}
