/*
 * Robolectric tests of the PC's songs played from the Audio page on a device with no songs of its
 * own. Setup gives the PC two songs, with Salt Road rewritten to the length noted, and signs in.
 * Tests throttle the PcServer with allow so playback depends on streaming, then check the
 * AudioService singleton: the current song, whether it plays, its position, and the cache ratio of
 * the song fetched ahead.
 */
package com.tortetro.zimly.ui.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.tortetro.zimly.data.remote.RSong;
import com.tortetro.zimly.host.PcServer;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.HomeStartTest;
import com.tortetro.zimly.ui.download.DownloadTest;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PC's songs played from the Audio page: streamed and seeked, the next one fetched ahead, and the network lost. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAudioTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ZimlyHost host;
	private PcServer pc;

	@Before
	public void signedInToThePc() throws Exception {
		host = new ZimlyHost(folder.newFolder("Phone"));
		File songs = DownloadTest.pcWithSongs(folder, "Salt Road", "Tide Line");
		// This overwrites the 1.mp3 that pcWithSongs wrote, keeping its title, so only the file's
		// length changes.
		HomeStartTest.writeMp3(new File(songs, "1.mp3"), "Salt Road", "Ivo Lenz", "Coastline", 0, 400); // 10 s
		pc = host.startWithPc(songs);
	}

	@Test
	public void aStreamedSongPlaysAndSeeksAndTheNextIsFetchedAhead() throws Exception {
		pc.allow(0); // none of it in the cache: the stream alone plays it
		host.tap("Salt Road");
		assertTrue(AudioService.getInstance().isPlaying());
		assertEquals("Salt Road", AudioService.getInstance().getCurrentSong().getTitle());
		host.pass(1);
		// Half the seekbar is asked for; the position must land within 1500 ms of half the
		// duration, for example 5000 ms ± 1500 for a 10-second song.
		host.slide(R.id.seekbar, 0.5f); // within what the stream has fetched
		int half = AudioService.getInstance().getDuration() / 2;
		assertEquals("the seek lands", half, AudioService.getInstance().getPlayPosition(), 1500);
		// The cap is lifted so the next song can be fetched in full while Salt Road plays;
		// waitForPc lets that finish.
		pc.allow(-1);
		host.waitForPc();

		host.tapId(R.id.next_button);
		host.pass(1);
		assertEquals("Tide Line", AudioService.getInstance().getCurrentSong().getTitle());
		assertTrue(AudioService.getInstance().isPlaying());
		// The current song is a remote one, so it is cast to RSong; a cache ratio of exactly 1
		// means all its bytes are on the device.
		assertEquals("fetched ahead, it is all on the device", 1f, ((RSong) AudioService.getInstance().getCurrentSong()).getCacheRatio(), 0);
	}

	@Test
	public void losingTheNetworkStopsAStreamWhenNoNextSongIsOnTheDevice() throws Exception {
		// With nothing cached and no next song on the device, losing the network leaves nothing to
		// play.
		pc.allow(0);
		host.tap("Salt Road");
		assertTrue(AudioService.getInstance().isPlaying());

		host.networkOff();
		assertEquals("Network Disconnected - Stop Playing", host.toast());
		host.pass(1);
		// One second after the toast, playback has stopped.
		assertFalse(AudioService.getInstance().isPlaying());
	}
}
