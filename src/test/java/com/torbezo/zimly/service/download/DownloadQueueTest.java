/*
 * Checks DownloadService's queue against a fake PC that holds three songs. Keys are sent to the
 * service through the "keys" extra, and waitForPc lets the PC's replies arrive before the test
 * reads getQueueList, getCurrentMediaKey or the library's state for a song.
 */
package com.torbezo.zimly.service.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.tortetro.zimly.data.remote.RemoteMedia;
import com.tortetro.zimly.host.PcServer;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.download.DownloadTest;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download queue's rules: one at a time in the order asked, each key once, removing the running one. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private ZimlyHost host;
	private PcServer pc;

	@Before
	public void threeSongsOnThePc() throws Exception {
		host = new ZimlyHost(folder.newFolder("Phone"));
		pc = host.startWithPc(DownloadTest.pcWithSongs(folder, "Salt Road", "Tide Line", "Low Water"));
		// With this setting remote:1 is still the current download after each queue() call below.
		pc.allow(0);
	}

	@Test
	public void keysQueueInTheOrderAskedAndEachOnce() {
		queue("remote:1", "remote:2");
		// remote:2 and remote:1 are asked for again and ignored; remote:3 is added, so the order
		// of first asking is kept.
		queue("remote:2", "remote:1", "remote:3");

		assertEquals(Arrays.asList("remote:1", "remote:2", "remote:3"), DownloadService.get().getQueueList());
		assertEquals("remote:1", DownloadService.get().getCurrentMediaKey());
	}

	@Test
	public void removingTheRunningDownloadDeletesItAndStartsTheNext() {
		queue("remote:1", "remote:2");
		DownloadService.get().remove("remote:1");
		// Removing the running key moves the queue straight to the next one.
		assertEquals("remote:2", DownloadService.get().getCurrentMediaKey());

		pc.allow(-1);
		host.waitForPc();
		// After allow(-1) and waitForPc the queue has drained and nothing is current.
		assertNull(DownloadService.get().getCurrentMediaKey());
		// The removed song's download is gone, while the next one is fully downloaded for the
		// user.
		assertEquals(RemoteMedia.STATE_NONE, state("remote:1"));
		assertEquals(RemoteMedia.CACHE_TYPE_USER | RemoteMedia.DOWNLOAD_TYPE_FULL, state("remote:2"));
	}

	private void queue(String... keys) {
		// The keys travel as an ArrayList extra named "keys".
		context.startService(new Intent(context, DownloadService.class).putExtra("keys", new ArrayList<>(Arrays.asList(keys))));
		host.waitForPc();
	}

	/** The state the library gives the song on the next reading of the PC's list. */
	private static int state(String key) {
		ArrayList<com.tortetro.zimly.data.Song> songs = new ArrayList<>();
		lib.zimly.cloud.nativeclass.ZCore.nativeGetSongs(songs, com.tortetro.zimly.data.remote.RemoteDataConnector.sServerId, 771);
		for (com.tortetro.zimly.data.Song song : songs) {
			if (song.getKey().equals(key)) {
				return ((RemoteMedia) song).getState();
			}
		}
		// A key the PC's list lacks fails the test, with the key as the message.
		throw new IllegalStateException(key);
	}
}
