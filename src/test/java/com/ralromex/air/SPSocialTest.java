/*
 * Robolectric tests that drive the SP SDK's social features as a user would: picking a service in
 * SPLoginDialog, finishing that service's page, signing up with SP, then sharing videos and live
 * programmes, listing and inviting friends, and viewing or logging out of the linked account. Each
 * test gets a fresh ZimlyHost whose local servers answer the services' requests. Its SPApiServer
 * handler keeps the SP accounts, and its SignInServices handler records every post a service
 * receives; the tests read both back. They also compare these with what SPLoginManager.get(mApp)
 * holds on the client. Screens are compared as ZimlyHost renders them, the visible texts joined by
 * " — ".
 */
package com.ralromex.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.dialog.SPLoginDialog;
import com.ralromex.air.internal.SPChannelManager;
import com.ralromex.air.internal.SPLoginManager;
import com.tortetro.zimly.host.LocalServer;
import com.tortetro.zimly.host.SPApiServer;
import com.tortetro.zimly.host.SPLaunch;
import com.tortetro.zimly.host.SignInServices;
import com.tortetro.zimly.host.ZimlyHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SP SDK's social jobs from the README's example on: sign-in with a sign-in service, share, friends. */
@RunWith(RobolectricTestRunner.class)
public class SPSocialTest {
	/**
	 * A new directory per test is handed to ZimlyHost in openTheSPHome, so each test's host starts
	 * from its own folder.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application mApp = RuntimeEnvironment.getApplication();
	private ZimlyHost mHost;

	@Before
	public void openTheSPHome() throws Exception {
		// The host is built before SPLaunch.example runs, and startNext then brings up the screen
		// that launch asked for; every later tap acts on that screen.
		mHost = new ZimlyHost(folder.newFolder());
		SPLaunch.example(mApp);
		mHost.startNext();
	}

	@Test
	public void facebookSignInSignsTheUserUpAndACancelledOneChangesNothing() throws Exception {
		List<SPUser> signedIn = new ArrayList<>();
		// The listener records each user the dialog reports, so a completed sign-in can be told
		// from one abandoned on the service's page.
		mHost.show(new SPLoginDialog(mHost.top(), (context, user) -> signedIn.add(user)));
		assertEquals("Facebook — Twitter — Nate — me2day — Yozm — Cancel", mHost.screen());
		mHost.tap("Facebook");
		mHost.back(); // the user leaves the service's sign-in page
		// Backing out returns to the chooser; the three checks below confirm no listener call, no
		// client-side user and no SP account for the Facebook id.
		assertEquals("Facebook — Twitter — Nate — me2day — Yozm — Cancel", mHost.screen());
		assertTrue(signedIn.isEmpty());
		assertNull(SPLoginManager.get(mApp).getCurrentUser());
		assertNull(mHost.server().handler(SPApiServer.class).user(SignInServices.FACEBOOK_ID));

		mHost.tap("Facebook");
		signUpWithFacebook();
		// Facebook accounts are stored under the bare service id, while the other services'
		// accounts below carry a two-letter prefix such as tw or nt.
		SPApiServer.User user = mHost.server().handler(SPApiServer.class).user(SignInServices.FACEBOOK_ID);
		assertEquals("fbuser", user.nickName);
		assertEquals("sp-fbuser@mail.example", user.email);
		assertEquals(SPUser.TYPE_FACEBOOK, user.snsType);
		assertEquals(1, signedIn.size());
		assertEquals("fbuser", signedIn.get(0).getNickname());
		assertEquals(signedIn.get(0), SPLoginManager.get(mApp).getCurrentUser());
		// The token's type is looked up in SPSettings.LoginType at the account's snsType, so
		// client token and server account must agree on the service.
		assertEquals(SPSettings.LoginType[user.snsType], SPLoginManager.get(mApp).getAccessToken().getType());
		// After sign-up the home list of top users shows the new nickname.
		assertTrue(mHost.screen(), mHost.screen().contains("Top users — fbuser"));
	}

	@Test
	public void twitterSignInSignsTheUserUpAndFindsTheirFriends() throws Exception {
		// A null listener: the dialog must still finish sign-in and sign-up with no one to report
		// to.
		mHost.show(new SPLoginDialog(mHost.top(), null));
		mHost.tap("Twitter");
		mHost.browse(); // Twitter signs its test user in and sends the browser to the callback with a verifier
		assertEquals("Sign up — " + SignInServices.TWITTER_NAME + " — Terms of use  and  Privacy policy — Submit", mHost.screen());
		mHost.tap("Submit"); // the screen name is too long for a nickname
		// Submitting the page as shown fails the nickname check of 3 to 15 characters; twuser, six
		// characters, passes it below.
		assertTrue(mHost.screen(), mHost.screen().contains("A nickname has 3 to 15 characters."));
		signUp("twuser");
		SPApiServer.User user = mHost.server().handler(SPApiServer.class).user("tw" + SignInServices.TWITTER_ID);
		assertEquals(SPUser.TYPE_TWITTER, user.snsType);
		assertEquals("twuser", SPLoginManager.get(mApp).getCurrentUser().getNickname());
		assertEquals("TW", SPLoginManager.get(mApp).getAccessToken().getType());
		// Friends are fetched from the service once signed in, and the first is the service's test
		// friend.
		assertEquals(SignInServices.TWITTER_FRIEND, SPLoginManager.get(mApp).getSnsFriends().get(0).getId());

		mHost.tap("Recommend");
		mHost.tapWebLink("zimly://video_share/open/V1002"); // signed in: the share dialog of the user's service
		mHost.type(R.id.etMessage, ""); // an empty message: the hash tag and the link alone
		mHost.tap("Share");
		// With an empty message the status holds only the spaces, the #SP hash tag and the link,
		// whose .vod ending marks a video.
		assertEquals("  #SP http://share-link.example/V1002.vod?appkey=zimly",
				mHost.server().handler(SignInServices.class).posts().get(0).get("status"));
	}

	@Test
	public void aLiveProgrammeIsSharedFromThePlayerByItsChannelLink() throws Exception {
		// The programme began ten minutes ago (600000 ms) and lasts 3600 s, so it is on air when
		// the player opens channel C01.
		long start = System.currentTimeMillis() - 600000;
		mHost.server().handler(SPApiServer.class).addProgramme("C01", "P101", "Garden Hour", start, 3600);
		mHost.show(new SPLoginDialog(mHost.top(), null));
		mHost.tap("Twitter");
		mHost.browse();
		signUp("twuser");
		// startPlayer asks for the player screen, startNext opens it, and pass(2) lets two seconds
		// of playback run before the share button is tapped.
		SmartPlatform.get().startPlayer(mHost.top(), "C01");
		mHost.startNext();
		mHost.pass(2);
		mHost.tap(R.id.vgShare);
		mHost.type(R.id.etMessage, "");
		mHost.tap("Share");
		// A live share link joins the channel id, the programme's start as
		// SPChannelManager.timeToString formats it, and the programme id, ending in .rt.
		assertEquals("  #SP http://share-link.example/C01/" + SPChannelManager.timeToString(start) + "/P101.rt?appkey=zimly",
				mHost.server().handler(SignInServices.class).posts().get(0).get("status")); // channel, start, programme
	}

	@Test
	public void nateSignInSignsTheUserUpAndSharesAVideoAndAClip() throws Exception {
		mHost.show(new SPLoginDialog(mHost.top(), null));
		mHost.tap("Nate");
		mHost.browse(); // Nate signs its test user in and sends the browser to the callback with a verifier
		// Nate's sign-up page shows both the account name and its id.
		assertEquals("Sign up — " + SignInServices.NATE_NAME + " — " + SignInServices.NATE_ID + " — Terms of use  and  Privacy policy — Submit", mHost.screen());
		signUp("ntuser");
		assertEquals(SPUser.TYPE_NATE, mHost.server().handler(SPApiServer.class).user("nt" + SignInServices.NATE_ID).snsType);
		assertEquals("NT", SPLoginManager.get(mApp).getAccessToken().getType());
		assertEquals(SignInServices.NATE_FRIEND, SPLoginManager.get(mApp).getSnsFriends().get(0).getId());

		mHost.tap("Recommend");
		mHost.tapWebLink("zimly://video_share/open/V1002");
		mHost.type(R.id.etMessage, "Watch this");
		mHost.tap("Share");
		// Nate takes the comment and the link as separate fields rather than one status line.
		java.util.Map<String, String> post = mHost.server().handler(SignInServices.class).posts().get(0);
		assertEquals("Watch this", post.get("recmd_cmnt"));
		assertEquals("http://share-link.example/V1002.vod?appkey=zimly", post.get("link_url"));

		// clipOf ties V1001 to programme P500, which changes its link ending from .vod to .tv.
		mHost.server().handler(SPApiServer.class).clipOf("V1001", "P500"); // a clip of a programme: its .tv link
		mHost.tapWebLink("zimly://video_share/open/V1001");
		mHost.tap("Share");
		assertEquals("http://share-link.example/V1001.tv?appkey=zimly",
				mHost.server().handler(SignInServices.class).posts().get(1).get("link_url"));

		// Mounting this handler makes Nate's endpoint answer 503, so the third share fails and the
		// SDK shows an error dialog instead.
		mHost.server().mount("openapi.nate.com", "/OApi/RestApiSSL/CY/", exchange -> LocalServer.reply(exchange, 503, "text/plain", "busy"));
		mHost.tapWebLink("zimly://video_share/open/V1002");
		mHost.tap("Share"); // Nate fails to take it
		assertTrue(mHost.dialogs().toString(), mHost.dialogs().toString().contains("The message could not be sent."));
	}

	@Test
	public void me2daySignInSignsTheUserUpAndSharesAVideo() throws Exception {
		mHost.show(new SPLoginDialog(mHost.top(), null));
		mHost.tap("me2day");
		mHost.browse(); // the test user accepts on me2day's page, which tells the dialog's script so
		// me2day's sign-up page shows only the account id.
		assertEquals("Sign up — " + SignInServices.ME2DAY_ID + " — Terms of use  and  Privacy policy — Submit", mHost.screen());
		signUp("mduser");
		assertEquals(SPUser.TYPE_ME2DAY, mHost.server().handler(SPApiServer.class).user("md" + SignInServices.ME2DAY_ID).snsType);
		assertEquals("MD", SPLoginManager.get(mApp).getAccessToken().getType());
		assertEquals(SignInServices.ME2DAY_FRIEND, SPLoginManager.get(mApp).getSnsFriends().get(0).getId());

		mHost.tap("Recommend");
		mHost.tapWebLink("zimly://video_share/open/V1002");
		mHost.type(R.id.etMessage, "Watch this");
		mHost.tap("Share");
		java.util.Map<String, String> post = mHost.server().handler(SignInServices.class).posts().get(0);
		assertEquals("\"Watch this\":http://share-link.example/V1002.vod?appkey=zimly", post.get("post[body]")); // me2day's link form
		// Tags go in a field of their own, with a leading space.
		assertEquals(" #SP", post.get("post[tags]"));
	}

	@Test
	public void yozmSignInSignsTheUserUpAndSharesAVideo() throws Exception {
		mHost.show(new SPLoginDialog(mHost.top(), null));
		mHost.tap("Yozm");
		mHost.browse(); // Yozm's page shows the verifier, which the dialog's script reads
		assertEquals("Sign up — " + SignInServices.YOZM_ID + " — Terms of use  and  Privacy policy — Submit", mHost.screen());
		signUp("yzuser");
		assertEquals(SPUser.TYPE_YOZM, mHost.server().handler(SPApiServer.class).user("yz" + SignInServices.YOZM_ID).snsType);
		assertEquals("YZ", SPLoginManager.get(mApp).getAccessToken().getType());

		mHost.tap("Recommend");
		mHost.tapWebLink("zimly://video_share/open/V1002");
		mHost.type(R.id.etMessage, "Watch this");
		mHost.tap("Share");
		// Yozm's link uses a different link host from the other services' shares.
		assertEquals("<Watch this:http://share.example/V1002.vod?appkey=zimly>", // Yozm's link form
				mHost.server().handler(SignInServices.class).posts().get(0).get("message"));
	}

	@Test
	public void theFriendsTabListsFriendsOnSPAndInvitesTheOthers() throws Exception {
		// The first of the test user's Facebook friends is registered on SP before sign-in, so the
		// lookup after sign-in finds that account.
		mHost.server().handler(SPApiServer.class).addUser(SignInServices.FRIENDS.get(0), "friendone@mail.example", "friendone",
				"friendone", "", SPUser.TYPE_FACEBOOK);
		mHost.tap("Friends");
		// tapRowButton taps the button labelled Facebook in the row labelled Facebook.
		mHost.tapRowButton("Facebook", "Facebook");
		signUpWithFacebook();
		// the test user's Facebook friends: one uses SP, the other is invited
		assertTrue(mHost.screen(), mHost.screen().contains("Invite friends — My friends — friendone"));
		mHost.tap("Invite friends");
		assertEquals("Invite friends — Friend 100003 — Invite", mHost.screen());
		mHost.tapRowButton("Friend 100003", "Invite");
		// Facebook invites go through the service's send dialog in the web view, not a direct
		// post.
		assertTrue(mHost.webPage(), mHost.webPage().startsWith("http://www.facebook.com/dialog/send?"));
		mHost.browse(); // the user sends the message on the service's page
		// Once sent, the row loses its Invite button.
		assertEquals("Invite friends — Friend 100003", mHost.screen());
		List<java.util.Map<String, String>> sent = mHost.server().handler(SignInServices.class).posts();
		// The service recorded the recipient's id and the invite text.
		assertEquals("100003", sent.get(0).get("to"));
		assertEquals("Invite", sent.get(0).get("description"));
	}

	@Test
	public void theFriendsTabListsAYozmUsersFriendOnSP() throws Exception {
		// The friend is stored under yz plus the Yozm id, the same prefix the signed-in user gets.
		mHost.server().handler(SPApiServer.class).addUser("yz" + SignInServices.YOZM_FRIEND, "yzfriend@mail.example",
				"yzfriend", "yzfriend", "", SPUser.TYPE_YOZM);
		mHost.tap("Friends");
		mHost.tapRowButton("Yozm", "Yozm");
		mHost.browse();
		signUp("yzuser");
		// the friend's row of Yozm's HTML list, looked up on SP by her Yozm id
		assertEquals(SignInServices.YOZM_FRIEND, SPLoginManager.get(mApp).getSnsFriends().get(0).getId());
		// The matched friend is listed under My friends.
		assertTrue(mHost.screen(), mHost.screen().contains("My friends — yzfriend"));
	}

	@Test
	public void aTwitterUserInvitesAFriendByDirectMessage() throws Exception {
		mHost.tap("Friends");
		mHost.tapRowButton("Twitter", "Twitter");
		mHost.browse();
		signUp("twuser");
		mHost.tap("Invite friends");
		// No web page opens for a Twitter invite; tapping Invite sends the direct message at once
		// and removes the button.
		assertEquals("Invite friends — Twitter Friend — Invite", mHost.screen());
		mHost.tapRowButton("Twitter Friend", "Invite");
		assertEquals("Invite friends — Twitter Friend", mHost.screen());
		java.util.Map<String, String> message = mHost.server().handler(SignInServices.class).posts().get(0);
		// The direct message goes to the friend's Twitter id, with the invite text, two spaces and
		// the SP portal link.
		assertEquals(SignInServices.TWITTER_FRIEND, message.get("user_id"));
		assertEquals("Invite  http://sp.portal.example", message.get("text"));
	}

	@Test
	public void aNateUserInvitesABuddyByNote() throws Exception {
		mHost.tap("Friends");
		mHost.tapRowButton("Nate", "Nate");
		mHost.browse();
		signUp("ntuser");
		mHost.tap("Invite friends");
		// As with Twitter, the invite is posted at once, here as a Nate note.
		mHost.tapRowButton("Nate Buddy", "Invite");
		java.util.Map<String, String> note = mHost.server().handler(SignInServices.class).posts().get(0);
		assertEquals("\"Nate Buddy\"<" + SignInServices.NATE_FRIEND + ">", note.get("ref")); // Nate's recipient form
		assertEquals("Invite  http://sp.portal.example", note.get("body"));
	}

	@Test
	public void myInfoShowsTheLinkedFacebookProfileAndLogsItOut() throws Exception {
		mHost.tap("My info");
		mHost.tap("Facebook");
		signUpWithFacebook();
		// My info shows the log-out button, the nickname and the linked Facebook account's name.
		assertTrue(mHost.screen(), mHost.screen().contains("Log out — fbuser — " + SignInServices.FACEBOOK_NAME));
		mHost.tapRowButton("Profile", "Profile"); // the Facebook profile of the linked account
		// The profile page is opened by the account's Facebook id.
		assertEquals("http://m.facebook.com/#!/profile.php?v=info&id=" + SignInServices.FACEBOOK_ID, mHost.webPage());
		mHost.back();
		mHost.tap("Log out");
		// Logging out asks for confirmation first.
		assertEquals("Log out? — Yes — No", mHost.screen());
		mHost.tap("Yes");
		// After Yes the page returns to the sign-in choices and the client forgets the user.
		assertTrue(mHost.screen(), mHost.screen().contains("My info — Facebook — Twitter — Nate — me2day — Yozm — Or log in with your SP account"));
		assertNull(SPLoginManager.get(mApp).getCurrentUser());
	}

	@Test
	public void myInfoShowsTheLinkedTwitterProfileByItsScreenName() throws Exception {
		mHost.tap("My info");
		mHost.tap("Twitter");
		mHost.browse();
		signUp("twuser");
		mHost.tapRowButton("Profile", "Profile"); // the screen name is looked up by the account's Twitter id
		assertEquals("https://api.twitter.com/" + SignInServices.TWITTER_NAME, mHost.webPage());

		mHost.back();
		// With the Twitter lookup answering 503, the screen name cannot be resolved.
		mHost.server().mount("api.twitter.com", "/1/users/show.json", exchange -> LocalServer.reply(exchange, 503, "text/plain", "busy"));
		mHost.tapRowButton("Profile", "Profile"); // the lookup fails
		android.app.Dialog profile = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The profile dialog hides its progress view and loads the common error string into its
		// web view with loadDataWithBaseURL.
		assertFalse(profile.findViewById(R.id.vgProgress).isShown());
		assertEquals(mApp.getString(R.string.sp_common_error1), org.robolectric.Shadows.shadowOf(
				(android.webkit.WebView) profile.findViewById(R.id.wvContent)).getLastLoadDataWithBaseURL().data);
	}

	/** On the sign-up page, the user signs up with SP under the nickname. */
	private void signUp(String nickname) throws Exception {
		mHost.type(R.id.etNickName, nickname);
		mHost.type(R.id.etEmail, "sp-" + nickname + "@mail.example"); // a hyphen is valid in an address
		mHost.type(R.id.etPasswd, "secret7");
		mHost.tap("Submit");
	}

