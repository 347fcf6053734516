/*
 * Plays local videos chosen in the folder browser. Three MP4 files of 30, 4 and 30 seconds go into
 * a Movies folder on external storage. The browser is switched to its file mode, and tapping a
 * file starts NomadSWPlayerActivity. The test waits past the short video's end to see the player
 * take up the next file. It then deletes a file between its tap and the player's start to see the
 * error. tapRow finds rows by how their text starts and skips header views.
 */
package com.torbezo.swplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.Spinner;

import com.torbezo.zimly.R;
import com.torbezo.zimly.app.folder.FolderBrowserFragment;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.playback.LocalVideoTest;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NomadSWPlayerActivityTest {
	/** A folder's videos, opened from the older folder browser: the tapped one plays, then the next. */
	@Test
	public void playsTheTappedVideoThenTheNext() throws Exception {
		// The folder browser keeps the external storage's path of its process's first use (a static); the JVM, and
		// with it that path, outlives each test's device, so this device's storage is that path.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(ReflectionHelpers.<String>getStaticField(
				FolderBrowserFragment.FolderAdapter.class, "EXTERNAL_STORAGE")));
		// Movies and any missing parent folders are created before the videos are written into
		// them.
		File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		movies.mkdirs();
		LocalVideoTest.writeMp4(new File(movies, "1 Dawn.mp4"), 30);
		LocalVideoTest.writeMp4(new File(movies, "2 Noon.mp4"), 4);
		LocalVideoTest.writeMp4(new File(movies, "3 Dusk.mp4"), 30);
		// The host is rooted at the Movies folder that holds the three videos.
		ZimlyHost host = new ZimlyHost(movies);
		host.settle();
		Activity folders = host.startActivity(new Intent().setClassName(RuntimeEnvironment.getApplication(),
				"com.torbezo.zimly.FolderBrowserActivity"));
		((Spinner) folders.findViewById(R.id.spn_mode)).setSelection(1); // the folders as files
		host.settle();
		tapRow(host, folders, "Movies");
		tapRow(host, folders, "2 Noon.mp4");
		// The tap queues the player's start; startActivity brings the player up so its state can
		// be checked.
		NomadSWPlayerActivity player = (NomadSWPlayerActivity) host.startActivity(host.nextStartedActivity());
		assertTrue(player.mPlayer.IsPlaying());
		// 2 Noon is the 4-second file, so the tapped video is the one playing.
		assertEquals(4, player.mPlayer.GetTotalDuration());

		// Settles the host for five seconds of wall-clock time, past the 4-second video's end, so
		// that the player moves on.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			host.settle();
		}
		assertTrue(player.mPlayer.IsPlaying());
		// A 30-second file now plays in place of the finished one.
		assertEquals(30, player.mPlayer.GetTotalDuration());

		// A video gone from the card after its tap cannot be opened, and says so.
		host.back();
		tapRow(host, folders, "1 Dawn.mp4");
		// The file is deleted after the tap has queued the player, but before the player starts.
		assertTrue(new File(movies, "1 Dawn.mp4").delete());
		host.startActivity(host.nextStartedActivity());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("an error shows", alert != null && alert.isShowing());
		// The message names the video without its .mp4 ending.
		assertEquals("1 Dawn cannot be played.", shadowOf(alert).getMessage().toString());
		host.stop();
	}

	/** Taps the row of the folder browser's list that starts with the name. */
	private static void tapRow(ZimlyHost host, Activity folders, String name) {
		ListView list = ((ListFragment) ((FragmentActivity) folders).getSupportFragmentManager()
				.findFragmentById(R.id.list_fragment)).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Adapter positions include header views while rows() counts only data rows, hence the
			// offset; header positions are skipped.
			if (ZimlyHost.rows(list).size() > 0 && i >= list.getHeaderViewsCount()
					&& ZimlyHost.rows(list).get(i - list.getHeaderViewsCount()).startsWith(name)) {
				// A fresh view from the adapter takes the place of the tapped row's view.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				host.settle();
				return;
			}
		}
		// No row matched, so the failure lists the rows that were seen.
		throw new AssertionError("no row " + name + " in " + ZimlyHost.rows(list));
	}
}
