package com.tortetro.zimly.ui.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.tortetro.zimly.host.PcServer;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.download.DownloadTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PC's songs played from the Audio page: streamed, the next one fetched ahead, and the network lost. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAudioTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ZimlyHost host;
	private PcServer pc;

	@Before
	public void signedInToThePc() throws Exception {
		host = new ZimlyHost(folder.newFolder("Phone"));
		pc = host.startWithPc(DownloadTest.pcWithSongs(folder, "Salt Road", "Tide Line"));
	}

	@Test
	public void aStreamedSongPlaysAndTheNextIsFetchedAheadSoItPlaysWhollyBuffered() throws Exception {
		host.tap("Salt Road");
		assertTrue(AudioService.getInstance().isPlaying());
		assertEquals("Salt Road", AudioService.getInstance().getCurrentSong().getTitle());
		host.waitForPc();

		host.tapId(R.id.next_button);
		host.pass(1);
		assertEquals("Tide Line", AudioService.getInstance().getCurrentSong().getTitle());
		assertTrue(AudioService.getInstance().isPlaying());
		int[] bar = host.seekBar();
		assertEquals("fetched ahead, it is all buffered", AudioService.getInstance().getDuration(), bar[1]);
	}

	@Test
	public void losingTheNetworkStopsAStreamWhenNoNextSongIsOnTheDevice() throws Exception {
		pc.allow(0);
		host.tap("Salt Road");
		assertTrue(AudioService.getInstance().isPlaying());

		host.networkOff();
		assertEquals("Network Disconnected - Stop Playing", host.toast());
		host.pass(1);
		assertFalse(AudioService.getInstance().isPlaying());
	}
}
