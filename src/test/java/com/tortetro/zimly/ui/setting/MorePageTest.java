/*
 * Drives the app through a ZimlyHost on a temporary music folder, opening the drawer's More page
 * and tapping its rows, then checks what each tap shows or sends: titles, form errors, toasts,
 * dialogs, intents sent outside the app, and the requests the local mail handler received. begin
 * and openMorePage are static so that other screen tests reuse the same start sequence. signIn
 * writes a saved Facebook connection into the app's preferences, so it must run before the app
 * starts, as the Facebook test does before openMorePage. lastMail reads the newest request in the
 * MailApi handler's outbox.
 */
package com.tortetro.zimly.ui.setting;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.tortetro.zimly.App;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.host.MailApi;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.network.RendezConnector;
import com.tortetro.zimly.ui.connection.ConnectionInfo;
import com.tortetro.zimly.ui.connection.Server;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's More page and what its entries open. */
@RunWith(RobolectricTestRunner.class)
public class MorePageTest {
	/**
	 * Each test gets fresh Music and PC folders, removed when it ends.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void feedbackChecksTheSendersAddressThenMailsTheMessage() throws Exception {
		ZimlyHost host = openMorePage();
		// Lists are compared in order, so this also fixes the order of the rows.
		assertEquals("no Facebook entry without a Facebook sign-in",
				Arrays.asList("Settings", "Feedback", "Invite friends", "Rate this app", "DMCA", "Tutorial"),
				host.shownRows());

		host.tap("Feedback");
		assertEquals("Feedback", host.title());
		host.type("Message", "Shuffle could remember my last album.");
		// With no sender address the form stays open and shows exactly one error.
		host.tap("Send");
		assertEquals(Collections.singletonList("Please enter a valid e-mail address."), host.errors());

		// The message typed before the failed send is kept, as the mail's content shows below.
		host.type("Your e-mail address", "mara@mail.example");
		host.tap("Send");
		assertEquals("Sent. Thank you!", host.toast());
		assertEquals("the form closes", "More", host.title());
		// Only the newest outbox entry is read, so mails from earlier requests in the same run
		// don't matter.
		MailApi.Mail mail = lastMail(host);
		assertEquals("send", mail.kind);
		// The "send" request carries the sender as userId and the text as content.
		assertEquals("mara@mail.example", mail.fields.getString("userId"));
		assertEquals("Shuffle could remember my last album.", mail.fields.getString("content"));
	}

	@Test
	public void inviteChecksTheFriendsAddressThenMailsTheInvitation() throws Exception {
		ZimlyHost host = openMorePage();

		host.tap("Invite friends");
		assertEquals("Invite friends", host.title());
		// This address has no "@", so the form refuses it even though the sender's address is
		// valid.
		host.type("Friend's e-mail address", "ivo.mail.example");
		host.type("Your e-mail address", "mara@mail.example");
		host.tap("Send");
		assertEquals(Collections.singletonList("Please enter a valid e-mail address."), host.errors());

		host.type("Friend's e-mail address", "ivo@mail.example");
		host.type("Message", "Try this player.");
		host.tap("Send");
		assertEquals("Sent. Thank you!", host.toast());
		MailApi.Mail mail = lastMail(host);
		// An invitation goes out as "sendInviteLink" with to, from and message fields rather than
		// as a plain send.
		assertEquals("sendInviteLink", mail.kind);
		assertEquals("ivo@mail.example", mail.fields.getString("to"));
		assertEquals("mara@mail.example", mail.fields.getString("from"));
		assertEquals("Try this player.", mail.fields.getString("message"));
	}

	@Test
	public void postsToFacebookForAFacebookSignIn() throws Exception {
		// The host is built here rather than by openMorePage because the sign-in has to be saved
		// before the app starts.
		ZimlyHost host = new ZimlyHost(folder.newFolder("Music"));
		signIn(host, folder.newFolder("PC"), true);
		openMorePage(host);
		assertEquals(Arrays.asList("Settings", "Share on Facebook", "Feedback", "Invite friends", "Rate this app",
				"DMCA", "Tutorial"), host.shownRows());

		host.tap("Share on Facebook");
		// Once the tap returns, only the result dialog is left, given as message and button joined
		// by " — ".
		assertEquals("the progress gives way to the result",
				Collections.singletonList("Posted to Facebook. — OK"), host.dialogs());
		host.tap("OK");
		assertEquals(Collections.emptyList(), host.dialogs());
	}

	@Test
	public void rateOpensTheStorePage() throws Exception {
		ZimlyHost host = openMorePage();

		host.tap("Rate this app");
		// The store intent is the newest one the host recorded as leaving the app.
		Intent store = host.outside().get(host.outside().size() - 1);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.torbezo.zimly", store.getDataString());
	}

	@Test
	public void dmcaAndTutorialOpenTheirWebPages() throws Exception {
		ZimlyHost host = openMorePage();

		host.tap("DMCA");
		assertEquals("DMCA", host.title());
		// Compared with MoreActivity's own constants, so the test follows any change to those
		// addresses.
		assertEquals(MoreActivity.DMCA_URL, host.webPage());
		// Back returns to the More page, where the Tutorial row can be tapped.
		host.back();
		host.tap("Tutorial");
		assertEquals("Tutorial", host.title());
		assertEquals(MoreActivity.TUTORIAL_URL, host.webPage());
	}

	/** Starts the app and puts the first-start tip and the cast hint away. */
	public static void begin(ZimlyHost host) throws Exception {
		host.start();
		host.tickDialogBox();
		host.pass(2);
		host.closeDialogs();
	}

	/** Starts the app and opens the More page. */
	static ZimlyHost openMorePage(ZimlyHost host) throws Exception {
		begin(host);
		host.openDrawer();
		host.tap("More");
		return host;
	}

	private ZimlyHost openMorePage() throws Exception {
		return openMorePage(new ZimlyHost(folder.newFolder("Music")));
	}

	private static MailApi.Mail lastMail(ZimlyHost host) {
		// handler finds the MailApi mounted on the current local server and throws if none is
		// mounted.
		List<MailApi.Mail> outbox = host.server().handler(MailApi.class).outbox();
		// On an empty outbox get(-1) throws IndexOutOfBoundsException instead of failing an
		// assertion.
		return outbox.get(outbox.size() - 1);
	}

	/**
	 * The user signed in with Facebook before (as the connection screen does it) to the PC server on the folder,
	 * the remote connection on or off.
	 */
	static void signIn(ZimlyHost host, File pc, boolean enable) throws JSONException {
		host.startPc(pc, null);
		// The relay's answer to a Facebook sign-in holds a list of device auth entries, and the
		// first entry's token is used.
		String token = new JSONObject(RendezConnector.authenticate(App.sDeviceId, "facebook", "facebook-access-token"))
				.getJSONArray("deviceAuthInfoList").getJSONObject(0).getString("authToken");
		List<Server> servers = new ArrayList<>();
		// Fills the list with the streaming servers the token can reach, and get(0) below throws
		// if it is empty.
		RendezConnector.getStreamingServers(token, servers);
		ConnectionInfo info = new ConnectionInfo("Facebook Test User", token, null, 1, servers.get(0));
		// This flag is the remote connection being on or off.
		info.enable = enable;
		// Saved under ConnectionInfo's class name in DataService's preferences file. commit writes
		// at once, so the value is in place before the app starts.
		RuntimeEnvironment.getApplication().getSharedPreferences(DataService.class.getName(), Context.MODE_PRIVATE)
				.edit().putString(ConnectionInfo.class.getName(), info.toString()).commit();
	}
}
