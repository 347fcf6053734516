/*
 * Turns a video feed JSON (a root object whose "feed" holds an "entry" array) into a list of
 * UTMovie objects. Each entry's title, video id, first thumbnail URL and view count are copied
 * into a fresh JSONObject under UTMovie's own key names, which is then passed to UTMovie's JSON
 * constructor. getDataFromCache always returns null, so KpopHttpJsonLoader always fetches over the
 * network before it calls parse and then getData.
 */
package com.torbezo.zimly.content;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torbezo.zimly.content.SocialMovieProvider.UTMovie;

public class GRelatedMovieListParser implements KpopHttpJsonLoader.JSONParser<ArrayList<UTMovie>> {
	static final String KEY_ENTRY = "entry";
	static final String KEY_FEED = "feed";
	static final String KEY_TITLE = "title";
	/**
	 * Filled by parse and returned as is by getData; each further parse call appends to this same
	 * list.
	 */
	private ArrayList<UTMovie> mMovies = new ArrayList<UTMovie>();



	@Override
	public ArrayList<UTMovie> getData() {
		return mMovies;
	}



	@Override
	public ArrayList<UTMovie> getDataFromCache() {
		return null;
	}



	@Override
	public void parse(String jsonString) {
		try {
			JSONObject rootObject = new JSONObject(jsonString);
			JSONObject feedObject = rootObject.getJSONObject(KEY_FEED);
			JSONArray entryList = feedObject.getJSONArray(KEY_ENTRY);
			int cachedSize = entryList.length();
			JSONObject e;

			for(int i = 0; i < cachedSize; i++) {
				e = entryList.getJSONObject(i);
				// The JSON constructor reads every UTMovie key with getInt or getString, so all
				// six keys are put here, even the ones whose value is only 0.
				JSONObject jmovie = new JSONObject();
				jmovie.put(UTMovie.KEY_TOTAL_WATCH_COUNT, 0);

				/* title */
				jmovie.put(UTMovie.KEY_TITLE, e.getJSONObject("title").getString("$t"));

				/* youtube id */
				jmovie.put(UTMovie.KEY_YOUTUBE_ID, e.getJSONObject("media$group")
						.getJSONObject("yt$videoid").getString("$t"));

				/* thumbnail url */
				jmovie.put(UTMovie.KEY_THUMBNAIL_URL, e.getJSONObject("media$group")
						.getJSONArray("media$thumbnail").getJSONObject(0).getString("url"));

				/* daily watch count is not available on parsing. exceptionally left 0  */
				jmovie.put(UTMovie.KEY_DAILY_WATCH_COUNT, 0);

				/* total watch count */
				jmovie.put(UTMovie.KEY_TOTAL_WATCH_COUNT, e.getJSONObject("yt$statistics").getInt("viewCount"));

				/* retweet raw score is not available */
				jmovie.put(UTMovie.KEY_RETWEET_RAW_SCORE, 0);

				mMovies.add(new UTMovie(jmovie));

			}


		} catch(JSONException e) {
			e.printStackTrace();
			// Any missing or mistyped field empties the whole list, including entries added before
			// the failure.
			mMovies.clear();
		}

	}
}
