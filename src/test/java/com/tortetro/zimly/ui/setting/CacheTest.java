/*
 * Robolectric tests of the cache of the PC's files, with a device signed in to a PC that holds two
 * songs. Expected toasts and notices are built with Android's Formatter.formatFileSize over the PC
 * files' lengths, so they follow the same rounding and units. Tests cover clearing the cache
 * versus clearing all, the low-storage notification and the data-usage count kept in
 * SharedPreferences.
 */
package com.tortetro.zimly.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.Formatter;

import com.tortetro.zimly.host.PcServer;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.download.DownloadTest;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache of the PC's files: clear cache and clear all in the settings, low storage, the data-usage count. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String SALT = "Salt Road — Ivo Lenz Coastline";
	private static final String TIDE = "Tide Line — Ivo Lenz Coastline";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Robolectric's application context, used to format sizes and to read the "dataUsage"
	 * preferences.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private ZimlyHost host;
	private PcServer pc;
	private File saltRoad, tideLine;

	@Before
	public void signedInToThePc() throws Exception {
		File pcFolder = DownloadTest.pcWithSongs(folder, "Salt Road", "Tide Line");
		saltRoad = new File(pcFolder, "1.mp3");
		tideLine = new File(pcFolder, "2.mp3");
		host = new ZimlyHost(folder.newFolder("Phone"));
		pc = host.startWithPc(pcFolder);
	}

	@Test
	public void clearCacheKeepsDownloadsAndClearAllTakesThemAndTheQueue() throws Exception {
		// Salt Road becomes a download and Tide Line is only played, so only Tide Line's bytes
		// count as plain cache; waitForPc lets both transfers finish.
		host.overflow(SALT, "Download");
		host.tap("Tide Line");
		host.back();
		host.waitForPc();

		openSettings();
		host.tap("Clear cache");
		host.waitForPc();
		// Clear cache frees only the played song, so the toast names Tide Line's file size.
		assertEquals(Formatter.formatFileSize(context, tideLine.length()) + " cleared.", host.toast());
		host.back();
		host.openDrawer();
		host.tap("Audio");
		assertTrue("the download stays", host.overflowItems(SALT).contains("Undo download"));

		// With nothing served, Tide Line's download stays queued with no bytes on the device.
		pc.allow(0);
		host.overflow(TIDE, "Download");
		openSettings();
		host.tap("Clear all");
		host.waitForPc();
		// Clear all removes Salt Road's download; the queued Tide Line adds nothing, so the size
		// is Salt Road's alone.
		assertEquals(Formatter.formatFileSize(context, saltRoad.length()) + " cleared.", host.toast());
		host.back();
		host.openDrawer();
		host.tap("Audio");
		assertTrue(host.overflowItems(SALT).contains("Download"));
		host.openDrawer();
		host.tap("Download");
		assertEquals("the queue is dropped", Collections.emptyList(), host.rows());
	}

	@Test
	public void lowStorageAfterADownloadNotifiesAndTheNotificationOpensTheSettings() throws Exception {
		// With the limit at Long.MAX_VALUE, any amount of free space counts as low, so the notice
		// follows the download.
		host.lowStorageBelow(Long.MAX_VALUE);
		host.overflow(SALT, "Download");
		host.waitForPc();

		long hundredMb = 100L * 1024 * 1024;
		// Rounds usable space up to a whole multiple of 100 MiB: 250 MiB free gives (250 + 99) /
		// 100 × 100 = 300 MiB.
		long free = (folder.getRoot().getUsableSpace() + hundredMb - 1) / hundredMb * hundredMb;
		String notice = "Storage is low: less than " + Formatter.formatFileSize(context, free) + " free"
				+ " — Touch to clear the cache in Settings.";
		assertTrue(host.notifications().toString(), host.notifications().contains(notice));
		host.tapNotification(notice);
		assertEquals("Settings", host.title());
	}

	@Test
	public void eachDownloadAddsItsBytesToTheDataUsage() throws Exception {
		host.overflow(SALT, "Download");
		host.waitForPc();
		host.overflow(TIDE, "Download");
		host.waitForPc();

		// Each finished download adds its byte count under the "dataUsage" key; the default of 0
		// covers a missing key.
		assertEquals(saltRoad.length() + tideLine.length(),
				context.getSharedPreferences("dataUsage", Context.MODE_PRIVATE).getLong("dataUsage", 0));
	}

	private void openSettings() {
		host.openDrawer();
		host.tap("More");
		host.tap("Settings");
	}
}
