/*
 * Checks that the chart parser turns the server's JSON into UTMovie entries and caches them, and
 * that the related-list parser reads a feed of entries. A failed chart status leaves both the data
 * and the cache empty. A related feed with one bad entry yields no movies at all.
 */
package com.torbezo.zimly.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbezo.zimly.content.SocialMovieProvider.UTMovie;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chart server's and the related list's JSON to UTMovie, and the chart's cache. */
@RunWith(RobolectricTestRunner.class)
public class ChartParsersTest {
	/**
	 * Two entries in chart order: Alpha has the higher day_watch_count (30 against 20).
	 */
	private static final String CHART = "{\"status\":\"success\",\"data\":["
			+ "{\"total_watch_count\":300,\"day_watch_count\":30,\"title\":\"Alpha\",\"youtube_id\":\"vidA\","
			+ "\"thumbnail_url\":\"http://i1.ytimg.com/vi/vidA/default.jpg\",\"numretweet\":5},"
			+ "{\"total_watch_count\":100,\"day_watch_count\":20,\"title\":\"Bravo\",\"youtube_id\":\"vidB\","
			+ "\"thumbnail_url\":\"http://i1.ytimg.com/vi/vidB/default.jpg\",\"numretweet\":3}]}";

	@Test
	public void chartGivesRankedMoviesAndCachesThem() {
		MovieListParser parser = new MovieListParser(RuntimeEnvironment.getApplication());
		// Before any parse the cache gives null, not an empty list.
		assertNull(parser.getDataFromCache());
		parser.parse(CHART);
		ArrayList<UTMovie> movies = parser.getData();
		assertEquals(2, movies.size());
		UTMovie bravo = movies.get(1);
		// The chart's "title" field fills the artist field.
		assertEquals("Bravo", bravo.artist);
		assertEquals("vidB", bravo.videoId);
		assertEquals(100, bravo.totalCount);
		assertEquals(20, bravo.dailyCount);
		assertEquals(3, bravo.retweetRawScore);
		// Bravo is second both in the list and by day_watch_count, and gets dailyRank 1.
		assertEquals(1, bravo.dailyRank);

		// A fresh parser reads what the first one cached, so the cache outlives the parser
		// instance and keeps the rank.
		ArrayList<UTMovie> cached = new MovieListParser(RuntimeEnvironment.getApplication()).getDataFromCache();
		assertEquals(movies, cached);
		assertEquals(1, cached.get(1).dailyRank);
	}

	@Test
	public void failedChartChangesNothing() {
		MovieListParser parser = new MovieListParser(RuntimeEnvironment.getApplication());
		parser.parse("{\"status\":\"fail\",\"data\":[]}");
		// A "fail" status leaves the data empty rather than null, and nothing is cached.
		assertTrue(parser.getData().isEmpty());
		assertNull(parser.getDataFromCache());
	}

	@Test
	public void relatedListDropsAllOnABadEntry() {
		String entry = "{\"title\":{\"$t\":\"Charlie\"},\"media$group\":{\"yt$videoid\":{\"$t\":\"vidC\"},"
				+ "\"media$thumbnail\":[{\"url\":\"http://i1.ytimg.com/vi/vidC/default.jpg\"}]},"
				+ "\"yt$statistics\":{\"viewCount\":200}}";
		GRelatedMovieListParser parser = new GRelatedMovieListParser();
		parser.parse("{\"feed\":{\"entry\":[" + entry + "]}}");
		assertEquals("vidC", parser.getData().get(0).videoId);
		// viewCount under yt$statistics becomes totalCount.
		assertEquals(200, parser.getData().get(0).totalCount);

		// A new parser is used so no data carries over from the first parse.
		parser = new GRelatedMovieListParser();
		// The second entry has no media$group, and the parse drops the good entry along with it.
		parser.parse("{\"feed\":{\"entry\":[" + entry + ",{\"title\":{\"$t\":\"No id\"}}]}}");
		assertTrue(parser.getData().isEmpty());
	}
}
