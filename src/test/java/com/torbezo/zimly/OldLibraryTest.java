/*
 * Robolectric tests of the older music library app running in ZimlyHost. The setup writes three
 * small MP3 files with ID3v2.3 tags in two album folders, an m3u playlist and a PNG under external
 * storage. The tests open the app's screens by class name, tap list rows and check what the rows
 * say. Playback goes through the AudioService instance and the song index through ListManager,
 * both reached as shared instances, so tests set play lists and modes on them directly. Tag edits
 * are checked by reading the rewritten file with Mp3File and comparing the audio after the tag
 * byte for byte.
 */
package com.torbezo.zimly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.Spinner;

import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.audio.id3tag.FrameHeaderV03;
import com.torbezo.zimly.audio.id3tag.Mp3File;
import com.torbezo.zimly.service.AudioService;
import com.tortetro.zimly.host.ZimlyHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The older version's music library in the host, on a device with songs in two albums by two artists. */
@RunWith(RobolectricTestRunner.class)
public class OldLibraryTest {
	private ZimlyHost host;
	private File music;

	@Before
	public void device() throws Exception {
		// The songs live under the device's external storage Music folder, which is also the
		// folder ZimlyHost is given.
		music = new File(Environment.getExternalStorageDirectory(), "Music");
		// Titles sort as Blue Hour, Copper Sky, Rain on Tin, while track numbers order Harbour
		// Lights as Rain on Tin then Copper Sky; the list checks below tell title order from track
		// order this way.
		writeMp3(new File(music, "Harbour Lights/01.mp3"), "Rain on Tin", "Mara Voss", "Harbour Lights", "Folk", 1);
		writeMp3(new File(music, "Harbour Lights/02.mp3"), "Copper Sky", "Mara Voss", "Harbour Lights", "Folk", 2);
		writeMp3(new File(music, "Night Shift/01.mp3"), "Blue Hour", "Ivo Lenz", "Night Shift", "Jazz", 1);
		// The m3u lists paths relative to its own folder, Night Shift's song first, and the
		// playlist keeps that order.
		Files.write(new File(music, "Evening.m3u").toPath(),
				Arrays.asList("Night Shift/01.mp3", "Harbour Lights/01.mp3"));
		java.awt.image.BufferedImage cover = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// An 8 by 8 PNG that the cover test picks from the gallery.
		javax.imageio.ImageIO.write(cover, "png", new File(music, "cover.png"));
		host = new ZimlyHost(music);
		// settle lets the host finish its pending work before any test runs.
		host.settle();
	}

