/*
 * Checks how ArrayPlayList picks the next and previous movie under each repeat mode. setUp fills
 * it with three movies whose ids are "v0" to "v2" and places the current one at the last index, so
 * each test starts at the end.
 */
package com.torbezo.zimly.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torbezo.zimly.content.SocialMovieProvider.UTMovie;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The play list's repeat modes, as the player service moves on after each movie. */
public class PlayListTest {
	private final PlayList mList = new ArrayPlayList();

	@Before
	public void setUp() {
		UTMovie[] movies = new UTMovie[3];
		for (int i = 0; i < movies.length; i++) {
			movies[i] = new UTMovie();
			movies[i].videoId = "v" + i;
		}
		mList.addAll(Arrays.asList(movies));
		mList.setCurrent(2);
	}

	@Test
	public void noneStopsAtTheEnds() {
		mList.setRepeatMode(PlayList.RepeatMode.NONE);
		// NONE at the end returns null and does not move, so the index stays 2.
		assertNull(mList.next());
		assertEquals(2, mList.getCurrentIndex());
		mList.setCurrent(0);
		assertNull(mList.previous());
		// The refused previous() left the index at 0, so next() gives v1.
		assertEquals("v1", ((UTMovie) mList.next()).videoId);
	}

	@Test
	public void allWrapsAround() {
		mList.setRepeatMode(PlayList.RepeatMode.ALL);
		assertEquals("v0", ((UTMovie) mList.next()).videoId);
		// ALL wraps from 2 to v0, then wraps back from 0 to v2.
		assertEquals("v2", ((UTMovie) mList.previous()).videoId);
	}

	@Test
	public void oneKeepsTheMovie() {
		mList.setRepeatMode(PlayList.RepeatMode.ONE);
		// ONE gives the same movie again and the index does not change.
		assertEquals("v2", ((UTMovie) mList.next()).videoId);
		assertEquals(2, mList.getCurrentIndex());
	}
}
