/*
 * Robolectric tests of downloading the PC's songs to the device, with the app signed in to a PC
 * that holds two songs. Throttling on the returned PcServer holds downloads part way, so progress,
 * the queue and cancelling can be seen; waitForPc lets transfers settle, and pass advances time.
 * The tests then check the Download page, the rows' overflow items and offline playback.
 * pcWithSongs is also used by the playback and cache tests.
 */
package com.tortetro.zimly.ui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbezo.zimly.service.audio.AudioService;
import com.tortetro.zimly.host.PcServer;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.HomeStartTest;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads of the PC's songs: the rows' overflow menu, the Download page, undo, and playing a download offline. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Audio-page rows include the album, while the Download page's rows end at the artist.
	 */
	private static final String SALT = "Salt Road — Ivo Lenz Coastline";
	private static final String TIDE = "Tide Line — Ivo Lenz Coastline";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ZimlyHost host;
	private PcServer pc;
	/**
	 * Salt Road is 1.mp3 because pcWithSongs numbers files from 1 in title order.
	 */
	private File saltRoad;

	@Before
	public void signedInToThePc() throws Exception {
		File phone = folder.newFolder("Phone");
		HomeStartTest.writeMp3(new File(phone, "01.mp3"), "Rain on Tin", "Mara Voss", "Harbour Lights");
		File pcFolder = pcWithSongs(folder, "Salt Road", "Tide Line");
		saltRoad = new File(pcFolder, "1.mp3");
		host = new ZimlyHost(phone);
		// startWithPc signs in to a PC serving this folder and returns its PcServer, whose allow
		// call throttles what is served.
		pc = host.startWithPc(pcFolder);
	}

	/** The PC's folder with the songs (1.mp3, 2.mp3, ...) of Ivo Lenz's album Coastline. */
	public static File pcWithSongs(TemporaryFolder folder, String... titles) throws Exception {
		// TemporaryFolder.newFolder fails if the folder already exists, so this can be called once
		// per test. Files are numbered from 1, so titles[0] is 1.mp3.
		File pc = folder.newFolder("Den PC");
		for (int i = 0; i < titles.length; i++) {
			HomeStartTest.writeMp3(new File(pc, (i + 1) + ".mp3"), titles[i], "Ivo Lenz", "Coastline");
		}
		return pc;
	}

	@Test
	public void twoSongsQueueOneIsCancelledTheOtherEndsDownloaded() throws Exception {
		// This lets through half the first file, rounded up; a 1001-byte file lets 501 bytes
		// through. The first download stops half way, and the queued second has received nothing.
		pc.allow((saltRoad.length() + 1) / 2);
		host.overflow(SALT, "Download");
		host.overflow(TIDE, "Download");
		host.waitForPc();

		host.openDrawer();
		host.tap("Download");
		assertEquals(Arrays.asList("Salt Road — Ivo Lenz", "Tide Line — Ivo Lenz"), host.rows());
		// One second passes so the Download page shows the progress it has.
		host.pass(1);
		assertEquals("the first is half way", 50, host.progress("Salt Road"));
		assertEquals("the second waits", 0, host.progress("Tide Line"));
		// Cancelling the waiting download removes its row at once, while the first keeps its
		// place.
		host.overflow("Tide Line", "Cancel download");
		assertEquals(Collections.singletonList("Salt Road — Ivo Lenz"), host.rows());

		// -1 lets the rest through, as the following waitForPc shows by finishing the first
		// download and emptying the page.
		pc.allow(-1);
		host.waitForPc();
		assertEquals(Collections.emptyList(), host.rows());
		assertEquals("No downloads.", host.emptyMessage());
		host.openDrawer();
		host.tap("Audio");
		// The finished song now offers Undo download, while the cancelled one offers Download
		// again.
		assertTrue(host.overflowItems(SALT).contains("Undo download"));
		assertTrue(host.overflowItems(TIDE).contains("Download"));
	}

	@Test
	public void aDownloadedSongPlaysWithoutTheNetworkAndUndoDeletesIt() throws Exception {
		host.overflow(SALT, "Download");
		host.waitForPc();
		// The network goes off only after the download has finished, so Salt Road is fully on the
		// device.
		host.networkOff();

		assertEquals("offline, the PC's songs that are on the device stay", Arrays.asList(
				"Rain on Tin — Mara Voss Harbour Lights", SALT), host.rows());
		host.tap("Salt Road");
		assertTrue(AudioService.getInstance().isPlaying());
		assertEquals("Salt Road", AudioService.getInstance().getCurrentSong().getTitle());

		host.back();
		host.overflow(SALT, "Undo download");
		// After undo, Download is the last item in the row's overflow again.
		assertEquals("Download", host.overflowItems(SALT).get(host.overflowItems(SALT).size() - 1));
	}
}