	@Test
	public void mediatorOpensHomeOrThePlayerWhilePlaying() throws Exception {
		Activity mediator = host.startActivity(oldScreen("MediatorActivity"));
		// With nothing playing, the mediator finishes at once and opens the home screen.
		assertTrue(mediator.isFinishing());
		assertEquals("com.tortetro.zimly.ui.HomeActivity", host.nextStartedActivity().getComponent().getClassName());

		AudioService service = AudioService.getInstance();
		ArrayList<Long> songs = new ArrayList<Long>();
		// makeList(false) builds the song index and songKeys copies its song ids into the list,
		// which becomes the service's play list.
		ListManager.getInstance(mediator).makeList(false);
		ListManager.getInstance(mediator).songKeys(songs);
		service.setPlayList(songs, 0);
		service.play(0);
		host.settle();
		// With a song playing and the PLAYER action, the mediator opens the playback screen
		// instead.
		host.startActivity(oldScreen("MediatorActivity").setAction("PLAYER"));
		assertEquals("com.tortetro.zimly.ui.playback.AudioPlayback", host.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hubShowsTheTabsInTheSavedOrderAndDrivesTheService() throws Exception {
		// The saved order puts tab 1 first, and the hub opens on Albums, that tab's activity.
		App.getInstance().getPrefsManager().set(TabOrderActivity.KEY_TAB_ORDER, "1;0;2;3;4;5;6");
		Thread.sleep(200);
		TabActivity hub = (TabActivity) host.startActivity(oldScreen("audio.TabActivityAudio"));
		assertEquals(Albums.class, hub.getLocalActivityManager().getCurrentActivity().getClass());
		hub.findViewById(R.id.tab_button_02).performClick();
		host.settle();
		Activity songs = hub.getLocalActivityManager().getCurrentActivity();
		assertEquals(AllSongs.class, songs.getClass());
		// The all-songs tab lists the three songs.
		assertEquals(3, ZimlyHost.rows((ListView) songs.findViewById(android.R.id.list)).size());

		// Row 0 is Blue Hour; next moves to Copper Sky and previous back to Blue Hour, following
		// title order.
		tapRow((ListView) songs.findViewById(android.R.id.list), 0);
		AudioService service = AudioService.getInstance();
		hub.findViewById(R.id.btn_playback_next).performClick();
		host.settle();
		assertEquals("Copper Sky", service.getCurrentSong().name);
		hub.findViewById(R.id.btn_playback_prev).performClick();
		host.settle();
		assertEquals("Blue Hour", service.getCurrentSong().name);
		hub.findViewById(R.id.btn_playback_play_pause).performClick();
		host.settle();
		assertFalse(service.isPlaying());
		// The app-wide playing flag follows the service's pause.
		assertFalse(App.isAudioPlaying);
		hub.findViewById(R.id.btn_playback_play_pause).performClick();
		host.settle();
		assertTrue(service.isPlaying());
	}

	@Test
	public void allSongsPlaysTheListFromTheTappedSong() throws Exception {
		Activity songs = host.startActivity(oldScreen("AllSongs"));
		ListView list = (ListView) songs.findViewById(android.R.id.list);
		// Rows are sorted by title, each with its artist.
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz", "Copper Sky — Mara Voss", "Rain on Tin — Mara Voss"),
				ZimlyHost.rows(list));
		tapRow(list, 1);
		AudioService service = AudioService.getInstance();
		assertTrue(service.isPlaying());
		assertTrue(App.isAudioPlaying);
		// Tapping row 1 plays Copper Sky with the whole list as the play list, so next gives Rain
		// on Tin.
		assertEquals("Copper Sky", service.getCurrentSong().name);
		service.playNext();
		host.settle();
		assertEquals("Rain on Tin", service.getCurrentSong().name);
		ListManager.getInstance(songs).nowPlayingList.addSong(songId("Rain on Tin")); // as its "Now playing" menu item does
		assertEquals("the now-playing list", Arrays.asList("Rain on Tin — Mara Voss"),
				ZimlyHost.rows(list(host.startActivity(oldScreen("PlaylistChild").setAction(PlaylistChild.ACTION_NOW_PLAYING)))));
	}

	@Test
	public void albumsArtistsGenresAndPlaylistsOpenTheirSongs() throws Exception {
		ListView albums = list(host.startActivity(oldScreen("Albums")));
		// Album rows count their songs, singular for one.
		assertEquals(Arrays.asList("Harbour Lights — Mara Voss — 2 songs", "Night Shift — Ivo Lenz — 1 song"), ZimlyHost.rows(albums));
		tapRow(albums, 0);
		// An album's songs come in track order, not title order.
		assertEquals(Arrays.asList("Rain on Tin — Mara Voss", "Copper Sky — Mara Voss"),
				ZimlyHost.rows(list(host.startActivity(host.nextStartedActivity()))));

		ListView artists = list(host.startActivity(oldScreen("Artists")));
		// Artists sort by name; row 1 is the artist of Harbour Lights, whose page first lists the
		// songs by title until the toggle switches it to albums.
		assertEquals(Arrays.asList("Ivo Lenz — 1 song — 1 album", "Mara Voss — 2 songs — 1 album"), ZimlyHost.rows(artists));
		tapRow(artists, 1);
		Activity artist = host.startActivity(host.nextStartedActivity());
		assertEquals(Arrays.asList("Copper Sky — Mara Voss", "Rain on Tin — Mara Voss"), ZimlyHost.rows(pageList(artist)));
		artist.findViewById(R.id.btn_toggle_artist_albums).performClick();
		host.settle();
		assertEquals(Arrays.asList("Harbour Lights — Mara Voss — 2 songs"), ZimlyHost.rows(pageList(artist)));

		ListView genres = list(host.startActivity(oldScreen("Genres")));
		assertEquals(Arrays.asList("Folk — 2 songs", "Jazz — 1 song"), ZimlyHost.rows(genres));
		tapRow(genres, 1);
		// Row 1 is Jazz, with its one song.
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz"),
				ZimlyHost.rows(list(host.startActivity(host.nextStartedActivity()))));

		ListView playlists = list(host.startActivity(oldScreen("Playlists")));
		// The m3u appears with its song count, and its songs open in file order.
		assertTrue(ZimlyHost.rows(playlists).contains("Evening — 2 songs"));
		tapRow(playlists, ZimlyHost.rows(playlists).indexOf("Evening — 2 songs"));
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz", "Rain on Tin — Mara Voss"),
				ZimlyHost.rows(list(host.startActivity(host.nextStartedActivity()))));
	}

	@Test
	public void searchFindsSongsByTitle() throws Exception {
		Intent search = oldScreen("search.SearchSong").setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Hour");
		Activity found = host.startActivity(search);
		// The query matches part of a title.
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz"), ZimlyHost.rows(list(found)));
		tapRow(list(found), 0);
		// Tapping a found song makes the search result, one song, the play list.
		assertEquals("the play list is the search result", 1, AudioService.getInstance().getPlayListSize());
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz"), ZimlyHost.rows(list(found)));
		// The same intent with a new query opens a new search screen with no rows.
		search.putExtra(SearchManager.QUERY, "Violin");
		assertEquals(Arrays.asList(), ZimlyHost.rows(list(host.startActivity(search))));
	}

	@Test
	public void songChildSavesEditedTagsIntoTheFileAndKeepsThePlayingSong() throws Exception {
		File file = new File(music, "Night Shift/01.mp3");
		// The audio after the tag is kept to prove the rewrite leaves it intact.
		byte[] audio = audioOf(Files.readAllBytes(file.toPath()));
		Activity song = host.startActivity(oldScreen("SongChild").putExtra("songid", songId("Blue Hour")));
		assertEquals("Blue Hour", text(song, R.id.tv_song_id3_name));
		assertEquals("Jazz", text(song, R.id.tv_song_id3_genre));

		// Saving twice checks that the second edit reads the file as the first one wrote it.
		for (String title : new String[] {"Blue Minute", "Blue Second"}) {
			song.findViewById(R.id.btn_song_id3_edit).performClick();
			((TextView) song.findViewById(R.id.tv_song_id3_name)).setText(title);
			song.findViewById(R.id.btn_done).performClick();
			Thread.sleep(300); // the tag is written before the media scanner reads the file again
			host.settle();
		}
		Mp3File saved = new Mp3File(file.getPath());
		// Both values read back with a leading U+FEFF, the artist included though only the title
		// was edited.
		assertEquals("\uFEFFBlue Second", saved.getTextValue(FrameHeaderV03.TAG_ID_TITLE).trim());
		assertEquals("\uFEFFIvo Lenz", saved.getTextValue(FrameHeaderV03.TAG_ID_ARTIST).trim());
		assertTrue("the audio stays whole", Arrays.equals(audio, audioOf(Files.readAllBytes(file.toPath()))));

		// The renamed song is found by its new title and made the playing one.
		AudioService.getInstance().setPlayList(new ArrayList<Long>(Arrays.asList(songId("Blue Second"))), 0);
		AudioService.getInstance().play(0);
		song.findViewById(R.id.btn_song_id3_delete).performClick();
		host.settle();
		// Deleting the playing song is refused with a dialog, and the file stays.
		assertEquals(Arrays.asList("The song now playing cannot be deleted. — OK"), host.dialogs());
		assertTrue(file.exists());

		File other = new File(music, "Harbour Lights/02.mp3");
		// Copper Sky is not playing, so after the confirmation its file is removed and its screen
		// finishes.
		Activity copper = host.startActivity(oldScreen("SongChild").putExtra("songid", songId("Copper Sky")));
		copper.findViewById(R.id.btn_song_id3_delete).performClick();
		host.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertFalse(other.exists());
		assertTrue(copper.isFinishing());

		Activity rain = host.startActivity(oldScreen("SongChild").putExtra("songid", songId("Rain on Tin")));
		rain.findViewById(R.id.btn_song_id3_edit).performClick();
		assertTrue(new File(music, "Harbour Lights/01.mp3").delete()); // the file is gone before the save
		rain.findViewById(R.id.btn_done).performClick();
		Thread.sleep(300);
		host.settle();
		// The failed save is reported in a toast.
		assertEquals("The tag of this file cannot be written.", host.toast());
	}

	@Test
	public void songChildChangesTheCoverToAPictureFromTheGallery() throws Exception {
		File file = new File(music, "Night Shift/01.mp3");
		Activity song = host.startActivity(oldScreen("SongChild").putExtra("songid", songId("Blue Hour")));
		song.findViewById(R.id.btn_song_id3_edit).performClick();
		host.tap(R.id.iv_song_id3_albumart);
		assertEquals("image/*", host.outside().get(host.outside().size() - 1).getType());
		// pickPicture answers that intent with cover.png.
		host.pickPicture("cover.png");
		song.findViewById(R.id.btn_done).performClick();
		host.settle();
		Thread.sleep(300);
		byte[] art = new Mp3File(file.getPath()).getAlbumArt();
		// The saved file now carries an album picture.
		assertTrue(art != null && art.length > 0);
	}

	@Test
	public void theServiceRepeatsAndShufflesAsItKeepsItsModes() throws Exception {
		AudioService service = AudioService.getInstance();
		ArrayList<Long> songs = new ArrayList<Long>(Arrays.asList(songId("Blue Hour"), songId("Copper Sky"), songId("Rain on Tin")));
		// In NONE_MODE, position 2 is the last song, so playNext reports false.
		service.setMode(AudioService.NONE_MODE);
		service.setPlayList(songs, 2);
		service.play(2);
		assertFalse("no next song after the last", service.playNext());
		service.setMode(AudioService.REPEAT_ALL_MODE);
		// REPEAT_ALL_MODE wraps from the last song to the first, and playPrev from the first back
		// to the last.
		assertTrue(service.playNext());
		assertEquals("Blue Hour", service.getCurrentSong().name);
		assertTrue(service.playPrev(true));
		assertEquals("Rain on Tin", service.getCurrentSong().name);

		service.setMode(AudioService.SHUFFLE_MODE);
		// Shuffle is set before the play list; the list names index 1, Copper Sky, and play(0)
		// starts with it.
		service.setPlayList(songs, 1);
		service.play(0);
		assertEquals("the chosen song first", "Copper Sky", service.getCurrentSong().name);
		java.util.Set<String> heard = new java.util.HashSet<String>();
		heard.add(service.getCurrentSong().name);
		// playNext returns false once the shuffled order runs out, ending the loop; the set then
		// holds all three titles.
		while (service.playNext()) {
			heard.add(service.getCurrentSong().name);
		}
		assertEquals(3, heard.size());
	}

	@Test
	public void theServiceShowsItsNotificationAndFollowsButtonsHeadsetAndScreen() throws Exception {
		AudioService service = AudioService.getInstance();
		PrefsManager prefs = App.getInstance().getPrefsManager();
		// Both headset preferences are switched on for the button and unplug checks.
		prefs.set(RuntimeEnvironment.getApplication().getString(R.string.prefs_key_headset_default), true);
		prefs.set(RuntimeEnvironment.getApplication().getString(R.string.prefs_key_headset_auto_stop), true);
		Thread.sleep(200);
		service.setMode(AudioService.NONE_MODE);
		service.setPlayList(new ArrayList<Long>(Arrays.asList(songId("Blue Hour"), songId("Copper Sky"), songId("Rain on Tin"))), 0);
		service.play(0);
		host.settle();
		// The foreground notification carries the playing title as its ticker.
		assertEquals("Blue Hour", String.valueOf(shadowOf(service).getLastForegroundNotification().tickerText));

		idle(1000); // the device has been up a while
		// One click pauses and another plays again, each followed by 400 ms of main-looper time.
		headsetButton(0);
		idle(400);
		assertFalse("a click pauses", service.isPlaying());
		headsetButton(0);
		idle(400);
		assertTrue("and plays again", service.isPlaying());
		// Two clicks 100 ms apart count as a double click and move to Copper Sky.
		headsetButton(0);
		headsetButton(100);
		idle(400);
		assertEquals("a double click plays the next song", "Copper Sky", service.getCurrentSong().name);
		long down = SystemClock.uptimeMillis();
		// A held button: a down, a repeat down with the same down time 1500 ms later, then the up
		// at 1600 ms; it goes back to Blue Hour.
		host.sendBroadcast(mediaButton(down, down, KeyEvent.ACTION_DOWN));
		host.sendBroadcast(mediaButton(down, down + 1500, KeyEvent.ACTION_DOWN));
		host.sendBroadcast(mediaButton(down, down + 1600, KeyEvent.ACTION_UP));
		idle(400);
		assertEquals("a long press plays the previous song", "Blue Hour", service.getCurrentSong().name);

		// Takes the activity started earlier off the host's queue, so the next call returns what
		// screen-off starts.
		host.nextStartedActivity();
		host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals("lib.zimly.cloud.audio.LockScreen", host.nextStartedActivity().getComponent().getClassName());
		// A headset-plug intent with state 0 reports the headset removed.
		host.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertFalse("unplugging the headset pauses", service.isPlaying());
	}

	@Test
	public void playlistsAreCreatedFilledAndDeleted() throws Exception {
		Activity playlists = host.startActivity(oldScreen("Playlists"));
		ListView list = list(playlists);
		// Row 0 of Playlists is the New playlist entry, which opens a name dialog.
		list.performItemClick(null, 0, 0); // the "New playlist" row
		host.settle();
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) editor.findViewById(R.id.et_name)).setText("Road");
		editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		ListManager index = ListManager.getInstance(playlists);
		long road = index.getPlaylistId("Road");
		// addToPlaylist reports true when the song is added.
		assertTrue(index.addToPlaylist(road, songId("Copper Sky")));

		list = list(host.startActivity(oldScreen("Playlists")));
		assertTrue(ZimlyHost.rows(list).contains("Road — 1 song"));
		assertEquals(Arrays.asList("Copper Sky — Mara Voss"), ZimlyHost.rows(list(host.startActivity(
				oldScreen("PlaylistChild").putExtra("playlistid", road)))));

		// deletePlaylist reports true, and the row is gone from a newly opened Playlists screen.
		assertTrue(index.deletePlaylist(road));
		assertFalse(ZimlyHost.rows(list(host.startActivity(oldScreen("Playlists")))).contains("Road — 1 song"));
	}

	@Test
	public void anArtistsAlbumIsAddedToAPlaylistFromTheListSelector() throws Exception {
		ListView artists = list(host.startActivity(oldScreen("Artists")));
		tapRow(artists, 1);
		Activity artist = host.startActivity(host.nextStartedActivity());
		artist.findViewById(R.id.btn_toggle_artist_albums).performClick();
		host.settle();
		ListView albums = pageList(artist);
		// The album row is the first after the headers; its menu adds the whole album to a chosen
		// playlist.
		host.pickFromRowMenu(albums, albums.getHeaderViewsCount(), "Add to playlist");
		host.tap("Evening");
		// The album's two songs are added in track order after Evening's two, so Rain on Tin
		// appears twice.
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz", "Rain on Tin — Mara Voss", "Rain on Tin — Mara Voss", "Copper Sky — Mara Voss"),
				ZimlyHost.rows(list(host.startActivity(oldScreen("PlaylistChild").putExtra("playlistid",
						ListManager.getInstance(artist).getPlaylistId("Evening"))))));

		host.pickFromRowMenu(albums, albums.getHeaderViewsCount(), "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Delete {name}?"
		host.settle();
		// Deleting the album removes its files, and the artist's album page is left empty.
		assertFalse(new File(music, "Harbour Lights/02.mp3").exists());
		assertEquals(Arrays.asList(), ZimlyHost.rows(albums));
	}

	@Test
	public void foldersListTheSongFoldersInBothModes() throws Exception {
		Activity folders = host.startActivity(oldScreen("FolderBrowserActivity"));
		ListView simple = fragmentList(folders);
		List<String> rows = ZimlyHost.rows(simple);
		// Each row's last part, after the final " — ", is cut off before comparing.
		assertEquals(Arrays.asList("Harbour Lights — 2 songs", "Night Shift — 1 song"),
				Arrays.asList(rows.get(0).substring(0, rows.get(0).lastIndexOf(" — ")), rows.get(1).substring(0, rows.get(1).lastIndexOf(" — "))));
		tapRow(simple, 1);
		assertEquals(Arrays.asList("Blue Hour — Ivo Lenz"), ZimlyHost.rows(list(host.startActivity(host.nextStartedActivity()))));

		((Spinner) folders.findViewById(R.id.spn_mode)).setSelection(1);
		host.settle();
		// In mode 1 the first row starts with Music.
		assertTrue(ZimlyHost.rows(fragmentList(folders)).toString(), ZimlyHost.rows(fragmentList(folders)).get(0).startsWith("Music"));
	}

	@Test
	public void foldersOpenAFolderWhoseTappedSongPlays() throws Exception {
		ListView folders = list(host.startActivity(oldScreen("Folders")));
		List<String> rows = ZimlyHost.rows(folders);
		// Each Folders row is name, song count and full path; the path part is compared with the
		// folder on disk.
		assertEquals(music + "/Night Shift", rows.get(1).substring("Night Shift — 1 song — ".length()));
		assertTrue(rows.toString(), rows.get(0).startsWith("Harbour Lights — 2 songs — "));
		tapRow(folders, 0);
		ListView songs = list(host.startActivity(host.nextStartedActivity()));
		// A folder's songs are sorted by title.
		assertEquals(Arrays.asList("Copper Sky — Mara Voss", "Rain on Tin — Mara Voss"), ZimlyHost.rows(songs));
		tapRow(songs, 1);
		assertTrue(AudioService.getInstance().isPlaying());
		assertEquals("Rain on Tin", AudioService.getInstance().getCurrentSong().name);
	}

	private static ListView fragmentList(Activity screen) {
		// The folder screen holds its list in a support ListFragment with the id list_fragment.
		return ((android.support.v4.app.ListFragment) ((android.support.v4.app.FragmentActivity) screen)
				.getSupportFragmentManager().findFragmentById(R.id.list_fragment)).getListView();
	}

	private static byte[] audioOf(byte[] mp3) {
		// ID3v2 stores the tag size in bytes 6 to 9 as four 7-bit groups, not counting the 10-byte
		// header; a size of 300 is stored as 0, 0, 2, 44, so the audio starts at offset 310 and
		// everything from there on is copied.
		int tag = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
		return Arrays.copyOfRange(mp3, tag, mp3.length);
	}

	private long songId(String title) {
		// The index is rebuilt on each call so a title changed by a save is found; the first song
		// with the title wins, and none fails the test.
		ListManager index = ListManager.getInstance(RuntimeEnvironment.getApplication());
		index.makeList(false);
		for (ListManager.Song song : index.songMap.values()) {
			if (song.name.equals(title)) {
				return song.id;
			}
		}
		throw new AssertionError("no song " + title);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A click of the headset's button, pressed the given milliseconds from now. */
	private void headsetButton(long after) throws Exception {
		// The press starts after the given delay and releases 50 ms later; calls at 0 and 100 ms
		// make a double click.
		long down = SystemClock.uptimeMillis() + after;
		host.sendBroadcast(mediaButton(down, down, KeyEvent.ACTION_DOWN));
		host.sendBroadcast(mediaButton(down, down + 50, KeyEvent.ACTION_UP));
	}

	/** The media button, sent as the system does to the receiver that the app registered with the audio manager. */
	private static Intent mediaButton(long down, long at, int action) {
		// The explicit class sends the intent only to MediaButtonIntentReceiver; KeyEvent takes
		// down time, event time, action, key code and repeat count, so a later event time with the
		// same down time marks a held key.
		return new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(RuntimeEnvironment.getApplication(), MediaButtonIntentReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(down, at, action, KeyEvent.KEYCODE_HEADSETHOOK, 0));
	}

	private void idle(long millis) {
		// Moves the main looper's clock on by the given time, running the messages that fall due,
		// then lets the host settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private ListView list(Activity screen) {
		// Most old screens use R.id.list, while AllSongs uses android.R.id.list.
		return (ListView) screen.findViewById(R.id.list);
	}

	/** The list of the page on screen of a screen with pages (ArtistChild). */
	private ListView pageList(Activity screen) {
		// Returns the list of the first visible ListFragment, or null if no page shows one.
		for (android.support.v4.app.Fragment page : ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
			if (page != null && page.getUserVisibleHint() && page instanceof android.support.v4.app.ListFragment) {
				return ((android.support.v4.app.ListFragment) page).getListView();
			}
		}
		return null;
	}

	/** Taps the row (counted as ZimlyHost.rows counts, without header rows). */
	private void tapRow(ListView list, int row) {
		// The row is shifted past header views, and the view and id come from the adapter at that
		// position, as a real tap would pass them.
		int position = row + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		host.settle();
	}

	private static Intent oldScreen(String name) {
		// Screens are named relative to com.torbezo.zimly, such as search.SearchSong.
		return new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.torbezo.zimly." + name);
	}

	/** An MP3 file: an ID3v2.3 tag (title, artist, album, genre, track, a length of ten minutes) and 40 silent MPEG-1 Layer III frames (about 1 s). */
	static void writeMp3(File file, String title, String artist, String album, String genre, int track) throws Exception {
		// The frames are built first so their total size is known for the header.
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		textFrame(tag, "TIT2", title);
		textFrame(tag, "TPE1", artist);
		textFrame(tag, "TALB", album);
		textFrame(tag, "TCON", genre);
		textFrame(tag, "TRCK", String.valueOf(track));
		textFrame(tag, "TLEN", "600000"); // ten minutes, as the player counts it
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		// The ID3 marker, major version 3, revision 0, no flags.
		mp3.write(new byte[] {'I', 'D', '3', 3, 0, 0});
		int n = tag.size();
		// The frame size is written synchsafe, 7 bits per byte, as audioOf reads it back.
		mp3.write(new byte[] {(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
		tag.writeTo(mp3);
		byte[] frame = new byte[417]; // 128 kbit/s, 44.1 kHz, stereo
		frame[0] = (byte) 0xff;
		frame[1] = (byte) 0xfb;
		frame[2] = (byte) 0x90;
		// The same frame is written 40 times as the audio.
		for (int i = 0; i < 40; i++) {
			mp3.write(frame);
		}
		// Parent folders are made so each album gets its own directory.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), mp3.toByteArray());
	}

	private static void textFrame(ByteArrayOutputStream tag, String id, String text) throws Exception {
		// Text is Latin-1, and the size counts one extra byte for the encoding byte.
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		int size = value.length + 1;
		tag.write(id.getBytes(StandardCharsets.ISO_8859_1));
		// After the four-byte id come a big-endian size, two zero flag bytes and a zero encoding
		// byte for Latin-1; Jazz gives a size of 5 and a 15-byte frame.
		tag.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
		tag.write(value);
	}
}
