/*
 * Checks RSong's state flags: which state values count as the whole file being on the device, and
 * what undoDownload leaves for a user download compared with a system cache entry.
 */
package com.tortetro.zimly.data.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The state flags of the PC's media: on the device only when whole, and undo takes back only a user download. */
@RunWith(RobolectricTestRunner.class)
public class RemoteMediaTest {
	/**
	 * Only the state differs between the songs the tests build.
	 */
	private static RSong song(int state) {
		return new RSong(7, "hash", "Salt Road", "Ivo Lenz", "Coastline", null, 60, state);
	}

	@Test
	public void onTheDeviceOnlyWhenTheWholeFileIsThereWhoeverFetchedIt() {
		// In these cases a value whose low digit is 2 counts as on the device with or without
		// 0x10, while 1 or 0 there does not.
		assertTrue(song(0x12).isOnDevice());
		assertTrue(song(0x02).isOnDevice());
		assertFalse(song(0x11).isOnDevice());
		assertFalse(song(0x01).isOnDevice());
		assertFalse(song(0x10).isOnDevice());
	}

	@Test
	public void undoResetsAUserDownloadButLeavesTheSystemCacheState() {
		RSong downloaded = song(RemoteMedia.CACHE_TYPE_USER | RemoteMedia.DOWNLOAD_TYPE_FULL);
		RSong cached = song(RemoteMedia.CACHE_TYPE_SYSTEM | RemoteMedia.DOWNLOAD_TYPE_FULL);
		downloaded.undoDownload();
		cached.undoDownload();

		assertEquals(RemoteMedia.STATE_NONE, downloaded.getState());
		assertEquals(RemoteMedia.DOWNLOAD_TYPE_FULL, cached.getState());
	}
}
