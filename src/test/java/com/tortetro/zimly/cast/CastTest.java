/*
 * Drives the app in the ZimlyHost against a PC media server and the host's simulated cast device,
 * checking dialogs, toasts, notifications and the device's status string. That status joins fields
 * with " — ": the running receiver app, the stream and subtitle addresses, the play state with its
 * position, and the volume, or the caption settings once they are sent; an empty string means no
 * receiver app runs. Most tests start from castHarbourWalk, which stores the host in the shared
 * field, and host.pass advances the clock in seconds, as the traced positions show.
 */
package com.tortetro.zimly.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.torbezo.zimly.R;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.ui.HomeStartTest;
import com.tortetro.zimly.ui.playback.LocalVideoTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import lib.zimly.cloud.audio.MediaButtonReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Casting the PC's videos to the cast device on this machine: its button, the video player through CastService. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
	/**
	 * The label that the chooser, the connected dialog and the casting messages show for the
	 * single device the host offers.
	 */
	private static final String DEVICE = "Cast device on this machine";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ZimlyHost host;

	@Test
	public void theCastButtonFindsTheDeviceAndConnectsToIt() throws Exception {
		host = new ZimlyHost(folder.newFolder("Phone"));
		host.signedInToPc(pcWithVideo());
		host.start();
		// Ticking the box closes the first-start tip, so after two seconds the last dialog is the
		// notice that a cast device was found.
		host.tickDialogBox();
		host.pass(2);
		assertEquals("the device found is explained", "Cast device found — Tap the cast button in the action bar to play your"
				+ " videos on the TV. — OK", host.dialogs().get(host.dialogs().size() - 1));
		host.closeDialogs();

		host.tapLabelled("Cast");
		assertEquals(Arrays.asList("Cast to — " + DEVICE), host.dialogs());
		host.tap(DEVICE);
		host.pass(1);
		assertEquals("Connected to the cast device.", host.toast());
		assertEquals("the receiver app runs", "Running " + CastService.RECEIVER_APP_ID, host.castDevice());
		host.tapLabelled("Cast");
		assertEquals(Arrays.asList(DEVICE + " — Ready to cast — Stop casting"), host.dialogs());
	}

	@Test
	public void aPcVideoPlaysPausesSeeksAndStopsOnTheCastDevice() throws Exception {
		castHarbourWalk(folder.newFolder("Phone"));
		host.pass(1);
		assertEquals("Casting to " + DEVICE, host.text(R.id.casting_message));
		String pc = "http://" + host.server().address().getHostAddress() + ":80/";
		String tv = host.castDevice();
		// The backreference \1 requires the same hash in the HLS stream path and in the subtitle
		// query, which asks for WebVTT. The position is 00:03 because castHarbourWalk played two
		// seconds and pass(1) added one more.
		assertTrue(tv, tv.matches("Running 0F3A461D — " + pc + "(\\w+)/hd/\\1\\.m3u8 — " + pc
				+ "subtitle\\?hash=\\1&type=vtt — playing 00:03 — 100%"));

		host.tap(R.id.play_pause_button);
		host.pass(3);
		assertTrue(host.castDevice(), host.castDevice().endsWith("paused 00:03 — 100%"));
		host.touchAndSlide(R.id.controller_frame, 200);
		host.lift();
		// The 200-pixel slide over the paused controller moved the position 20 seconds, from 00:03
		// to 00:23, and two more seconds of play then give 00:25.
		assertTrue(host.castDevice(), host.castDevice().endsWith("paused 00:23 — 100%"));
		host.tap(R.id.play_pause_button);
		host.pass(2);
		assertTrue(host.castDevice(), host.castDevice().endsWith("playing 00:25 — 100%"));

		host.tapLabelled("Cast");
		host.tap("Stop casting");
		assertEquals("Disconnected from the cast device.", host.toast());
		assertEquals("the receiver app is closed", "", host.castDevice());
	}

	@Test
	public void whileCastingTheMiniPlayerShowsItAndTheDevicesVideosAndMusicAreRefused() throws Exception {
		File phone = folder.newFolder("Phone");
		LocalVideoTest.writeMp4(new File(phone, "Quiet.mp4"), 30);
		HomeStartTest.writeMp3(new File(phone, "blue.mp3"), "Blue Hour", "Ivo Lenz", "Night Shift");
		castHarbourWalk(phone);
		host.back();
		assertEquals("Harbour Walk", host.text(R.id.mini_playback_title));
		assertEquals("Casting to " + DEVICE, host.text(R.id.mini_playback_subtitle));

		host.tap("Quiet");
		host.pass(2);
		assertEquals("This video cannot be cast.", host.toast());
		// Quiet.mp4 is on the phone, so it is refused for casting and opened from its file path
		// here, while the PC video keeps playing on the device.
		assertEquals("it plays here", new File(phone, "Quiet.mp4").getPath(), host.videoAddress());
		assertTrue("the cast goes on", host.castDevice().contains(" — playing 00:0"));
		host.back();
		host.openDrawer();
		host.tap("Audio");
		host.tap("Blue Hour");
		assertEquals("Music cannot play while casting a video.", host.toast());
		assertEquals("Audio", host.title());
	}

	@Test
	public void choosingTheDeviceInThePlayerCastsThePlayingVideoAndStoppingBringsItBackToThePhone() throws Exception {
		host = new ZimlyHost(folder.newFolder("Phone"));
		host.startWithPc(pcWithVideo());
		host.openDrawer();
		host.tap("Video");
		host.tap("Harbour Walk");
		host.pass(10);
		host.tap(R.id.controller_frame); // the controls and the action bar come back
		host.tapLabelled("Cast");
		host.tap(DEVICE);
		host.pass(2);
		// The video played ten seconds on the phone, so the cast must resume near 00:10; the range
		// up to 00:13 allows for the connecting steps.
		assertTrue("it goes on from the phone's place: " + host.castDevice(), host.castDevice().matches(".* — playing 00:1[0-3] — 100%"));

		host.pass(10);
		host.tapLabelled("Cast");
		host.tap("Stop casting");
		host.pass(2);
		// The seek bar's first value is in milliseconds. After about 20 seconds on the device and
		// two more back on the phone, 21 to 26 seconds covers the timing spread.
		int phone = host.seekBar()[0] / 1000;
		assertTrue("the phone goes on from the cast's place: " + phone, phone >= 21 && phone <= 26);
		host.back();
		assertTrue("its bookmark is kept: " + host.rows(), host.rows().get(0).matches("Harbour Walk — 01:00 \\(00:2[1-6]\\)"));
	}

	@Test
	public void theVolumeKeysStepTheCastDevicesVolumeWhileItIsPaused() throws Exception {
		castHarbourWalk(folder.newFolder("Phone"));
		host.back();
		host.pressKey(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue("while it plays they are the phone's", host.castDevice().endsWith("playing 00:02 — 100%"));
		host.tap(R.id.play_button);
		host.pressKey(KeyEvent.KEYCODE_VOLUME_DOWN);
		// Once the video is paused, each press steps the device volume by 5%, here from 100 down
		// to 95.
		assertTrue(host.castDevice(), host.castDevice().endsWith("paused 00:02 — 95%"));
		for (int i = 0; i < 20; i++) {
			host.pressKey(KeyEvent.KEYCODE_VOLUME_DOWN);
		}
		// Nineteen more presses reach 0% and the twentieth stays there, so the volume stops at
		// zero; one press up then gives 5%.
		assertTrue("down to silence", host.castDevice().endsWith(" — 0%"));
		host.pressKey(KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(host.castDevice().endsWith(" — 5%"));
	}

	@Test
	public void theCastIsTakenUpAgainWhenTheAppsProcessIsLostAndTheLockScreenAndNotificationDriveIt() throws Exception {
		castHarbourWalk(folder.newFolder("Phone"));
		host.leaveAndLoseTheProcess();
		// Losing the process leaves the notification reconnecting. After three seconds it is
		// casting again, and the device, which never stopped, went from 00:02 to 00:05.
		assertEquals("Harbour Walk — Reconnecting to " + DEVICE, host.notifications().get(0));
		host.pass(3);
		assertEquals("Harbour Walk — Casting to " + DEVICE, host.notifications().get(0));
		assertTrue("the device played on", host.castDevice().endsWith("playing 00:05 — 100%"));

		pressTheLockScreensPlayPause();
		assertTrue("the lock screen's key", host.castDevice().endsWith("paused 00:05 — 100%"));
		host.pass(2);
		host.tapNotification(R.id.play_button);
		// Paused at 00:05 and then resumed from the notification for two seconds, the video stops
		// at 00:07. That is the place the Video page keeps after the cancel button closes the
		// receiver app.
		host.pass(2);
		host.tapNotification(R.id.cancel_button);
		assertEquals("the receiver app is closed", "", host.castDevice());
		host.start();
		host.openDrawer();
		host.tap("Video");
		assertEquals("the stop kept its place", Arrays.asList("Harbour Walk — 01:00 (00:07)"), host.rows());
	}

	@Test
	public void theEndOfTheMediaOnTheCastDeviceOrItsFailureClosesThePlayer() throws Exception {
		File pc = folder.newFolder("Den PC");
		LocalVideoTest.writeMp4(new File(pc, "Short.mp4"), 10);
		LocalVideoTest.writeMp4(new File(pc, "Gone.mp4"), 60);
		host = new ZimlyHost(folder.newFolder("Phone"));
		host.startWithPc(pc);
		host.openDrawer();
		host.tap("Video");
		host.tapLabelled("Cast");
		host.tap(DEVICE);
		host.tap("Short");
		// Short.mp4 lasts ten seconds: five seconds in, it plays at 00:05, and six more carry it
		// past its end, so the player finishes and the device sits idle at 00:10.
		host.pass(5);
		assertTrue(host.castDevice(), host.castDevice().endsWith("playing 00:05 — 100%"));
		host.pass(6);
		assertTrue("the end closes the player", host.top().isFinishing());
		assertTrue(host.castDevice(), host.castDevice().endsWith("idle 00:10 — 100%"));
		host.back(); // the Video page below shows
		// The second row is Short's, showing its full length with no resume point in parentheses.
		assertEquals("seen to the end", "Short — 00:10 — Cast", host.rows().get(1));

		// Deleting the file before it is tapped makes the stream fail to load on the device, which
		// closes the player at once and leaves the device idle at 00:00.
		new File(pc, "Gone.mp4").delete();
		host.tap("Gone");
		assertEquals("a stream the device cannot load closes it at once", "Video", host.title());
		assertTrue(host.castDevice(), host.castDevice().endsWith("idle 00:00 — 100%"));
	}

	@Test
	public void anotherPhoneCastingInterruptsTheCast() throws Exception {
		castHarbourWalk(folder.newFolder("Phone"));
		host.anotherPhoneCasts();
		assertEquals("Casting was interrupted.", host.toast());
		assertEquals("Video", host.title());
		assertTrue("it plays the other phone's", host.castDevice().contains(" — playing 00:00 — "));
	}

	@Test
	public void theCaptionButtonsSendTheReceiverAppItsCaptionSettings() throws Exception {
		castHarbourWalk(folder.newFolder("Phone"));
		host.tap(R.id.caption_size_button);
		// Starting at medium, the size button cycles 1, 2, 0, 1 (medium, large, small, medium).
		// Each tap sends the receiver the whole settings object, so the visibility flag joins the
		// size.
		assertTrue("medium to large", host.castDevice().endsWith(" — {\"captionSize\":2}"));
		host.tap(R.id.caption_size_button);
		assertTrue("small", host.castDevice().endsWith(" — {\"captionSize\":0}"));
		host.tap(R.id.caption_size_button);
		assertTrue("medium", host.castDevice().endsWith(" — {\"captionSize\":1}"));
		host.tap(R.id.caption_button);
		assertTrue("off", host.castDevice().endsWith(" — {\"captionSize\":1,\"captionVisibility\":false}"));
	}

	@Test
	public void theLockScreensKeyPressedWhileTheCastIsTakenUpIsAppliedOnceItIsBack() throws Exception {
		castHarbourWalk(folder.newFolder("Phone"));
		host.leaveAndLoseTheProcess();
		pressTheLockScreensPlayPause();
		// The key is pressed while the cast is still being taken up, so the device keeps playing.
		// The pause is applied only after reconnecting, and the unchanged status two seconds later
		// shows it stayed paused.
		assertTrue("not yet", host.castDevice().endsWith("playing 00:02 — 100%"));
		host.pass(3);
		assertEquals("Harbour Walk — Casting to " + DEVICE, host.notifications().get(0));
		String tv = host.castDevice();
		assertTrue(tv, tv.matches(".* — paused 00:0\\d — 100%"));
		host.pass(2);
		assertEquals(tv, host.castDevice());
	}

	/** The play/pause key of the lock screen's controls, which the app's cast registered. */
	private void pressTheLockScreensPlayPause() throws Exception {
		// The broadcast names the MediaButtonReceiver class in the app's package and carries the
		// cast flag and a play/pause key-up event, as the lock screen's controls would send.
		host.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClassName("com.torbezo.zimly", MediaButtonReceiver.className)
				.putExtra("cast", true).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
	}

	private File pcWithVideo() throws Exception {
		// TemporaryFolder.newFolder fails on a name that already exists, so each test may call
		// this at most once.
		File pc = folder.newFolder("Den PC");
		LocalVideoTest.writeMp4(new File(pc, "Harbour Walk.mp4"), 60);
		Files.write(new File(pc, "Harbour Walk.srt").toPath(), "1\n00:00:00,000 --> 00:00:30,000\nGulls\n".getBytes());
		return pc;
	}

	/**
	 * The returning user connects to the cast device from the Video page's cast button and plays the PC's video
	 * there for two seconds.
	 */
	private void castHarbourWalk(File phone) throws Exception {
		host = new ZimlyHost(phone);
		host.startWithPc(pcWithVideo());
		host.openDrawer();
		host.tap("Video");
		host.tapLabelled("Cast");
		host.tap(DEVICE);
		host.pass(1);
		host.tap("Harbour Walk");
		host.pass(2);
	}
}
