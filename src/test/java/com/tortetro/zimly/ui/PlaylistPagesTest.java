/*
 * Drives the app's Playlist, Favorite and Folder pages in the ZimlyHost through taps, long presses
 * and menus, checking rows, titles, toasts and the selection bar. Before each test, songs are
 * written under Music/Rock and Music/Jazz on the external storage, with a 30-second video beside
 * the Jazz song, and the host starts through MorePageTest.begin. The private helpers open drawer
 * pages, create a playlist from a song's overflow popup, and check that tapping a song opens the
 * audio player on it.
 */
package com.tortetro.zimly.ui;

import static com.tortetro.zimly.ui.HomeStartTest.writeMp3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.CheckBox;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.tortetro.zimly.ui.playback.LocalVideoTest;
import com.tortetro.zimly.ui.setting.MorePageTest;
import com.tortetro.zimly.host.ZimlyHost;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Playlist, Favorite and Folder pages, on the device's storage holding songs in two folders. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPagesTest {
	private ZimlyHost host;

	@Before
	public void startOnSongsInTwoFolders() throws Exception {
		// The files go under the external storage directory so that the Folder page, rooted there
		// as Storage, reaches them.
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		new File(music, "Rock").mkdirs();
		new File(music, "Jazz").mkdirs();
		writeMp3(new File(music, "Rock/01.mp3"), "Rain on Tin", "Mara Voss", "Harbour Lights");
		writeMp3(new File(music, "Rock/02.mp3"), "Copper Sky", "Mara Voss", "Harbour Lights");
		writeMp3(new File(music, "Jazz/03.mp3"), "Blue Hour", "Ivo Lenz", "Night Shift");
		LocalVideoTest.writeMp4(new File(music, "Jazz/clip.mp4"), 30);
		host = new ZimlyHost(music);
		MorePageTest.begin(host);
	}

	@Test
	public void createsRenamesAndDeletesPlaylists() {
		openPage("Playlist");
		assertEquals("Playlist", host.title());
		assertEquals("No playlists. Create one with New playlist.", host.emptyMessage());

		host.tapMenu("New playlist");
		host.type(R.id.etName, "Road");
		host.tap("OK");
		assertEquals("Playlist created.", host.toast());
		host.tapMenu("New playlist");
		host.type(R.id.etName, "Evening");
		host.tap("OK");
		// Playlists are listed in creation order, Road before Evening, not by name.
		assertEquals(Arrays.asList("Road — 0 songs", "Evening — 0 songs"), host.rows());

		host.tapRowOverflow("Road");
		host.tap("Rename");
		host.type(R.id.etName, "Drive");
		host.tap("OK");
		assertEquals("Playlist renamed.", host.toast());
		assertEquals(Arrays.asList("Drive — 0 songs", "Evening — 0 songs"), host.rows());

		host.tapRowOverflow("Drive");
		host.tap("Remove");
		assertTrue(host.dialogs().contains("Delete playlist — Delete the selected playlist? — Cancel — OK"));
		host.tap("OK");
		assertEquals(Collections.singletonList("Evening — 0 songs"), host.rows());

		host.longPressRow("Evening");
		// A long press starts selection, and the bar shows the count followed by the actions for
		// playlists.
		assertEquals(Arrays.asList("1", "Delete playlist"), host.selectionBar());
		host.tapMenu("Delete playlist");
		host.tap("OK");
		assertEquals(Collections.emptyList(), host.rows());
	}

	@Test
	public void addsSongsToAChosenOrANewPlaylistAndRefusesABlankName() {
		// A name made only of spaces is refused.
		addToNewPlaylist("Rain on Tin", "  ");
		assertEquals("Please enter a playlist name.", host.toast());

		addToNewPlaylist("Rain on Tin", "Road");
		assertEquals("Added to the playlist.", host.toast());

		host.longPressRow("Blue Hour");
		host.tap("Rain on Tin");
		// Tapping a row while selecting adds it to the selection, so the count becomes 2.
		assertEquals("2", host.selectionBar().get(0));
		host.tapMenu("Add to playlist");
		host.tap("Road");
		assertEquals("Added to the playlist.", host.toast());
		host.tap("Copper Sky");
		host.tap(R.id.playlist_button);
		host.tap("Road");
		host.back();

		openPage("Playlist");
		// Rain on Tin was in both the first add and the selection, yet Road holds three songs:
		// Rain, then Blue, then Copper through the playlist_button. A song already in the playlist
		// is not added twice.
		assertEquals(Collections.singletonList("Road — 3 songs"), host.rows());
		host.tap("Road");
		assertEquals("Road", host.title());
		assertEquals(Arrays.asList("Rain on Tin — Mara Voss Harbour Lights", "Blue Hour — Ivo Lenz Night Shift",
				"Copper Sky — Mara Voss Harbour Lights"), host.rows());
	}

	@Test
	public void playlistDialogsCloseWhenTheScreenTurns() {
		host.tapRowOverflow("Rain on Tin");
		host.tap("Add to playlist");
		host.tap("New playlist");
		host.turn();
		assertFalse(host.dialogs().toString().contains("New playlist"));
		addToNewPlaylist("Rain on Tin", "Road");
		assertEquals("Added to the playlist.", host.toast());

		openPage("Playlist");
		host.tapRowOverflow("Road");
		host.tap("Remove");
		host.turn();
		assertFalse(host.dialogs().toString().contains("Delete playlist"));
		// The turn closed the confirmation without answering it, so Road keeps its one song,
		// counted in the singular.
		assertEquals(Collections.singletonList("Road — 1 song"), host.rows());
	}

	@Test
	public void aPlaylistPlaysAndRemovesItsSongs() throws Exception {
		addToNewPlaylist("Rain on Tin", "Road");
		host.tapRowOverflow("Blue Hour");
		host.tap("Add to playlist");
		host.tap("Road");
		host.tapRowOverflow("Copper Sky");
		host.tap("Add to playlist");
		host.tap("Road");
		openPage("Playlist");
		host.tap("Road");

		playsAndComesBack("Blue Hour");
		assertEquals("Road", host.title());

		host.tapRowOverflow("Blue Hour");
		host.tap("Remove");
		assertEquals("Removed from the playlist.", host.toast());
		host.longPressRow("Rain on Tin");
		host.tap("Copper Sky");
		host.tapMenu("Remove");
		// With its last songs removed, the playlist shows the same empty message as the song list,
		// and the Playlist page then counts 0 songs.
		assertEquals("No music found.", host.emptyMessage());
		host.back();
		assertEquals(Collections.singletonList("Road — 0 songs"), host.rows());
	}

	@Test
	public void favouritesListAndPlayTheMarkedSongsAndRemoveThem() throws Exception {
		host.longPressRow("Blue Hour");
		host.tap("Copper Sky");
		host.tapMenu("Add to favorites");
		host.tapRowOverflow("Rain on Tin");
		host.tap("Add to favorites");
		assertEquals("Added to favorites.", host.toast());
		openPage("Favorite");
		// The title carries the count three spaces after the name and drops it once the list is
		// empty.
		assertEquals("Favorite   3", host.title());
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz Night Shift", "Copper Sky — Mara Voss Harbour Lights",
				"Rain on Tin — Mara Voss Harbour Lights"), host.rows());

		host.tap("Blue Hour");
		assertTrue("the player shows the song marked", ((CheckBox) host.top().findViewById(R.id.favorite_button)).isChecked());
		// Unchecking the box in the player removes Blue Hour, so after Copper Sky is removed from
		// its row only Rain on Tin is left: 3, then 2, then 1.
		host.tap(R.id.favorite_button);
		host.back();
		host.tapRowOverflow("Copper Sky");
		host.tap("Remove");
		assertEquals("Removed from favorites.", host.toast());
		assertEquals(Collections.singletonList("Rain on Tin — Mara Voss Harbour Lights"), host.rows());
		host.longPressRow("Rain on Tin");
		host.tapMenu("Remove");
		assertEquals(Collections.emptyList(), host.rows());
		assertEquals("Favorite", host.title());
	}

	@Test
	public void foldersBrowseTheStorageAndPlayItsFiles() throws Exception {
		openPage("Folder");
		assertEquals("Storage", host.text(R.id.full_path));
		assertEquals(Collections.singletonList("Music"), host.rows());
		host.tap("Music");
		host.tap("Jazz");
		assertEquals("Storage/Music/Jazz", host.text(R.id.full_path));
		// Songs are listed by their tag titles, and the video by its file name without the
		// extension.
		assertEquals(Arrays.asList("Blue Hour", "clip"), host.rows());

		playsAndComesBack("Blue Hour");
		host.tapRowOverflow("clip");
		host.tap("Play");
		// A video's Play opens the video player rather than the audio one.
		assertEquals("VideoPlayback", host.top().getClass().getSimpleName());
		host.back();

		host.longPressRow("Blue Hour");
		List<String> songActions = Arrays.asList("1", "Play", "Add to playlist", "Add to favorites", "Download",
				"Undo download");
		assertEquals(songActions, host.selectionBar());
		host.tap("clip");
		// Selecting the video leaves only the actions both kinds share, and deselecting it brings
		// the song actions back.
		assertEquals("a video hides the song actions", Arrays.asList("2", "Download", "Undo download"),
				host.selectionBar());
		host.tap("clip");
		assertEquals(songActions, host.selectionBar());
		host.tapMenu("Add to favorites");
		assertEquals("Added to favorites.", host.toast());

		host.back();
		assertEquals("Storage/Music", host.text(R.id.full_path));
		// Back climbs one folder, folders are listed by name, and tapping the Storage part of the
		// path jumps straight to the root.
		assertEquals(Arrays.asList("Jazz", "Rock"), host.rows());
		host.tap("Rock");
		host.tapLink(R.id.full_path, "Storage");
		assertEquals(Collections.singletonList("Music"), host.rows());
		openPage("Favorite");
		// The favourite added from the Folder page shows on the Favorite page.
		assertEquals(Collections.singletonList("Blue Hour — Ivo Lenz Night Shift"), host.rows());
	}

	/** Taps the song's row: the player opens on it (the player's own work is not this test's); Back returns. */
	private void playsAndComesBack(String song) {
		host.tap(song);
		assertEquals("AudioPlayback", host.top().getClass().getSimpleName());
		// AudioService's current song confirms which song the player opened.
		assertEquals(song, AudioService.getInstance().getCurrentSong().getTitle());
		host.back();
	}

	/** Opens the drawer's page of that name. */
	private void openPage(String name) {
		host.openDrawer();
		host.tap(name);
	}

	/** Adds the song to a new playlist of that name through the row's overflow popup. */
	private void addToNewPlaylist(String song, String name) {
		host.tapRowOverflow(song);
		host.tap("Add to playlist");
		host.tap("New playlist");
		host.type(R.id.etName, name);
		host.tap("OK");
	}
}
