package com.torbezo.zimly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Environment;

import com.torbezo.zimly.service.AudioService;
import com.tortetro.zimly.host.ZimlyHost;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older version's home-screen widgets and their settings screen, on a device with three songs. */
@RunWith(RobolectricTestRunner.class)
public class OldWidgetsTest {
	private ZimlyHost host;

	@Before
	public void device() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		OldLibraryTest.writeMp3(new File(music, "Harbour Lights/01.mp3"), "Rain on Tin", "Mara Voss", "Harbour Lights", "Folk", 1);
		OldLibraryTest.writeMp3(new File(music, "Harbour Lights/02.mp3"), "Copper Sky", "Mara Voss", "Harbour Lights", "Folk", 2);
		OldLibraryTest.writeMp3(new File(music, "Night Shift/01.mp3"), "Blue Hour", "Ivo Lenz", "Night Shift", "Jazz", 1);
		host = new ZimlyHost(music);
		host.settle();
	}

	@Test
	public void bothWidgetsShowTheSongAndTheirButtonsReachTheOldService() throws Exception {
		int one = host.addWidget(AudioWidgetTypeOne.class, R.layout.widget_audio_default);
		int two = host.addWidget(AudioWidgetTypeTwo.class, R.layout.widget_view_audio_4x2);
		host.startActivity(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.torbezo.zimly.AllSongs"));
		host.tapRow("Blue Hour");
		assertEquals("Blue Hour — Ivo Lenz", host.widget(one));
		assertEquals("Blue Hour — Ivo Lenz", host.widget(two));
		host.tapWidget(one, R.id.widget_btn_next);
		assertEquals("Copper Sky — Mara Voss", host.widget(two));
		host.tapWidget(two, R.id.widget_two_btn_prev);
		assertEquals("Blue Hour — Ivo Lenz", host.widget(one));
		host.tapWidget(two, R.id.widget_two_btn_play);
		assertFalse(AudioService.getInstance().isPlaying());
		host.tapWidget(one, R.id.widget_btn_play);
		host.tapWidget(two, R.id.widget_two_vg_info);
		assertEquals("com.tortetro.zimly.ui.playback.AudioPlayback", host.top().getClass().getName());
	}
}
