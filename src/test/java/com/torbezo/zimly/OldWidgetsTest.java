package com.torbezo.zimly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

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
		host.startActivity(oldScreen("AllSongs"));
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

	@Test
	public void theSettingScreenSetsTheColoursThePreviewFollowsAndTheWidgetsTakeThem() throws Exception {
		int one = host.addWidget(AudioWidgetTypeOne.class, R.layout.widget_audio_default);
		int two = host.addWidget(AudioWidgetTypeTwo.class, R.layout.widget_view_audio_4x2);
		host.startActivity(oldScreen("WidgetSetting"));
		host.tap(R.id.widget_imageview_backgroung_color);
		host.tapCell(4); // the red one
		host.closeDialogs();
		host.tap(R.id.widget_imageview_font_color);
		host.tapCell(12); // the indigo one
		host.closeDialogs();
		host.slide(R.id.widget_seekbar_transparency, 0.8f);
		int alpha = host.progress(R.id.widget_seekbar_transparency);
		int background = Color.argb(alpha, 0xe5, 0x39, 0x35);
		assertEquals(background, color(host.top().findViewById(R.id.widget_audio_4x1)));
		assertEquals(0xff3949ab, color(host.top().findViewById(R.id.widget_tv_song_title)));
		host.tap("4x2");
		assertFalse(host.shows(R.id.widget_layout_preview_1));
		assertEquals(background, color(host.top().findViewById(R.id.widget_audio_4x2)));
		assertEquals(0xff3949ab, color(host.top().findViewById(R.id.widget_layout_preview_2).findViewById(R.id.widget_tv_artist)));
		host.back();
		assertEquals(background, color(widget(one).findViewById(R.id.widget_audio_4x1)));
		assertEquals(0xff3949ab, color(widget(one).findViewById(R.id.widget_tv_song_title)));
		assertEquals(background, color(widget(two).findViewById(R.id.widget_two_audio_4x2)));
		assertEquals(0xff3949ab, color(widget(two).findViewById(R.id.widget_two_tv_artist)));
	}

	private static Intent oldScreen(String name) {
		return new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.torbezo.zimly." + name);
	}

	private static View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
	}

	/** A view's background colour, or a text's colour. */
	private static int color(View view) {
		return view instanceof TextView ? ((TextView) view).getCurrentTextColor() : ((ColorDrawable) view.getBackground()).getColor();
	}
}
