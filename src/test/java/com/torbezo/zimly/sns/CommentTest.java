/*
 * Checks the comment screens against the fake SNS server: the feed with its "only me" and
 * "friends" filters and paging, a song's comment list, writing a comment, Facebook sign-in for the
 * friends filter, the age text of a comment, and DataManager's refresh of a song's comments. setUp
 * stores three comments of known ages (in seconds), two of them on "Copper Sky", and registers the
 * user's account. Screens are opened through start() and read through rows().
 */
package com.torbezo.zimly.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torbezo.zimly.R;
import com.tortetro.zimly.host.SignInServices;
import com.tortetro.zimly.host.SnsServer;
import com.tortetro.zimly.host.ZimlyHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private static final String ME = "user@example.com";
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private ZimlyHost mHost;
	private SnsServer mSns;
	/**
	 * Seconds since the epoch; the comment ages below are offsets from it.
	 */
	private final long mNow = System.currentTimeMillis() / 1000;

	@Before
	public void setUp() throws Exception {
		mHost = new ZimlyHost(mFolder.newFolder("media"));
		mSns = mHost.server().handler(SnsServer.class);
		shadowOf(AccountManager.get(mApp)).addAccount(new Account(ME, "com.google"));
		// Ann's Facebook id "100002" is the one the friends filter matches later.
		mSns.add("friend@example.com", "100002", "Ann", "Copper Sky", "Mara Voss", "Lovely tune", mNow - 600);
		mSns.add("other@example.com", "", "Bo", "Blue Hour", "Ivo Lenz", "Too slow", mNow - 7200);
		mSns.add(ME, "", "Me", "Copper Sky", "Mara Voss", "My favourite", mNow - 30);
	}

	@After
	public void tearDown() {
		mHost.settle();
	}

	private void start(Intent intent) throws ReflectiveOperationException {
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		mApp.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		mHost.startNext();
	}

	/** The list's rows without its "More" footer. */
	private List<String> rows() {
		List<String> rows = mHost.listRows();
		// Assumes the footer row is always there; an empty list would make subList(0, -1) throw.
		return rows.subList(0, rows.size() - 1);
	}

	@Test
	public void feedShowsEveryonesStoriesThenMine() throws Exception {
		start(new Intent(mApp, CommentActivity.class));
		// Newest first: 30 s shows as 1 minute, 7200 s as 3 hours and 600 s as 11 minutes,
		// matching the rounding checked in the date test.
		assertEquals(Arrays.asList("Copper Sky — Mara Voss — My favourite — 1 minute ago",
				"Blue Hour — Ivo Lenz — Too slow — 3 hours ago",
				"Copper Sky — Mara Voss — Lovely tune — 11 minutes ago"), rows());

		mHost.tapId(R.id.btn_header_read);
		mHost.tapId(R.id.btn_only_me);
		assertEquals("My stories", mHost.screen().split(" — ")[0]);
		assertEquals(Arrays.asList("Copper Sky — Mara Voss — My favourite — 1 minute ago"), rows());
	}

	@Test
	public void feedPagesBackUntilNoMore() throws Exception {
		for (int i = 1; i <= SnsServer.PAGE + 2; i++) {
			mSns.add("other@example.com", "", "Bo", "Song " + i, "Ivo Lenz", "Note " + i, mNow - 100 * i);
		}
		start(new Intent(mApp, CommentActivity.class));
		// With PAGE + 2 added to the three from setUp there are PAGE + 5 comments; the first page
		// shows PAGE of them.
		assertEquals(SnsServer.PAGE, rows().size());
		mHost.tap("More");
		// One "More" fetches the remaining 5.
		assertEquals(SnsServer.PAGE + 5, rows().size());
		mHost.tap("More");
		assertEquals("No more comments.", ShadowToast.getTextOfLatestToast());
		// With nothing left, a toast appears and the rows stay as they were.
		assertEquals(SnsServer.PAGE + 5, rows().size());
	}

	@Test
	public void writesCommentOnSongButNotAnEmptyOne() throws Exception {
		start(new Intent(mApp, CommentsForSongs.class).putExtra("title", "Copper Sky").putExtra("artist", "Mara Voss")
				.putExtra("album", "Harbour Lights"));
		// Rows read "text — age — name", and only the two comments on this title and artist
		// appear.
		assertEquals(Arrays.asList("My favourite — 1 minute ago — Me", "Lovely tune — 11 minutes ago — Ann"), rows());

		mHost.tapId(R.id.btn_header_write);
		mHost.startNext();
		mHost.tap("Send");
		assertEquals("Write something first.", ShadowToast.getTextOfLatestToast());
		// An empty comment is refused and the server still holds 3 comments.
		assertEquals(3, mSns.comments.size());

		mHost.type(R.id.et_name, "Mia");
		mHost.type(R.id.et_comment, "Sounds like summer");
		mHost.tap("Send");
		assertEquals("Comment sent.", ShadowToast.getTextOfLatestToast());
		assertEquals("the comment screen closes", CommentsForSongs.class, mHost.top().getClass());
		SnsServer.Comment written = mSns.comments.get(3);
		// The new comment takes the account, the typed name and text, and the title, artist and
		// album from the screen's extras.
		assertEquals(Arrays.asList(ME, "Mia", "Copper Sky", "Mara Voss", "Harbour Lights", "Sounds like summer"),
				Arrays.asList(written.account, written.name, written.title, written.artist, written.album, written.text));
	}

	@Test
	public void friendsFilterSignsInToFacebookAndOut() throws Exception {
		start(new Intent(mApp, CommentActivity.class));
		mHost.tapId(R.id.btn_header_read);
		mHost.tapId(R.id.btn_only_friend);
		mHost.startNext();
		// Asking for friends without a sign-in opens FacebookAuthActivity.
		assertEquals(FacebookAuthActivity.class, mHost.top().getClass());
		mHost.browse();
		assertEquals("the sign-in screen closes with its result", CommentActivity.class, mHost.top().getClass());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		assertEquals(SignInServices.FACEBOOK_NAME, prefs.getString("facebookDisplayName", null));
		assertEquals("100002,100003", prefs.getString("facebookFriends", null));

		mHost.tapId(R.id.btn_header_read);
		mHost.tapId(R.id.btn_only_friend);
		assertEquals("Friends' stories", mHost.screen().split(" — ")[0]);
		// Only Ann's comment shows, since her id 100002 is in the friend list.
		assertEquals(Arrays.asList("Copper Sky — Mara Voss — Lovely tune — 11 minutes ago"), rows());

		FacebookAuthActivity.clearLoginData(mApp);
		assertFalse(prefs.contains("facebookFriends"));
		mHost.tapId(R.id.btn_header_read);
		mHost.tapId(R.id.btn_only_friend);
		// After clearLoginData, the friends filter starts the sign-in screen again.
		assertEquals(FacebookAuthActivity.class.getName(),
				shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void datesCountMinutesAndHoursUpThenShowTheDay() {
		android.content.res.Resources res = mApp.getResources();
		int now = (int) (System.currentTimeMillis() / 1000);
		// Minutes round up: 0 s gives 1 minute, and 3590 s gives 59 + 1 = 60 minutes.
		assertEquals("1 minute ago", Comment.time2String(now, res));
		assertEquals("60 minutes ago", Comment.time2String(now - 3590, res));
		// From 3600 s on it counts hours the same way: 3600 gives 1 + 1 = 2 hours, and 86390 gives
		// 23 + 1 = 24 hours.
		assertEquals("2 hours ago", Comment.time2String(now - 3600, res));
		assertEquals("24 hours ago", Comment.time2String(now - 86390, res));
		// At 86400 s and beyond, the comment's date is shown using Date.toLocaleString.
		assertEquals(new java.util.Date((now - 86400) * 1000L).toLocaleString(), Comment.time2String(now - 86400, res));
	}

	@Test
	public void songsCommentsStayNewestFirstAfterARefresh() {
		ArrayList<Comment> list = new ArrayList<>();
		DataManager data = new DataManager(mApp);
		assertEquals(1, data.getCommentsForSongs(list, "Copper Sky", "", "Mara Voss", "en", 0, 0, 1, null));
		mSns.add("friend@example.com", "100002", "Ann", "Copper Sky", "Mara Voss", "Again", mNow);
		// Passing the id of the list's first, newest comment puts the new comment at the front.
		assertEquals(1, data.getCommentsForSongs(list, "Copper Sky", "", "Mara Voss", "en", 0, list.get(0).getId(), 1, null));
		List<String> texts = new ArrayList<>();
		for (Comment c : list) {
			texts.add(c.getComment());
		}
		assertEquals(Arrays.asList("Again", "My favourite", "Lovely tune"), texts);
		// With the last comment's id and 1 as the fifth argument, the call returns 0.
		assertEquals(0, data.getCommentsForSongs(list, "Copper Sky", "", "Mara Voss", "en", 1, list.get(2).getId(), 1, null));
	}
}
