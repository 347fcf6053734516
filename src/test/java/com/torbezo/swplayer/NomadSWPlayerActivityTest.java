package com.torbezo.swplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.torbezo.zimly.ListManager;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.playback.LocalVideoTest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NomadSWPlayerActivityTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** A folder's videos, as the folder browser hands them over: the tapped one plays, then the next. */
	@Test
	public void playsTheTappedVideoThenTheNext() throws IOException {
		File media = mFolder.newFolder("media");
		LocalVideoTest.writeMp4(new File(media, "one.mp4"), 30);
		LocalVideoTest.writeMp4(new File(media, "two.mp4"), 4);
		LocalVideoTest.writeMp4(new File(media, "three.mp4"), 30);
		ZimlyHost host = new ZimlyHost(media);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ListManager manager = ListManager.getInstance(RuntimeEnvironment.getApplication());
		manager.makeList(true);
		ArrayList<Long> keys = new ArrayList<>();
		manager.videoKeys(keys);
		String[] names = {"one.mp4", "two.mp4", "three.mp4"};
		long[] ids = new long[names.length];
		for (long key : keys) {
			ids[java.util.Arrays.asList(names).indexOf(new File(manager.getVideo(key).path).getName())] = key;
		}
		Intent intent = new Intent().putExtra("EXTRA_VIDEO_ID", ids).putExtra("itemPosition", 1);
		ActivityController<NomadSWPlayerActivity> player = Robolectric.buildActivity(NomadSWPlayerActivity.class, intent)
				.setup();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(player.get().mPlayer.IsPlaying());
		assertEquals(4, player.get().mPlayer.GetTotalDuration());

		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			host.settle();
		}
		assertTrue(player.get().mPlayer.IsPlaying());
		assertEquals(30, player.get().mPlayer.GetTotalDuration());
		player.pause().stop().destroy();
	}
}
