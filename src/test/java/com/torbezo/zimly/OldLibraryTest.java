package com.torbezo.zimly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.torbezo.zimly.service.AudioService;
import com.tortetro.zimly.host.ZimlyHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older version's music library in the host, on a device with songs in two albums by two artists. */
@RunWith(RobolectricTestRunner.class)
public class OldLibraryTest {
	private ZimlyHost host;
	private File music;

	@Before
	public void device() throws Exception {
		music = new File(Environment.getExternalStorageDirectory(), "Music");
		writeMp3(new File(music, "Harbour Lights/01.mp3"), "Rain on Tin", "Mara Voss", "Harbour Lights", "Folk", 1);
		writeMp3(new File(music, "Harbour Lights/02.mp3"), "Copper Sky", "Mara Voss", "Harbour Lights", "Folk", 2);
		writeMp3(new File(music, "Night Shift/01.mp3"), "Blue Hour", "Ivo Lenz", "Night Shift", "Jazz", 1);
		Files.write(new File(music, "Evening.m3u").toPath(),
				Arrays.asList("Night Shift/01.mp3", "Harbour Lights/01.mp3"));
		host = new ZimlyHost(music);
	}

	@Test
	public void mediatorOpensHomeOrThePlayerWhilePlaying() throws Exception {
		Activity mediator = host.startActivity(oldScreen("MediatorActivity"));
		assertTrue(mediator.isFinishing());
		assertEquals("com.tortetro.zimly.ui.HomeActivity", host.nextStartedActivity().getComponent().getClassName());

		AudioService service = AudioService.getInstance();
		ArrayList<Long> songs = new ArrayList<Long>();
		ListManager.getInstance(mediator).makeList(false);
		ListManager.getInstance(mediator).songKeys(songs);
		service.setPlayList(songs, 0);
		service.play(0);
		host.settle();
		host.startActivity(oldScreen("MediatorActivity").setAction("PLAYER"));
		assertEquals("com.tortetro.zimly.ui.playback.AudioPlayback", host.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void allSongsPlaysTheListFromTheTappedSong() throws Exception {
		Activity songs = host.startActivity(oldScreen("AllSongs"));
		ListView list = (ListView) songs.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz", "Copper Sky — Mara Voss", "Rain on Tin — Mara Voss"),
				ZimlyHost.rows(list));
		tapRow(list, 1);
		AudioService service = AudioService.getInstance();
		assertTrue(service.isPlaying());
		assertTrue(App.isAudioPlaying);
		assertEquals("Copper Sky", service.getCurrentSong().name);
		service.playNext();
		host.settle();
		assertEquals("Rain on Tin", service.getCurrentSong().name);
	}

	@Test
	public void albumsArtistsGenresAndPlaylistsOpenTheirSongs() throws Exception {
		ListView albums = list(host.startActivity(oldScreen("Albums")));
		assertEquals(Arrays.asList("Harbour Lights — Mara Voss — 2 songs", "Night Shift — Ivo Lenz — 1 song"), ZimlyHost.rows(albums));
		tapRow(albums, 0);
		assertEquals(Arrays.asList("Rain on Tin — Mara Voss", "Copper Sky — Mara Voss"),
				ZimlyHost.rows(list(host.startActivity(host.nextStartedActivity()))));

		ListView artists = list(host.startActivity(oldScreen("Artists")));
		assertEquals(Arrays.asList("Ivo Lenz — 1 song — 1 album", "Mara Voss — 2 songs — 1 album"), ZimlyHost.rows(artists));
		tapRow(artists, 1);
		Activity artist = host.startActivity(host.nextStartedActivity());
		assertEquals(Arrays.asList("Copper Sky — Mara Voss", "Rain on Tin — Mara Voss"), ZimlyHost.rows(pageList(artist)));

		ListView genres = list(host.startActivity(oldScreen("Genres")));
		assertEquals(Arrays.asList("Folk — 2 songs", "Jazz — 1 song"), ZimlyHost.rows(genres));
		tapRow(genres, 1);
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz"),
				ZimlyHost.rows(list(host.startActivity(host.nextStartedActivity()))));

		ListView playlists = list(host.startActivity(oldScreen("Playlists")));
		assertTrue(ZimlyHost.rows(playlists).contains("Evening — 2 songs"));
		tapRow(playlists, ZimlyHost.rows(playlists).indexOf("Evening — 2 songs"));
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz", "Rain on Tin — Mara Voss"),
				ZimlyHost.rows(list(host.startActivity(host.nextStartedActivity()))));
	}

	@Test
	public void searchFindsSongsByTitle() throws Exception {
		Intent search = oldScreen("search.SearchSong").setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Hour");
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz"), ZimlyHost.rows(list(host.startActivity(search))));
		search.putExtra(SearchManager.QUERY, "Violin");
		assertEquals(Arrays.asList(), ZimlyHost.rows(list(host.startActivity(search))));
	}

	private ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.list);
	}

	/** The list of the page on screen of a screen with pages (ArtistChild). */
	private ListView pageList(Activity screen) {
		for (android.support.v4.app.Fragment page : ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
			if (page != null && page.getUserVisibleHint() && page instanceof android.support.v4.app.ListFragment) {
				return ((android.support.v4.app.ListFragment) page).getListView();
			}
		}
		return null;
	}

	/** Taps the row (counted as ZimlyHost.rows counts, without header rows). */
	private void tapRow(ListView list, int row) {
		int position = row + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		host.settle();
	}

	private static Intent oldScreen(String name) {
		return new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.torbezo.zimly." + name);
	}

	/** An MP3 file: an ID3v2.3 tag (title, artist, album, genre, track) and 40 silent MPEG-1 Layer III frames (about 1 s). */
	static void writeMp3(File file, String title, String artist, String album, String genre, int track) throws Exception {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		textFrame(tag, "TIT2", title);
		textFrame(tag, "TPE1", artist);
		textFrame(tag, "TALB", album);
		textFrame(tag, "TCON", genre);
		textFrame(tag, "TRCK", String.valueOf(track));
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		mp3.write(new byte[] {'I', 'D', '3', 3, 0, 0});
		int n = tag.size();
		mp3.write(new byte[] {(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
		tag.writeTo(mp3);
		byte[] frame = new byte[417]; // 128 kbit/s, 44.1 kHz, stereo
		frame[0] = (byte) 0xff;
		frame[1] = (byte) 0xfb;
		frame[2] = (byte) 0x90;
		for (int i = 0; i < 40; i++) {
			mp3.write(frame);
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), mp3.toByteArray());
	}

	private static void textFrame(ByteArrayOutputStream tag, String id, String text) throws Exception {
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		int size = value.length + 1;
		tag.write(id.getBytes(StandardCharsets.ISO_8859_1));
		tag.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
		tag.write(value);
	}
}
