/*
 * Tests the controller view's 90-second preview limit with a fake MediaControl that tracks a
 * 300-second video's position against SystemClock. The play helper prepares the controller with
 * allow flags in a JSON object and starts playback. pass then advances Robolectric's main looper
 * in 100 ms steps, so the controller's timer runs. Each test reads back whether the fake still
 * plays and the text of the first alert layer.
 */
package com.ralromex.air.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.ralromex.air.R;
import com.ralromex.air.activity.SPPlayerActivity.AllowMode;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player controller's preview timer: a guest or a non-buyer is stopped at 90 seconds, a free video runs on. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTimerTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SPAlertLayerGroup mAlerts = new SPAlertLayerGroup(mApp);
	private final SPInfoLayerGroup mInfo = new SPInfoLayerGroup(mApp);
	private final SPPlayerControllerView mController = new SPPlayerControllerView(mApp);
	private long mStartedAt = -1;
	private int mPosition;

	/** A media player of 300 seconds whose time runs on the device's clock while it plays. */
	private final SPPlayerControllerView.MediaControl mPlayer = new SPPlayerControllerView.MediaControl() {
		// Back-dates the start by the stored position so the position resumes from it; e.g. uptime
		// 5000 and mPosition 2000 give mStartedAt 3000.
		public void start() {
			mStartedAt = SystemClock.uptimeMillis() - mPosition;
			mController.onPlay();
		}

		public void pause(boolean fromController) {
			// The position is frozen before mStartedAt is cleared, since getCurrentPosition reads
			// the clock only while mStartedAt is set.
			mPosition = getCurrentPosition();
			mStartedAt = -1;
			mController.onPause();
		}

		public void seekTo(int msec) {
			mPosition = msec;
			// While paused only the stored position moves; while playing the start is re-anchored
			// so the position reads msec from now.
			mStartedAt = mStartedAt < 0 ? -1 : SystemClock.uptimeMillis() - msec;
		}

		public int getDuration() {
			return 300000;
		}

		public int getCurrentPosition() {
			// mStartedAt of -1 marks the paused state.
			return mStartedAt < 0 ? mPosition : (int) (SystemClock.uptimeMillis() - mStartedAt);
		}

		public int getBufferSize() {
			return 0;
		}

		public boolean isPlaying() {
			return mStartedAt >= 0;
		}

		public void toggleWatermark(boolean visible) {
		}

		public SPAlertLayerGroup getAlertLayer() {
			return mAlerts;
		}

		public SPInfoLayerGroup getInfoLayer() {
			return mInfo;
		}
	};

	/** The controller prepared for a video with these allow flags, playing for that many seconds. */
	private void play(int seconds, String... flags) throws Exception {
		JSONObject info = new JSONObject();
		// flags must come in name and value pairs, e.g. "allowNoLogin", "N" puts one key.
		for (int i = 0; i < flags.length; i += 2) {
			info.put(flags[i], flags[i + 1]);
		}
		mController.setMediaPlayerControl(mPlayer);
		mController.onPrepared("V1", new AllowMode(info), false, false);
		mPlayer.start();
		pass(seconds);
	}

	private static void pass(int seconds) {
		// Ten 100 ms idles per second; Robolectric advances SystemClock with each idle, so the
		// fake's position and the controller's timer move together.
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private String alert() {
		View layer = mAlerts.getChildAt(0);
		// A hidden layer gives null, so null means no alert is showing.
		return layer.getVisibility() == View.VISIBLE ? ((TextView) layer.findViewById(R.id.tvAlertMessage)).getText().toString() : null;
	}

	@Test
	public void aGuestIsStoppedAtNinetySecondsOfALoginPreviewWithTheLoginAlert() throws Exception {
		// 89 s is under the limit; the later pass(2) takes the position to 91 s, past it.
		play(89, "allowNoLogin", "N");
		assertTrue(mPlayer.isPlaying());
		assertEquals(null, alert());
		pass(2);
		assertFalse(mPlayer.isPlaying());
		assertEquals("Log in to watch this video.", alert());
	}

	@Test
	public void aVideoNotBoughtIsStoppedAtNinetySecondsAndAFreeOneRunsOn() throws Exception {
		play(91, "allowNoBilling", "N");
		assertFalse(mPlayer.isPlaying());
		assertEquals("This video needs a pass.", alert());
		// Resets the paused position; otherwise start() would resume the second video at 91 s,
		// already past the preview.
		mPosition = 0;
		// Hides the first alert so alert() can read null for the second video.
		mAlerts.dismissAlertLayer();
		// With allowNoBilling Y the 120 s run through the 90 s mark without a stop.
		play(120, "allowNoBilling", "Y");
		assertTrue(mPlayer.isPlaying());
		assertEquals(null, alert());
	}
}