	/** On Facebook's sign-in page, the service signs its test user in, and the user signs up with SP. */
	private void signUpWithFacebook() throws Exception {
		mHost.browse(); // the service signs its test user in and sends the browser to the callback
		// Unlike the other services, Facebook's sign-up page shows no account name or id.
		assertEquals("Sign up — Terms of use  and  Privacy policy — Submit", mHost.screen());
		signUp("fbuser");
	}

	@Test
	public void aVideoPageSharesTheVideoOnFacebookOnceSignedIn() throws Exception {
		mHost.tap("Recommend");
		String video = "V1002";
		mHost.tapWebLink("zimly://video_share/open/" + video); // the share link of a video on the SP page
		// Not yet signed in, sharing first shows the service chooser.
		assertEquals("Facebook — Twitter — Nate — me2day — Yozm — Cancel", mHost.screen());
		mHost.tap("Facebook");
		signUpWithFacebook();
		// After sign-up the share carries on in Facebook's feed dialog in the web view.
		assertTrue(mHost.webPage(), mHost.webPage().startsWith("http://m.facebook.com/dialog/feed?"));
		mHost.browse(); // the user shares on the service's page
		List<java.util.Map<String, String>> posts = mHost.server().handler(SignInServices.class).posts();
		assertEquals(1, posts.size());
		// The posted link is the video's .vod link and the name is the title the server holds for
		// V1002.
		assertEquals("http://air.ralromex.com/" + video + ".vod?appkey=zimly", posts.get(0).get("link"));
		assertEquals("Night Shift", posts.get(0).get("name"));
		assertTrue(mHost.webPage().contains("recommVODList")); // the share page has closed
	}
}
