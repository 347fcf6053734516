/*
 * Before each test, three tagged MP3s are written and their song keys taken in title order. The
 * tests call DataService, then repeat their checks after restart(), which ends the app and binds a
 * new connection, so only what was stored can pass. The last test instead starts two threads that
 * wait on one ConnectionHelper before it is bound.
 */
package com.tortetro.zimly.data;

import static com.tortetro.zimly.ui.HomeStartTest.writeMp3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tortetro.zimly.host.ZimlyHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DataService's playlist and favourite rules, kept in the "zimly" database across the app's restarts, and its binding. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ZimlyHost host;
	/**
	 * restart() replaces it, so a test must use the new value after restarting.
	 */
	private DataService ds;
	/** The songs by title: Blue Hour, Copper Sky, Rain on Tin. */
	private String blue, copper, rain;

	@Before
	public void startOnThreeSongs() throws Exception {
		File music = folder.newFolder("Music");
		// File order differs from title order: 01 is Rain on Tin, yet getSongKeys gives Blue Hour
		// first, because the keys come back sorted by title.
		writeMp3(new File(music, "01.mp3"), "Rain on Tin", "Mara Voss", "Harbour Lights");
		writeMp3(new File(music, "02.mp3"), "Blue Hour", "Ivo Lenz", "Night Shift");
		writeMp3(new File(music, "03.mp3"), "Copper Sky", "Mara Voss", "Harbour Lights");
		host = new ZimlyHost(music);
		// The first restart() only starts the app, because ds is still null.
		restart();
		List<String> songs = ds.getSongKeys();
		blue = songs.get(0);
		copper = songs.get(1);
		rain = songs.get(2);
	}

	@Test
	public void aPlaylistKeepsEachSongOnceInTheOrderAddedAndLosesOnlyTheRemovedOnes() throws Exception {
		long road = ds.addNewPlaylist("Road");
		long night = ds.addNewPlaylist("Night");
		// Adding rain again leaves it in its first place, so the list is rain, blue, copper with a
		// count of 3.
		ds.addToPlaylist(road, keys(rain, blue));
		ds.addToPlaylist(road, keys(copper, rain));
		ds.addToPlaylist(night, keys(rain));
		assertEquals(Arrays.asList(rain, blue, copper), ds.getPlaylist(road).getSongs());
		assertEquals(3, ds.getPlaylist(road).getSongCount());

		restart();
		assertEquals(Arrays.asList(rain, blue, copper), ds.getPlaylist(road).getSongs());
		assertEquals(3, ds.getPlaylist(road).getSongCount());

		// Returns 1, the number of songs removed; night, which also holds rain, is left as it was.
		assertEquals(1, ds.removeFromPlaylists(road, keys(rain)));
		assertEquals(Arrays.asList(blue, copper), ds.getPlaylist(road).getSongs());
		restart();
		assertEquals(Arrays.asList(blue, copper), ds.getPlaylist(road).getSongs());
		assertEquals("the other playlist keeps the song", Collections.singletonList(rain), ds.getPlaylist(night).getSongs());
	}

	@Test
	public void playlistNamesAreUniqueAndRenamesAndDeletesLast() throws Exception {
		long road = ds.addNewPlaylist("Road");
		long night = ds.addNewPlaylist("Night");
		ds.addToPlaylist(road, keys(blue));
		// A name already in use gives -1 instead of an id, and renaming onto a taken name returns
		// false.
		assertEquals(-1, ds.addNewPlaylist("Road"));
		assertFalse(ds.renamePlaylist(night, "Road"));
		assertTrue(ds.renamePlaylist(night, "Evening"));

		// Takes a mutable list and returns how many playlists it removed.
		assertEquals(1, ds.deletePlaylists(new ArrayList<>(Collections.singletonList(road))));
		assertEquals(Collections.singletonList(night), ds.getPlaylists());
		restart();
		assertEquals(Collections.singletonList(night), ds.getPlaylists());
		assertEquals("Evening", ds.getPlaylist(night).title);

		// The new Road gets a fresh id, and after a restart none of the deleted Road's songs
		// (blue) are attached to it.
		long newRoad = ds.addNewPlaylist("Road");
		assertNotEquals(road, newRoad);
		restart();
		assertEquals("a deleted playlist's songs do not come back", Collections.emptyList(), ds.getPlaylist(newRoad).getSongs());
	}

	@Test
	public void favouritesHoldEachSongOnceInTheOrderMarked() throws Exception {
		ds.addToFavorite(keys(copper, rain));
		// copper is already a favourite and keeps its place; blue goes to the end.
		ds.addToFavorite(keys(blue, copper));
		assertEquals(Arrays.asList(copper, rain, blue), ds.getFavorites());
		assertTrue(ds.hasFavorite(blue));

		assertEquals(1, ds.removeFromFavorite(keys(rain)));
		restart();
		assertEquals(Arrays.asList(copper, blue), ds.getFavorites());
		assertFalse(ds.hasFavorite(rain));
	}

	@Test
	public void everyThreadWaitingForTheServiceGetsItOnceBound() throws Exception {
		ConnectionHelper connection = new ConnectionHelper();
		List<DataService> got = Collections.synchronizedList(new ArrayList<>());
		List<Thread> loaders = new ArrayList<>();
		// Both threads call getDataService before binding and block there; the 200 ms sleep gives
		// them time to start waiting.
		for (int i = 0; i < 2; i++) { // two loaders ask before the service is bound
			Thread loader = new Thread(() -> got.add(connection.getDataService()));
			// Because the threads are daemons and the join is capped at 2 s, a loader that never
			// wakes cannot hang the run; it shows up as a missing entry in got.
			loader.setDaemon(true);
			loader.start();
			loaders.add(loader);
		}
		Thread.sleep(200);
		connection.bindService(host.activity());
		host.settle();
		for (Thread loader : loaders) {
			loader.join(2000);
		}
		// Both loaders get the same DataService instance that restart() bound in the set-up.
		assertEquals(Arrays.asList(ds, ds), got);
	}

	/** Starts the app anew (the first time, or after ending its process) and binds its DataService. */
	private void restart() throws Exception {
		// The host is stopped only after a first start, since ds is null until then.
		if (ds != null) {
			host.stop();
		}
		host.start();
		ConnectionHelper connection = new ConnectionHelper();
		connection.bindService(host.activity());
		// settle lets the bind deliver the connection first, so getDataService returns without
		// waiting.
		host.settle();
		ds = connection.getDataService();
	}

	/**
	 * Returns a mutable ArrayList, the type the DataService calls take.
	 */
	private static ArrayList<String> keys(String... keys) {
		return new ArrayList<>(Arrays.asList(keys));
	}
}
