/*
 * Robolectric tests of the SP SDK's player as a host app uses it. HostScreen loads the SDK's
 * recommended videos page into a WebView, and taps on that page's links or
 * SmartPlatform.startPlayer open SPPlayerActivity. The tests check play, pause, seeking, paid
 * previews, age limits, live schedules, volume, the screen going off and leaving. The SPApiServer
 * handler is filled with videos and programmes before a play starts. mHost.pass(n) moves playback
 * on by n seconds, which every elapsed-time check relies on.
 */
package com.ralromex.air.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralromex.air.R;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.viewer.VODViewer;
import com.tortetro.view.CustomSeekBar;
import com.tortetro.zimly.host.SPApiServer;
import com.tortetro.zimly.host.ZimlyHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SP SDK's videos: from the recommended videos page a host app shows, their detail and the player. */
@RunWith(RobolectricTestRunner.class)
public class SPPlayerTest {
	/** A host app's screen that shows the SDK's recommended videos page in its own WebView (the SDK's VODViewer). */
	public static class HostScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			WebView web = new WebView(this);
			setContentView(web);
			// loadVOD fills the WebView with the recommended page whose titles and buttons the
			// tests tap through tapWebLink.
			new VODViewer().loadVOD(this, web);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application mApp = RuntimeEnvironment.getApplication();
	private ZimlyHost mHost;
	private SPApiServer mServer;

	@Before
	public void openTheHostScreen() throws Exception {
		mHost = new ZimlyHost(folder.newFolder());
		mServer = mHost.server().handler(SPApiServer.class);
		// V2001 is 120 s long, as the first test's 00:03 elapsed and -01:57 remaining show.
		mServer.addVideo("V2001", "Quick Bite", 120, 0, 1, 20240301, "Cooking");
		openHostScreen(mHost, new HashMap<String, String[]>());
	}

	/** A new process of the host app starts the SDK with its SNS keys (no session token yet) and shows its screen. */
	public static void openHostScreen(ZimlyHost host, Map<String, String[]> sns) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The token is cleared before start, so the SDK starts as a guest; the adult-only test
		// depends on that.
		SmartPlatform.get().setToken(null);
		SmartPlatform.get().start(app, new SPSettings("zimly", sns), "ck-1001");
		// An activity started from the Application context needs FLAG_ACTIVITY_NEW_TASK; startNext
		// then creates HostScreen.
		app.startActivity(new Intent(app, HostScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.startNext();
	}

	@Test
	public void aFreeVideoOpensFromItsDetailAndPlaysPausesAndShowsItsTime() throws Exception {
		mHost.tapWebLink("Quick Bite");
		mHost.tapWebLink("Play");
		assertTrue(mHost.top() instanceof SPPlayerActivity);
		mHost.pass(3);
		assertEquals("00:03", mHost.text(R.id.tvTimeElapsed));
		// 3 s of 120 leaves 117 s, shown as -01:57.
		assertEquals("-01:57", mHost.text(R.id.tvTimeRemained));
		mHost.tap(R.id.ibPlayPause);
		mHost.pass(4);
		// While paused the clock holds at 00:03 through four seconds; two seconds after resuming
		// it reads 00:05.
		assertEquals("00:03", mHost.text(R.id.tvTimeElapsed));
		mHost.tap(R.id.ibPlayPause);
		mHost.pass(2);
		assertEquals("00:05", mHost.text(R.id.tvTimeElapsed));
		mHost.slide(R.id.sbTimeLine, 0.5f);
		mHost.pass(1);
		// Sliding to half of 120 s seeks to 60 s, and one more second gives 01:01.
		assertEquals("01:01", mHost.text(R.id.tvTimeElapsed));
	}

	@Test
	public void aNetworkErrorIsTriedAgainAfterAPause() throws Exception {
		SPPlayerActivity player = play("V2001");
		mHost.pass(2);
		// the device's player reports that the network failed
		android.media.MediaPlayer device = org.robolectric.util.ReflectionHelpers.getField(player, "mMediaPlayer");
		// The shadow fires the player's error listener as the device would for an I/O error.
		org.robolectric.Shadows.shadowOf(device).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN,
				android.media.MediaPlayer.MEDIA_ERROR_IO);
		mHost.pass(1);
		assertFalse(player.isPlaying());
		mHost.pass(3);
		// Playback is stopped one second after the error and running again four seconds after it.
		assertTrue(player.isPlaying());
	}

	@Test
	public void aVideosDetailOpensTheListOfItsViewers() throws Exception {
		mHost.tapWebLink("Quick Bite");
		mHost.tapWebLink("Viewers");
		assertEquals("Viewers of Quick Bite, episode 1", mHost.screen());
	}

