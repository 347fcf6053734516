/*
 * Checks the AudioService player states: a seek needs a prepared or paused player, and a stopped
 * player must go back through PREPARING before it can start again.
 */
package com.torbezo.zimly.service.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player states that AudioService's play, pause and seek rest on. */
public class AudioServiceStateTest {
	@Test
	public void aSeekWaitsUntilTheSongIsPreparedAndAStoppedSongIsPreparedAgain() {
		assertFalse("the player refuses a seek while it prepares", AudioServiceState.PREPARING.isSeekable());
		assertFalse(AudioServiceState.IDLE.isSeekable());
		assertTrue(AudioServiceState.PREPARED.isSeekable());
		assertTrue(AudioServiceState.PAUSED.isSeekable());

		assertTrue(AudioServiceState.PAUSED.isStartable());
		// Paused can start directly, but stopped cannot; its way back is the transition to
		// PREPARING.
		assertFalse(AudioServiceState.STOPPED.isStartable());
		assertTrue(AudioServiceState.canTransitState(AudioServiceState.STOPPED, AudioServiceState.PREPARING));
		assertFalse(AudioServiceState.IDLE.isPausable());
	}
}
