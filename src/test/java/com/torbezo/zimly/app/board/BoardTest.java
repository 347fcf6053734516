/*
 * Robolectric tests for the Board chart screen and the player it opens. Before each test, three
 * videos backed by generated MP4 files are put on the chart server (mKpop) and PlayerService is
 * bound so the tests can read its state through mService. The tests then tap, click and call
 * listeners on the views, and check the service's state, index, position and mode, the favorites
 * pages, the share intent, the reset countdown and the watch counts reported back to the server.
 * Most steps call mHost.settle() before asserting, so that queued work has finished.
 */
package com.torbezo.zimly.app.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.torbezo.zimly.app.PlayerService;
import com.tortetro.zimly.host.KpopServer;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.playback.LocalVideoTest;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	/**
	 * Holds the local servers and folders the app talks to; its settle() is called after most
	 * actions so queued work has run before an assertion.
	 */
	private ZimlyHost mHost;
	private KpopServer mKpop;
	/**
	 * Null until the connection callback in setUp has run.
	 */
	private PlayerService mService;

	/** An MP4 file of that many seconds (its movie header; the decoder stand-in reads no more). */
	private File mp4(String name, int seconds) throws IOException {
		File file = mFolder.newFile(name);
		LocalVideoTest.writeMp4(file, seconds);
		return file;
	}

	@Before
	public void setUp() throws IOException {
		mHost = new ZimlyHost(mFolder.newFolder("media"));
		mKpop = mHost.server().handler(KpopServer.class);
		// The rows come out Alpha, Bravo, Charlie, and in later tests entries with 40 and 35 as
		// the fifth argument rank above these, so the fifth argument sets the chart order, highest
		// first. The fourth argument is the starting watch count: after one visit vidB reads 101.
		mKpop.add("vidA", "Alpha", mp4("a.mp4", 60), 300, 30, 5);
		mKpop.add("vidB", "Bravo", mp4("b.mp4", 60), 100, 20, 3);
		mKpop.add("vidC", "Charlie", mp4("c.mp4", 60), 200, 10, 1);
		Context context = RuntimeEnvironment.getApplication();
		// Board reports this account to the chart server, which chartPlaysAnEntryInItsRow checks
		// through mKpop.accounts.
		shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.google"));
		// BIND_AUTO_CREATE creates PlayerService if it is not running, so mService is set before
		// any playback is asked for.
		context.bindService(new Intent(context, PlayerService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = ((PlayerService.PlayerBinder) binder).getService();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
	}

	private static View row(ListView list, int position) {
		// With no convertView the adapter builds a new row on each call, so a row read after a
		// change shows the adapter's current state.
		return list.getAdapter().getView(position, null, list);
	}

	@org.junit.After
	public void tearDown() {
		com.tortetro.zimly.host.ShadowServiceHost.endProcess();
		mHost.settle();
	}

	@Test
	public void chartPlaysAnEntryInItsRow() {
		// setup() takes Board through create, start and resume, so its list and fragments exist
		// before the views are read.
		Board board = Robolectric.buildActivity(Board.class).setup().get();
		mHost.settle();
		assertTrue(mKpop.accounts.contains("user@example.com"));
		ListView chart = (ListView) board.findViewById(android.R.id.list);
		assertEquals("Alpha", ((TextView) row(chart, 0).findViewById(R.id.title)).getText().toString());
		assertEquals("Charlie", ((TextView) row(chart, 2).findViewById(R.id.title)).getText().toString());

		// A tap on the thumbnail of row 1 (Bravo) plays inside the chart screen; the service's
		// index is 1, and the 60 s duration comes from the MP4 header that mp4() writes.
		row(chart, 1).findViewById(R.id.thumbnailFrame).performClick();
		mHost.settle();
		assertEquals(PlayerService.PlayerState.PLAYING, mService.getState());
		assertEquals(1, mService.getCurrentSongIndex());
		assertEquals(60, mService.getDuration());

		Context context = RuntimeEnvironment.getApplication();
		// A started-service intent with this action turns PLAYING into PAUSED.
		context.startService(new Intent("ACTION_TOGGLE_PLAY_PAUSE").setClass(context, PlayerService.class));
		mHost.settle();
		assertEquals(PlayerService.PlayerState.PAUSED, mService.getState());
	}

	@Test
	public void playerScreenPlaysNextSharesAndReports() {
		Board board = Robolectric.buildActivity(Board.class).setup().get();
		mHost.settle();
		ListView chart = (ListView) board.findViewById(android.R.id.list);
		// Tapping the title opens SocialPlayerActivity instead of playing in place. Robolectric
		// only records the started intent, so the test hands it to a new controller by hand.
		row(chart, 1).findViewById(R.id.title).performClick();
		Intent start = shadowOf(board).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<SocialPlayerActivity> player = Robolectric
				.buildActivity(SocialPlayerActivity.class, start).setup();
		mHost.settle();
		assertEquals(PlayerService.PlayerState.PLAYING, mService.getState());
		// The player's list starts at the tapped entry, so Bravo is at index 0 here though it is
		// row 1 of the chart.
		assertEquals(0, mService.getCurrentSongIndex());
		assertEquals("Bravo", ((TextView) player.get().findViewById(R.id.tvVideoName)).getText().toString());

		// Next moves to index 1, which shows Alpha.
		player.get().findViewById(R.id.btn_playback_next).performClick();
		mHost.settle();
		assertEquals("Alpha", ((TextView) player.get().findViewById(R.id.tvVideoName)).getText().toString());

		android.widget.SeekBar seekBar = (android.widget.SeekBar) player.get().findViewById(R.id.seekBar);
		assertEquals(60, seekBar.getMax());
		// The listener is called directly with fromUser true, as a drag would call it; after the
		// play/pause tap that follows, the service is paused and reports position 30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30, true);
		player.get().findViewById(R.id.btn_playback_play_pause).performClick();
		mHost.settle();
		assertEquals(PlayerService.PlayerState.PAUSED, mService.getState());
		assertEquals(30, mService.getCurrentPosition());

		player.get().findViewById(R.id.defButton).performClick();
		mHost.settle();
		android.app.AlertDialog definitions = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Item 0 picks the 1280x720, 30 fps mode. The player plays again on the same entry (index
		// 1) and keeps its place, which may have run on for up to 10 s from 30.
		shadowOf(definitions).clickOnItem(0);
		mHost.settle();
		assertEquals(com.torbezo.swplayer.NomadSWPlayer.MODE.YOUTUBE_HTTP_1280x720_fps30, mService.getResolutionMode());
		assertEquals(PlayerService.PlayerState.PLAYING, mService.getState());
		assertEquals(1, mService.getCurrentSongIndex());
		assertTrue(mService.getCurrentPosition() >= 30 && mService.getCurrentPosition() < 40);

		player.get().findViewById(R.id.btn_sns_write).performClick();
		mHost.settle();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The positive button leads to a chooser started from the application context; its
		// EXTRA_INTENT is the send intent, whose text links to vidA, the entry playing now.
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("watch?v=vidA"));

		// Taking the player through pause, stop and destroy ends the visit. vidB's count rises
		// from 100 to 101, so the screen's visit is reported once, for the entry it was opened on,
		// though Alpha also played.
		player.pause().stop().destroy();
		mHost.settle();
		assertEquals(101, mKpop.watchCount("vidB"));
	}

	/** A related video tapped in the player plays in the same screen, marked playing in the list; the visit is reported once. */
	@Test
	public void relatedVideoPlaysInTheSameScreen() throws Exception {
		// With 0 as its fifth argument vidP ranks last, which is why the test expects Paper Moon
		// at row 3 of the related list.
		mKpop.add("vidP", "Paper Moon", mp4("p.mp4", 60), 50, 0, 0);
		// startActivity, startNext, tap and back drive the activities through the host, with no
		// settle calls between them.
		Activity board = mHost.startActivity(new Intent(RuntimeEnvironment.getApplication(), Board.class));
		row((ListView) board.findViewById(android.R.id.list), 1).findViewById(R.id.title).performClick();
		Activity player = mHost.startNext();
		mHost.tap("Paper Moon");
		// The same activity stays on top, so the related video does not open a new player screen.
		assertEquals(player, mHost.top());
		assertEquals("Paper Moon", ((TextView) player.findViewById(R.id.tvVideoName)).getText().toString());
		assertEquals(PlayerService.PlayerState.PLAYING, mService.getState());
		ListView related = (ListView) player.findViewById(android.R.id.list);
		assertEquals("Paper Moon", ((TextView) row(related, 3).findViewById(R.id.title)).getText().toString());
		assertEquals("its row is marked playing", View.VISIBLE, row(related, 3).findViewById(R.id.isPlayingMark).getVisibility());
		// Once another video plays, the first row no longer shows the mark.
		assertEquals("the first video's no longer", View.GONE, row(related, 0).findViewById(R.id.isPlayingMark).getVisibility());
		mHost.back();
		// Leaving after two videos still raises vidB's count by exactly one.
		assertEquals(101, mKpop.watchCount("vidB"));
	}

	/** The chart's context menu adds the entry in that row to the favorites. */
	private void addToFavorites(Board board, final int position) {
		ListView chart = (ListView) board.findViewById(android.R.id.list);
		final View entry = row(chart, position);
		// Fragment 0 of the support manager is the chart page; its mContextGroup goes on the item
		// below.
		final KpopChartListFragment fragment = (KpopChartListFragment) board.getSupportFragmentManager().getFragments().get(0);
		// The item is built directly instead of through a long press; getMenuInfo returns the row
		// view and the position that identify the entry, with 0 as its id.
		org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(KpopChartListFragment.CONTEXT_MENU_ADD_TO_FAVORITE) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(entry, position, 0);
			}
		};
		item.setGroupId(fragment.mContextGroup);
		// FEATURE_CONTEXT_MENU makes the activity route the item to onContextItemSelected, which
		// FragmentActivity passes on to its fragments.
		board.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, item);
		mHost.settle();
	}

	@Test
	public void chartEntryGoesToFavorites() {
		org.robolectric.android.controller.ActivityController<Board> controller = Robolectric.buildActivity(Board.class).setup();
		Board board = controller.get();
		mHost.settle();
		ListView chart = (ListView) board.findViewById(android.R.id.list);
		addToFavorites(board, 1);
		// Row 1's favorite toggle shows once Bravo is a favorite.
		assertEquals(View.VISIBLE, row(chart, 1).findViewById(R.id.favoriteToggle).getVisibility());

		// btn_toggle2 switches to the favorites page, fragment 1, which lists only Bravo.
		board.findViewById(R.id.btn_toggle2).performClick();
		mHost.settle();
		KpopFavoriteListFragment page = (KpopFavoriteListFragment) board.getSupportFragmentManager().getFragments().get(1);
		ListView favorites = page.getListView();
		assertEquals(1, favorites.getAdapter().getCount());
		assertEquals("Bravo", ((TextView) row(favorites, 0).findViewById(R.id.title)).getText().toString());

		// Turned on its side, the screen is made again with the saved favorites; the old page hears no more.
		final int[] oldPageNotices = new int[1];
		// Counts every change notice the old page's adapter gets after the screen is recreated.
		page.getListAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
			@Override
			public void onChanged() {
				oldPageNotices[0]++;
			}
		});
		board = controller.recreate().get();
		mHost.settle();
		// Alpha (row 0) is added in the new Board and then played. The new favorites page counts
		// 2, so Bravo was kept across recreation, and the old adapter gets no notice.
		addToFavorites(board, 0);
		row((ListView) board.findViewById(android.R.id.list), 0).findViewById(R.id.thumbnailFrame).performClick();
		mHost.settle();
		assertEquals(PlayerService.PlayerState.PLAYING, mService.getState());
		page = (KpopFavoriteListFragment) board.getSupportFragmentManager().getFragments().get(1);
		assertEquals(2, page.getListAdapter().getCount());
		assertEquals(0, oldPageNotices[0]);
	}

	/** The countdown to the daily reset at 10:00 local time: today before ten, tomorrow from ten on. */
	@Test
	public void resetCountdownRunsToTheNextTenOClock() {
		// The default zone is saved here and restored in finally, because the loop replaces it for
		// the whole JVM.
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		try {
			// 8 tests the case before ten and 15 the case after, each at half past the hour.
			for (int localHour : new int[] {8, 15}) {
				long now = System.currentTimeMillis();
				int utcMinutes = (int) (now / 60000 % (24 * 60));
				// Finds the zone offset, in minutes, that makes the local time half past localHour
				// right now. Adding 12 hours, taking floorMod by a day and taking 12 hours away
				// moves the difference into -720..719. Example: at UTC 23:10 (1390) with localHour
				// 8 (510), 510 - 1390 + 720 = -160, floorMod gives 1280, less 720 is 560, so the
				// offset is +9:20 and the local time is 08:30.
				int offset = Math.floorMod(localHour * 60 + 30 - utcMinutes + 12 * 60, 24 * 60) - 12 * 60;
				java.util.TimeZone.setDefault(new java.util.SimpleTimeZone(offset * 60000, "test"));
				// Board is built after the zone changes, so its countdown is worked out in that
				// zone.
				Board board = Robolectric.buildActivity(Board.class).setup().get();
				// Calendar.getInstance uses the new default zone; ten is 10:00:00 today there, or
				// a day later when localHour is 15.
				java.util.Calendar ten = java.util.Calendar.getInstance();
				ten.set(java.util.Calendar.HOUR_OF_DAY, 10);
				ten.set(java.util.Calendar.MINUTE, 0);
				ten.set(java.util.Calendar.SECOND, 0);
				if (localHour >= 10) {
					ten.add(java.util.Calendar.DAY_OF_MONTH, 1);
				}
				// The text reads hours:minutes:seconds, about 1:30:00 at 08:30 and 18:30:00 at
				// 15:30.
				String[] shown = ((TextView) board.findViewById(R.id.resetCount)).getText().toString().split(":");
				long left = (ten.getTimeInMillis() - System.currentTimeMillis()) / 1000;
				long shownLeft = Long.parseLong(shown[0]) * 3600 + Long.parseLong(shown[1]) * 60 + Long.parseLong(shown[2]);
				// The 2 s allowance covers the time that passes between building Board and reading
				// the clock.
				assertTrue(localHour + ": " + shownLeft + " vs " + left, Math.abs(shownLeft - left) <= 2);
			}
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	/** A movie that ends gives way to the next in the list; one whose video cannot be had is not played. */
	@Test
	public void playerMovesOnAtTheEndAndSkipsNoVideo() throws IOException {
		// Delta (40) and Echo (35) rank above the three entries from setUp, so they are rows 0 and
		// 1. Delta lasts 1 s, and Echo's file is never created.
		mKpop.add("vidD", "Delta", mp4("d.mp4", 1), 0, 40, 0);
		mKpop.add("vidE", "Echo", new File(mFolder.getRoot(), "missing.mp4"), 0, 35, 0);
		Board board = Robolectric.buildActivity(Board.class).setup().get();
		mHost.settle();
		ListView chart = (ListView) board.findViewById(android.R.id.list);
		row(chart, 0).findViewById(R.id.thumbnailFrame).performClick();
		mHost.settle();
		assertEquals(0, mService.getCurrentSongIndex());
		long end = System.currentTimeMillis() + 10000; // the decoder stand-in plays in real time
		// Keeps settling until the index leaves 0 or the 10 s bound runs out.
		while (mService.getCurrentSongIndex() == 0 && System.currentTimeMillis() < end) {
			mHost.settle();
		}
		// Playback moved on to Echo at index 1 but stopped there because its video is missing, and
		// it stays on index 1.
		assertEquals(1, mService.getCurrentSongIndex());
		assertEquals(PlayerService.PlayerState.STOPPED, mService.getState());
	}

	/** Losing the audio focus to another app stops the player. */
	@Test
	public void focusLossStopsThePlayer() {
		Board board = Robolectric.buildActivity(Board.class).setup().get();
		mHost.settle();
		row((ListView) board.findViewById(android.R.id.list), 0).findViewById(R.id.thumbnailFrame).performClick();
		mHost.settle();
		android.media.AudioManager audio = (android.media.AudioManager) board.getSystemService(Context.AUDIO_SERVICE);
		// The listener of the last focus request is called with AUDIOFOCUS_LOSS, as happens when
		// another app takes focus.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS);
		mHost.settle();
		assertEquals(PlayerService.PlayerState.STOPPED, mService.getState());
	}
}