	@Test
	public void aPaidVideoStopsAtTheEndOfItsNinetySecondPreviewAndPlayDoesNotResumeIt() throws Exception {
		mServer.addVideo("V2002", "Long Lunch", 300, 1500, 2, 20240302, "Cooking");
		SPPlayerActivity player = play("V2002");
		// Still playing at 88 s and stopped by 91 s: the preview ends at 90 s.
		mHost.pass(88);
		assertTrue(player.isPlaying());
		mHost.pass(3);
		assertFalse(player.isPlaying());
		assertTrue(mHost.screen(), mHost.screen().contains("This video needs a pass. — Buy a pass"));
		// Tapping the content brings up the controls so the play button can be tapped; it does not
		// restart the preview.
		mHost.tap(R.id.vgContent);
		mHost.tap(R.id.ibPlayPause);
		mHost.pass(2);
		assertFalse(player.isPlaying());
	}

	@Test
	public void anAdultVideoDoesNotPlayForAGuest() throws Exception {
		mServer.adultOnly("V2001");
		SPPlayerActivity player = play("V2001");
		mHost.pass(2);
		assertFalse(player.isPlaying());
		// No token was set in openHostScreen, so the viewer is a guest.
		assertTrue(mHost.screen(), mHost.screen().contains("This video is for adults only. — Check age"));
	}

	@Test
	public void aLiveChannelPlaysItsCurrentProgrammeAndTheNextScheduleAndAnEmptyScheduleShowsTheError() throws Exception {
		long now = System.currentTimeMillis();
		// Morning News ended 30 minutes ago, Garden Hour began 10 minutes ago for an hour, and
		// Noon Quiz starts in 50 minutes, so the player picks Garden Hour.
		mServer.addProgramme("C01", "P100", "Morning News", now - 3600000, 1800);
		mServer.addProgramme("C01", "P101", "Garden Hour", now - 600000, 3600);
		mServer.addProgramme("C01", "P102", "Noon Quiz", now + 3000000, 1800);
		SPPlayerActivity player = play("C01");
		mHost.pass(2);
		assertTrue(player.isPlaying());
		mHost.tap(R.id.vgInfo);
		assertTrue(mHost.screen(), mHost.screen().contains("Garden Hour"));
		mHost.back();
		mServer.addProgramme("C03", "P300", "Sign Off", now - 60000, 3600);
		play("C03"); // every programme of its schedule has started
		mServer.addProgramme("C03", "P301", "Test Card", now - 30000, 3600); // the next schedule, published since
		mHost.pass(65); // the check 30 s on fetches it, and the next check finds its programme playing
		mHost.tap(R.id.vgContent);
		mHost.tap(R.id.vgInfo);
		assertTrue(mHost.screen(), mHost.screen().contains("Test Card"));
		mHost.back();
		// C02 has no programmes at all, so the player shows its error dialog.
		play("C02");
		assertEquals("[The video cannot be played. — OK]", mHost.dialogs().toString());
	}

	// --- The controller's volume, the screen going off, leaving and coming back, and quit ---

	@Test
	public void theVolumeBarSetsTheMusicVolumeAndFollowsTheVolumeKeys() throws Exception {
		AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		play("V2001");
		mHost.pass(1);
		mHost.tap(R.id.ibVolume);
		mHost.slide(R.id.cvVolume, 0.2f);
		// Sliding to 0.2 of the bar sets the music stream to a fifth of its maximum, rounded; with
		// a maximum of 15 that is 3, and the volume-up key then moves the bar to 4.
		assertEquals(Math.round(max / 5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		mHost.pressKey(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(Math.round(max / 5f) + 1, ((CustomSeekBar) mHost.top().findViewById(R.id.cvVolume)).getProgress());
		mHost.tap(R.id.ibVolume);
		// A second tap on the volume button hides the bar.
		assertFalse(mHost.shows(R.id.cvVolume));
	}

	@Test
	public void theScreenGoingOffClosesThePlayer() throws Exception {
		SPPlayerActivity player = play("V2001");
		mHost.pass(2);
		mHost.screenOff();
		assertTrue(mHost.top() instanceof HostScreen);
		// The player finishes back to HostScreen and its playback stops.
		assertFalse(player.isPlaying());
	}

	@Test
	public void leftForTheHomeScreenThePlayerPlaysAgainWhenTheUserComesBack() throws Exception {
		SPPlayerActivity player = play("V2001");
		mHost.pass(10);
		// After 10 s of play the user is away for 30 and returns, and playback resumes.
		mHost.leaveAndComeBack(30);
		assertTrue(player.isPlaying());
	}

	@Test
	public void backQuitsThePlayerAndItsPlay() throws Exception {
		SPPlayerActivity player = play("V2001");
		mHost.pass(2);
		mHost.back();
		assertTrue(mHost.top() instanceof HostScreen);
		assertFalse(player.isPlaying());
	}

	/** The host app opens the player for a video (the SDK's call for it). */
	private SPPlayerActivity play(String videoId) throws Exception {
		// startPlayer only asks for the activity; startNext creates it and returns it for the
		// isPlaying checks.
		SmartPlatform.get().startPlayer(mHost.top(), videoId);
		return (SPPlayerActivity) mHost.startNext();
	}
}
