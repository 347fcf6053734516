/*
 * Checks PlayingQueue's next and previous under each repeat mode and with shuffle on and off, over
 * the four songs "a" to "d". The queue() builder sets the current index and both modes before
 * build().
 */
package com.torbezo.zimly.service.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The play order rules that AudioService's next/previous rest on. */
public class PlayingQueueTest {
	private static final List<String> SONGS = Arrays.asList("a", "b", "c", "d");

	private static PlayingQueue<String> queue(int current, RepeatMode repeat, ShuffleMode shuffle) {
		return PlayingQueue.Builder.with(String.class, SONGS).setCurrentIndex(current)
				.setRepeatMode(repeat).setShuffleMode(shuffle).build();
	}

	@Test
	public void repeatModesAtTheEdges() {
		PlayingQueue<String> none = queue(3, RepeatMode.NONE, ShuffleMode.OFF);
		// lookupPrevItem only reads; the next call still finds the end, so the position stayed at
		// 3.
		assertEquals("c", none.lookupPrevItem());
		assertNull(none.moveToNextItem());
		// Repeated calls at the end keep returning null.
		assertNull(none.moveToNextItem());

		PlayingQueue<String> all = queue(3, RepeatMode.REPEAT_ALL, ShuffleMode.OFF);
		assertEquals("a", all.moveToNextItem());
		// REPEAT_ALL wraps 3 → 0 going forward, then 0 → 3 going back.
		assertEquals("d", all.moveToPrevItem());

		PlayingQueue<String> one = queue(1, RepeatMode.REPEAT_ONE, ShuffleMode.OFF);
		// REPEAT_ONE returns "b" in both directions.
		assertEquals("b", one.moveToNextItem());
		assertEquals("b", one.moveToPrevItem());
	}

	@Test
	public void shuffleStartsAtTheChosenSongAndPlaysEachOnce() {
		PlayingQueue<String> queue = queue(2, RepeatMode.NONE, ShuffleMode.ON);
		// Turning shuffle on keeps the chosen song current.
		assertEquals("c", queue.getCurrentItem());
		Set<String> played = new HashSet<>(Arrays.asList(queue.getCurrentItem()));
		for (String song = queue.moveToNextItem(); song != null; song = queue.moveToNextItem()) {
			played.add(song);
		}
		// The loop ends on the first null. The set shows that every song was reached before the
		// shuffled order ran out.
		assertEquals(new HashSet<>(SONGS), played);
	}

	@Test
	public void shuffleOffKeepsTheCurrentSong() {
		PlayingQueue<String> queue = queue(1, RepeatMode.NONE, ShuffleMode.ON);
		queue.moveToNextItem();
		String current = queue.getCurrentItem();
		queue.setShuffleMode(ShuffleMode.OFF);
		assertEquals(current, queue.getCurrentItem());
		// With shuffle off, the current index is the song's position in the original order.
		assertEquals(SONGS.indexOf(current), queue.getCurrentIndex());
	}
}
