/*
 * Plays videos in SPPlayerActivity inside a ZimlyHost and checks the alert layer and the flows its
 * buttons start. These cover the age and real-name checks, buying a pass and the TV-app link. The
 * tests also check the viewers, end-of-video and my-info layers, sharing, and signing in from the
 * player. Setup seeds one account under the test Facebook id and opens the host app's screen
 * through SPPlayerTest's helper. signIn is called test by test, so the guest tests leave it out.
 * Each test sets a video's rules on mServer (adultOnly, membersOnly, tvAppOnly, addVideo) before
 * play starts the player.
 */
package com.ralromex.air.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralromex.air.R;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.dialog.SPLoginDialog;
import com.ralromex.air.internal.SPLoginManager;
import com.tortetro.zimly.host.SPApiServer;
import com.tortetro.zimly.host.SignInServices;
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

/**
 * The SP SDK's player for a user signed in with Facebook (or signing in from it): the alert layer's buttons and the
 * gates behind them (age and name checks, a pass, the TV app), the viewers, end-of-video and my-info layers, share.
 */
@RunWith(RobolectricTestRunner.class)
public class SPPlayerSignedInTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application mApp = RuntimeEnvironment.getApplication();
	private ZimlyHost mHost;
	private SPApiServer mServer;

	/** The host app (with Facebook's keys) shows its screen; Facebook's test user has an SP account. */
	@Before
	public void openTheHostScreen() throws Exception {
		mHost = new ZimlyHost(folder.newFolder());
		mServer = mHost.server().handler(SPApiServer.class);
		// Seeded before any sign-in, so a Facebook sign-in finds an existing account, whether it
		// starts from the login dialog or from a player alert.
		mServer.addUser(SignInServices.FACEBOOK_ID, "ivo@example.org", "Ivo Lenz", "ivo", "harbour1", 0);
		Map<String, String[]> sns = new HashMap<>();
		sns.put("FB", new String[] {"fb-zimly", "", "http://callback.zimly.example/fb"});
		// Opens the host app's screen, which the SDK's dialogs and player are started from.
		SPPlayerTest.openHostScreen(mHost, sns);
	}

	/** The user signs in with Facebook from the SDK's login dialog the host app shows. */
	private void signIn() throws Exception {
		// The test shows the SDK's login dialog itself, as a host app would.
		mHost.show(new SPLoginDialog(mHost.top(), null));
		mHost.tap("Facebook");
		mHost.browse();
	}

	/** The host app opens the player for a video (the SDK's call for it). */
	private SPPlayerActivity play(String videoId) throws Exception {
		SmartPlatform.get().startPlayer(mHost.top(), videoId);
		// startNext returns the activity the call started, cast here to the player.
		return (SPPlayerActivity) mHost.startNext();
	}

	/** Types the name and resident number into the certification form on screen and submits it. */
	private void certify(String name, String number1, String number2) {
		// One form serves both the age check and the real-name check a pass needs.
		mHost.type(R.id.etName, name);
		mHost.type(R.id.etRegiNumber1, number1);
		mHost.type(R.id.etRegiNumber2, number2);
		mHost.tap("Submit");
	}

	// --- The alert layer's buttons and the gates behind them ---

	@Test
	public void anAdultVideoPlaysOnceTheAgeCheckFindsTheUserAnAdult() throws Exception {
		signIn();
		mServer.adultOnly("V1001");
		SPPlayerActivity player = play("V1001");
		// pass(2) gives the player time to start. The adult alert must keep it stopped.
		mHost.pass(2);
		assertFalse(player.isPlaying());
		mHost.tap("Check age");
		certify("Ivo Lenz", "900514", "1234567");
		// certState 3 is what the server records once the check finds an adult.
		assertEquals(3, mServer.user(SignInServices.FACEBOOK_ID).certState);
		mHost.tap("OK");
		mHost.pass(2);
		assertTrue(player.isPlaying());
		assertFalse(mHost.screen(), mHost.screen().contains("This video is for adults only."));
	}

	@Test
	public void theAgeCheckRefusesAnotherNameAndAMinorAndTheAdultVideoStaysBlocked() throws Exception {
		signIn();
		mServer.adultOnly("V1001");
		SPPlayerActivity player = play("V1001");
		mHost.tap("Check age");
		// A name other than the account's is refused before any age is judged.
		certify("Mina Park", "900514", "1234567");
		assertEquals("Your name could not be checked. — OK", mHost.screen());
		mHost.tap("OK");
		// The account's name with these numbers is refused as a minor.
		certify("Ivo Lenz", "100514", "3234567");
		assertEquals("This content is for adults only. — OK", mHost.screen());
		mHost.tap("OK");
		mHost.pass(2);
		assertFalse(player.isPlaying());
		// No dialog is left open and the alert is back with its button, so the user can try again.
		assertEquals("[]", mHost.dialogs().toString());
		assertTrue(mHost.screen(), mHost.screen().contains("This video is for adults only. — Check age"));
		// The minor's attempt still records the name check as certState 1, as in the pass test.
		assertEquals(1, mServer.user(SignInServices.FACEBOOK_ID).certState);
	}

	@Test
	public void aGuestWhoseAgeWasCheckedBeforeLogsInFromTheAdultAlertAndTheVideoPlays() throws Exception {
		// Set on the server record directly, so the earlier age check is on file before the guest
		// signs in.
		mServer.user(SignInServices.FACEBOOK_ID).certState = 3;
		mServer.adultOnly("V1001");
		SPPlayerActivity player = play("V1001");
		// For a guest, Check age leads to the sign-in choice. Once signed in, the stored state
		// lets the video play without the form.
		mHost.tap("Check age");
		mHost.tap("Facebook");
		mHost.browse();
		mHost.pass(2);
		assertTrue(player.isPlaying());
		assertFalse(mHost.screen(), mHost.screen().contains("This video is for adults only."));
	}

	@Test
	public void aPaidVideosPassIsBoughtFromItsAlertAfterTheNameCheckAndTheVideoPlaysOn() throws Exception {
		signIn();
		mServer.addVideo("V2002", "Long Lunch", 300, 1500, 2, 20240302, "Cooking");
		SPPlayerActivity player = play("V2002");
		// The host runs on past the free part, and the player must have stopped at the pass alert.
		mHost.pass(91);
		assertFalse(player.isPlaying());
		mHost.tap("Buy a pass");
		certify("Ivo Lenz", "100514", "3234567"); // a pass needs the real-name check first (a minor may buy one)
		mHost.tap("OK");
		// The pass offer appears only after the name check is done.
		assertTrue(mHost.screen(), mHost.screen().contains("Monthly pass — 9,900원"));
		// The server approves the card for "ck-1001", so the web payment goes through.
		mServer.cardApproves("ck-1001");
		mHost.tap("Buy");
		// Payment happens on a web page, and tapWebLink follows its Pay link.
		mHost.tapWebLink("Pay");
		mHost.pass(95); // the player loads the video anew (the host's media player forgets a seek made while it prepares)
		assertTrue(player.isPlaying());
		// Playback resumes past the 90000 ms mark where the preview stopped, not from the start.
		assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() > 90000);
		assertEquals(1, mServer.user(SignInServices.FACEBOOK_ID).certState); // the name checked, not an adult
	}

	@Test
	public void aTvAppOnlyVideoStopsAfterItsPreviewAndItsAlertOpensTheVideoInTheTvApp() throws Exception {
		mServer.tvAppOnly("V1001");
		SPPlayerActivity player = play("V1001");
		// Running past the preview leaves the TV-app-only video stopped.
		mHost.pass(91);
		assertFalse(player.isPlaying());
		mHost.tap("Open the TV app");
		// The tap sends an intent outside the app, and its data URI carries the video.
		android.net.Uri link = mHost.outside().get(0).getData();
		assertEquals("vod", link.getQueryParameter("type"));
		assertEquals("V1001", link.getQueryParameter("epi_cd"));
		assertEquals("N", link.getQueryParameter("hd_yn")); // no HD version
	}

	// --- The player's layers, share and login ---

	@Test
	public void theViewersLayerListsTheUserThenTheFriendsWhoWatchedThenTheOthers() throws Exception {
		// One viewer is not in the service's friend list and the other is, so the layer has to
		// order them.
		mServer.addUser("fb-90", "olle@example.org", "Olle Berg", "olle", "", 0);
		mServer.watch("fb-90", "V1001");
		mServer.addUser(SignInServices.FRIENDS.get(0), "mina@example.org", "Mina Park", "mina", "", 0);
		mServer.watch(SignInServices.FRIENDS.get(0), "V1001");
		signIn();
		play("V1001");
		mHost.pass(2);
		mHost.tap(R.id.vgViewer);
		// The user comes first with a Delete button, then friends, then others, each with a view
		// count.
		assertTrue(mHost.screen(), mHost.screen().endsWith("ivo — Me — Delete — mina — Views 1 — olle — Views 1"));
		mHost.tap("mina");
		assertTrue(mHost.screen(), mHost.screen().startsWith("mina — mina — Mina Park — Profile — Videos watched(1)"));
		mHost.back();
		mHost.tap("Delete"); // the user's own entry
		// The user's own entry goes once confirmed, and the two other viewers stay in order.
		mHost.tap("Yes");
		assertTrue(mHost.screen(), mHost.screen().endsWith(" — mina — Views 1 — olle — Views 1"));
	}

	@Test
	public void theEndOfAVideoShowsItsViewsAndTheRelatedVideosWhichPlayOnATap() throws Exception {
		// The 20-second video ends within pass(22), so the end layer lists the other video of the
		// same genre as related.
		mServer.addVideo("V2001", "Quick Bite", 20, 0, 1, 20240301, "Cooking");
		mServer.addVideo("V2003", "Slow Roast", 60, 0, 2, 20240308, "Cooking");
		signIn();
		play("V2001");
		mHost.pass(22);
		// The related entry shows its length, 60 seconds, as 01:00.
		assertTrue(mHost.screen(), mHost.screen().contains("Quick Bite, episode 1 — Views 1 — Slow Roast, episode 2 —  01:00"));
		mHost.tap("Slow Roast, episode 2");
		// The tap brings up a new player on top, and that new player is the one checked.
		SPPlayerActivity next = (SPPlayerActivity) mHost.top();
		assertTrue(next.isPlaying());
		// 60 seconds becomes a duration of 60 × 1000 = 60000 ms.
		assertEquals(60000, next.getDuration());
	}

	@Test
	public void myInfoShowsTheUsersProfileAndOpensTheSPHomeOnIt() throws Exception {
		signIn();
		play("V1001");
		mHost.pass(2);
		mHost.tap(R.id.vgMyInfo);
		assertTrue(mHost.screen(), mHost.screen().endsWith("ivo — Ivo Lenz — Watched videos 1 — My info"));
		// The layer's button opens the SP home, signed in as the same user.
		mHost.tap(R.id.btnMyInfo);
		assertTrue(mHost.top() instanceof SPHomeActivity);
		assertTrue(mHost.screen(), mHost.screen().contains("Log out — ivo — Ivo Lenz"));
	}

	@Test
	public void shareFromThePlayerPostsTheVideoOnTheUsersFacebook() throws Exception {
		signIn();
		play("V1002");
		mHost.pass(2);
		mHost.tap(R.id.vgShare);
		// Share opens the service's feed dialog in the host's web view.
		assertTrue(mHost.webPage(), mHost.webPage().startsWith("http://m.facebook.com/dialog/feed?"));
		mHost.browse(); // the user shares on the service's page
		// The service handler records each post, and the first must carry the video's link and
		// title.
		Map<String, String> post = mHost.server().handler(SignInServices.class).posts().get(0);
		assertEquals("http://air.ralromex.com/V1002.vod?appkey=zimly", post.get("link"));
		assertEquals("Night Shift", post.get("name"));
		// No dialog is left open after sharing.
		assertEquals("[]", mHost.dialogs().toString());
	}

	@Test
	public void aGuestLogsInFromThePlayerAndWatchesOn() throws Exception {
		SPPlayerActivity player = play("V1001");
		mHost.pass(2);
		mHost.tap(R.id.vgMyInfo); // "Log in"
		// For a guest the my-info layer opens the sign-in choice: the one configured service and
		// Cancel.
		assertEquals("Facebook — Cancel", mHost.screen());
		mHost.tap("Facebook");
		mHost.browse();
		// Once signed in, the layer's label reads My info.
		assertEquals("My info", mHost.text(R.id.tvMyInfo));
		assertEquals("ivo", SPLoginManager.get(mApp).getCurrentUser().getNickname());
		mHost.pass(2);
		// The video goes on playing after the sign-in.
		assertTrue(player.isPlaying());
	}

	@Test
	public void aMembersOnlyVideoStopsAGuestAfterItsPreviewAndItsAlertLogsTheUserIn() throws Exception {
		mServer.membersOnly("V1001");
		SPPlayerActivity player = play("V1001");
		// Past the preview a members-only video stops for a guest.
		mHost.pass(91);
		assertFalse(player.isPlaying());
		assertEquals("Log in to watch this video. — Log in", mHost.screen());
		mHost.tap("Log in");
		mHost.tap("Facebook");
		mHost.browse();
		assertEquals("", mHost.screen()); // the alert has gone
		// Tapping the content shows the controls. Play must then resume past the preview.
		mHost.tap(R.id.vgContent);
		mHost.tap(R.id.ibPlayPause);
		mHost.pass(2);
		assertTrue(player.isPlaying());
		assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() > 90000);
	}
}
