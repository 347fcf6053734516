/*
 * Checks the older home-screen widgets and the WidgetSetting screen on a device with three
 * generated MP3s in two album folders. Widgets are added through the host and their views are read
 * from Robolectric's shadow AppWidgetManager. Screens are started by class name through oldScreen.
 * The color helper reads colours from the setting screen's previews and from the widgets after
 * leaving it, so each test shows a setting reaching both. One test writes an album picture into an
 * MP3's ID3 tag to check the second widget's art.
 */
package com.torbezo.zimly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbezo.zimly.service.AudioService;
import com.tortetro.zimly.host.ZimlyHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
		int pet = host.addWidget(PetWidget.class, R.layout.widget_pet); // its animation starts
		// The frame is read before and after one second, so a changed drawable id shows the
		// animation running.
		int frame = frame(pet);
		host.pass(1);
		assertNotEquals(frame, frame(pet));
		host.startActivity(oldScreen("AllSongs"));
		host.tapRow("Blue Hour");
		host.back(); // the player screen the row opened
		// Both widgets show the one song that is playing.
		assertEquals("Blue Hour — Ivo Lenz", host.widget(one));
		assertEquals("Blue Hour — Ivo Lenz", host.widget(two));
		// Next on the first widget shows on the second, so the buttons act on the shared service,
		// not on their own widget.
		host.tapWidget(one, R.id.widget_btn_next);
		assertEquals("Copper Sky — Mara Voss", host.widget(two));
		host.tapWidget(two, R.id.widget_two_btn_prev);
		assertEquals("Blue Hour — Ivo Lenz", host.widget(one));
		// Blue Hour is playing, so play on the second widget pauses it and play on the first
		// resumes it.
		host.tapWidget(two, R.id.widget_two_btn_play);
		assertFalse(AudioService.getInstance().isPlaying());
		host.tapWidget(one, R.id.widget_btn_play);
		assertTrue(AudioService.getInstance().isPlaying());
		// The play button opens no screen, so AllSongs is still on top.
		assertEquals("com.torbezo.zimly.AllSongs", host.top().getClass().getName());
		// The info area, unlike play, opens the player screen.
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
		// The progress the slide gives is read back and used as the expected background alpha,
		// instead of a fixed number.
		host.slide(R.id.widget_seekbar_transparency, 0.8f);
		int alpha = host.progress(R.id.widget_seekbar_transparency);
		// The red of cell 4 with the slider's alpha.
		int background = Color.argb(alpha, 0xe5, 0x39, 0x35);
		assertEquals(background, color(host.top().findViewById(R.id.widget_audio_4x1)));
		assertEquals(0xff3949ab, color(host.top().findViewById(R.id.widget_tv_song_title)));
		// Switching to the 4x2 preview hides the 4x1 one.
		host.tap("4x2");
		assertFalse(host.shows(R.id.widget_layout_preview_1));
		assertEquals(background, color(host.top().findViewById(R.id.widget_audio_4x2)));
		assertEquals(0xff3949ab, color(host.top().findViewById(R.id.widget_layout_preview_2).findViewById(R.id.widget_tv_artist)));
		// Leaving the screen sends the colours to both widgets, each under its own view ids.
		host.back();
		assertEquals(background, color(widget(one).findViewById(R.id.widget_audio_4x1)));
		assertEquals(0xff3949ab, color(widget(one).findViewById(R.id.widget_tv_song_title)));
		assertEquals(background, color(widget(two).findViewById(R.id.widget_two_audio_4x2)));
		assertEquals(0xff3949ab, color(widget(two).findViewById(R.id.widget_two_tv_artist)));
	}

	@Test
	public void withNothingSavedTheWidgetAndTheScreenShowWhiteAt140AndWithoutCustomColoursThePlainWidget() throws Exception {
		int one = host.addWidget(AudioWidgetTypeOne.class, R.layout.widget_audio_default);
		// 0x8c is 140, the default transparency, over white; the default text colour is
		// 0xff0000ff.
		assertEquals(0x8cffffff, color(widget(one).findViewById(R.id.widget_audio_4x1)));
		assertEquals(0xff0000ff, color(widget(one).findViewById(R.id.widget_tv_song_title)));
		host.startActivity(oldScreen("WidgetSetting"));
		assertEquals(140, host.progress(R.id.widget_seekbar_transparency));
		assertEquals(0x8cffffff, color(host.top().findViewById(R.id.widget_audio_4x1)));
		// Custom colours are turned off directly in preferences; the widget picks this up once the
		// screen is left.
		PreferenceManager.getDefaultSharedPreferences(host.top()).edit().putBoolean("custom_widget", false).commit();
		host.back();
		// Without custom colours the widget shows its plain colours instead of the saved ones.
		assertEquals(0xe0263238, color(widget(one).findViewById(R.id.widget_audio_4x1)));
		assertEquals(Color.WHITE, color(widget(one).findViewById(R.id.widget_tv_song_title)));
	}

	@Test
	public void theAlbumArtIsNeverMoreTransparentThan200() throws Exception {
		addArt(new File(Environment.getExternalStorageDirectory(), "Music/Night Shift/01.mp3"), 0xff336699);
		int two = host.addWidget(AudioWidgetTypeTwo.class, R.layout.widget_view_audio_4x2);
		host.startActivity(oldScreen("AllSongs"));
		host.tapRow("Blue Hour");
		host.back(); // the player screen the row opened
		// At the default 140 the art shows at 0xc8, 200: it takes the slider's alpha but no less
		// than 200, so 140 gives 200 while a progress above 200 gives itself.
		assertEquals(0xc8, Color.alpha(art(two)));
		host.startActivity(oldScreen("WidgetSetting"));
		host.slide(R.id.widget_seekbar_transparency, 0.9f);
		int alpha = host.progress(R.id.widget_seekbar_transparency);
		// 0.9 of the slider must land above 200 for the art to be seen following it.
		assertTrue(alpha > 200);
		host.back();
		assertEquals(alpha, Color.alpha(art(two)));
	}

	@Test
	public void theRandomButtonLeavesWhatIsKept() throws Exception {
		int one = host.addWidget(AudioWidgetTypeOne.class, R.layout.widget_audio_default);
		host.startActivity(oldScreen("WidgetSetting"));
		// These checkboxes keep the background colour and the transparency, so Random may change
		// only the font colour.
		host.tap(R.id.widget_checkbox_background_color);
		host.tap(R.id.widget_checkbox_transparency);
		host.tap("Random");
		assertEquals(0x8cffffff, color(host.top().findViewById(R.id.widget_audio_4x1)));
		int font = color(host.top().findViewById(R.id.widget_imageview_font_color));
		// Random gives an opaque colour other than the default blue.
		assertTrue(font != 0xff0000ff && Color.alpha(font) == 0xff);
		assertEquals(font, color(host.top().findViewById(R.id.widget_tv_artist)));
		host.back();
		assertEquals(0x8cffffff, color(widget(one).findViewById(R.id.widget_audio_4x1)));
		assertEquals(font, color(widget(one).findViewById(R.id.widget_tv_artist)));
	}

	/** Puts a small picture of one colour into the MP3's tag, as its album art. */
	private static void addArt(File mp3, int color) throws Exception {
		// An 8 by 8 bitmap of one colour, so any pixel art() reads is that colour.
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The APIC frame's fields that precede the picture, naming the image/png type; the PNG
		// bytes follow.
		body.write("\0image/png\0\3\0".getBytes(StandardCharsets.ISO_8859_1));
		picture.compress(Bitmap.CompressFormat.PNG, 100, body);
		byte[] file = Files.readAllBytes(mp3.toPath());
		// The ID3v2 header holds the tag size in bytes 6 to 9, 7 bits each; the new size adds the
		// 10-byte frame header and the body, e.g. 100 and a body of 300 give 410.
		int tag = (file[6] << 21 | file[7] << 14 | file[8] << 7 | file[9]) + 10 + body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(file, 0, 6);
		// Written back 7 bits per byte, e.g. 410 becomes 0, 0, 3, 26.
		out.write(new byte[] {(byte) (tag >> 21 & 0x7f), (byte) (tag >> 14 & 0x7f), (byte) (tag >> 7 & 0x7f), (byte) (tag & 0x7f)});
		int n = body.size();
		// The frame header: its id, the body size as four plain big-endian bytes, and two zero
		// flag bytes.
		out.write(new byte[] {'A', 'P', 'I', 'C', (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0});
		body.writeTo(out);
		// The new frame goes right after the 10-byte header, ahead of the old frames and the
		// audio.
		out.write(file, 10, file.length - 10);
		Files.write(mp3.toPath(), out.toByteArray());
	}

	/** The colour in the middle of the widget's album art. */
	private static int art(int widget) {
		Bitmap art = ((BitmapDrawable) ((ImageView) widget(widget).findViewById(R.id.widget_two_albumart)).getDrawable()).getBitmap();
		return art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
	}

	private static Intent oldScreen(String name) {
		// E.g. "AllSongs" becomes com.torbezo.zimly.AllSongs.
		return new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.torbezo.zimly." + name);
	}

	private static View widget(int id) {
		// The view the shadow AppWidgetManager holds for that widget id.
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
	}

	/** The picture (its drawable's id) the pet widget shows. */
	private static int frame(int widget) {
		return shadowOf(((ImageView) widget(widget).findViewById(R.id.animation)).getDrawable()).getCreatedFromResId();
	}

	/** A view's background colour, or a text's colour. */
	private static int color(View view) {
		// Any view that is not a TextView must have a ColorDrawable background, or the cast fails.
		return view instanceof TextView ? ((TextView) view).getCurrentTextColor() : ((ColorDrawable) view.getBackground()).getColor();
	}
}
