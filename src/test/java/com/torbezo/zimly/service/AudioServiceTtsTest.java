/*
 * Plays one song through AudioService with spoken titles turned on. It checks that the fake SNS
 * server receives the cleaned title, the fingerprint and the language, that the service's speech
 * player is playing, and that the history database records the song. The song list is built from a
 * temporary media folder, and the service is bound so the test can call setPlayList and play
 * directly.
 */
package com.torbezo.zimly.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.audio.HistoryDBManager;
import com.torbezo.zimly.audio.lyric.LyricManager;
import com.tortetro.zimly.host.ShadowServiceHost;
import com.tortetro.zimly.host.SnsServer;
import com.tortetro.zimly.host.ZimlyHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTtsTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private ZimlyHost mHost;
	private AudioService mService;

	@After
	public void tearDown() {
		ShadowServiceHost.endProcess();
		mHost.settle();
	}

	/** An MP3 file of 500 frames (about 13 s) whose audio bytes differ by frame number. */
	private File mp3(File folder, String name) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 500; i++) {
			// 500 frames of 417 bytes each gives 208500 bytes. Because (byte) i wraps every 256,
			// frames i and i + 256 are identical.
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) 0x90;
			frame[40] = (byte) i;
			out.write(frame);
		}
		File file = new File(folder, name);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	@Test
	public void playingSpeaksTheCleanTitleAndRecordsTheSong() throws Exception {
		File media = mFolder.newFolder("media");
		File song = mp3(media, "01. Copper Sky (Live) [Remix].mp3");
		mHost = new ZimlyHost(media);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// "set_tts" turns on the speaking the test expects.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("set_tts", true).commit();
		ListManager.getInstance(mApp).makeList(true);
		long id;
		try (Cursor c = mApp.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"},
				null, null, null)) {
			c.moveToFirst();
			// The folder holds one song, so the first row's _id is its id.
			id = c.getLong(0);
		}
		mApp.bindService(new Intent(mApp, AudioService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = ((AudioService.LocalBinder) binder).getService();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Settling lets the connection callback run; mService is null until then.
		mHost.settle();
		mService.setPlayList(Arrays.asList(id), 0);
		assertTrue(mService.play(0));
		SnsServer sns = mHost.server().handler(SnsServer.class);
		// The service records and speaks the song on a plain thread of its own.
		for (long end = System.currentTimeMillis() + 10000; sns.spoken.isEmpty() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		mHost.settle();

		String fingerprint = LyricManager.findOutFingerPrint(song.getPath());
		assertEquals(1, sns.spoken.size());
		// The track number and the bracketed parts are cut out but their spaces stay: "01. Copper
		// Sky (Live) [Remix]" becomes " Copper Sky  ", with one leading and two trailing spaces.
		assertArrayEquals(new String[] {" Copper Sky  ", fingerprint, "en"}, sns.spoken.get(0));
		// Reads the private ttsPlayer field by name; renaming that field makes this test throw
		// NoSuchFieldException.
		java.lang.reflect.Field tts = AudioService.class.getDeclaredField("ttsPlayer");
		tts.setAccessible(true);
		assertTrue(((MediaPlayer) tts.get(mService)).isPlaying());

		HistoryDBManager history = new HistoryDBManager(mApp).open();
		try (Cursor rows = history.selectAll()) {
			assertEquals(1, rows.getCount());
			rows.moveToFirst();
			// Column 1 holds the fingerprint and column 2 the file name without its extension, not
			// the cleaned title.
			assertEquals(fingerprint, rows.getString(1));
			assertEquals("01. Copper Sky (Live) [Remix]", rows.getString(2));
		}
		history.close();
	}
}
