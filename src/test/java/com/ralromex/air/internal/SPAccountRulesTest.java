/*
 * Checks the rules under the SP account without its screens. SPLoginManager keeps the token in
 * serialobject.dat in the app's files folder and restores the session from it. CustomURL sends
 * each kind of link to its dialog or activity. SPDataManager turns the API's error answers into
 * codes. Setup builds a ZimlyHost, whose SPApiServer answers the calls, and starts the SDK with no
 * SNS keys.
 */
package com.ralromex.air.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ralromex.air.activity.SPPlayerActivity;
import com.ralromex.air.common.CustomURL;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.dialog.SPAppDetailDialog;
import com.ralromex.air.internal.dialog.SPShareDialog;
import com.ralromex.air.internal.dialog.SPUserDetailDialog;
import com.ralromex.air.internal.dialog.SPVideoDetailDialog;
import com.ralromex.air.internal.dialog.SPVideoListDialog;
import com.ralromex.air.internal.dialog.SPViewerDialog;
import com.tortetro.util.sns.AccessToken;
import com.tortetro.zimly.host.SPApiServer;
import com.tortetro.zimly.host.ZimlyHost;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the SP account rests on: the login manager's token file, CustomURL's routes, the API's error answers. */
@RunWith(RobolectricTestRunner.class)
public class SPAccountRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application mApp = RuntimeEnvironment.getApplication();
	private ZimlyHost mHost;

	@Before
	public void startTheSdk() throws Exception {
		mHost = new ZimlyHost(folder.newFolder());
		SmartPlatform.get().start(mApp, new SPSettings("zimly", new HashMap<String, String[]>()), "ck-1001");
	}

	@Test
	public void theTokenFileGivesTheTokenBackAndAnUnreadableOneNoSession() throws Exception {
		SPUser user = new SPUser("500001", "ivo@example.org", "Ivo Lenz", "ivo", 0, 0, null, 0, 1, 1);
		// onLogin takes the token and the user together, and every token field is checked after
		// restore.
		SPLoginManager.get(mApp).onLogin(new AccessToken("tok-1", "500001", "Ivo Lenz", new String[] {"ivo"}, "sec-1", "TW"), user);
		mHost.settle(); // the login's refresh has saved the user and the token
		// After finish, the token read back must match what onLogin got, field by field: token,
		// secret, user id, name, first extra datum and type.
		SPLoginManager.get(mApp).finish();
		AccessToken read = SPLoginManager.get(mApp).getAccessToken();
		assertEquals("tok-1 sec-1 500001 Ivo Lenz ivo TW", read.getOauthToken() + " " + read.getOauthTokenSecret() + " "
				+ read.getUserId() + " " + read.getName() + " " + read.getExtraUserData()[0] + " " + read.getType());
		assertEquals("ivo", SPLoginManager.get(mApp).getCurrentUser().getNickname());

		mHost.settle(); // the restored login's refresh has saved them again
		// Overwriting the file with text that is no token leaves the next restore with no current
		// user.
		Files.write(new File(mApp.getFilesDir(), "serialobject.dat").toPath(), "not a token".getBytes());
		SPLoginManager.get(mApp).finish();
		assertNull(SPLoginManager.get(mApp).getCurrentUser());
	}

	@Test
	public void eachLinkKindOpensItsScreen() {
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		// Pairs each kind of link with the dialog class it must open. The episode and clip lists
		// share one dialog.
		String[][] links = {
			{"zimly://video_detail/open/V1001", SPVideoDetailDialog.class.getName()},
			{"zimly://app_detail/open/A201", SPAppDetailDialog.class.getName()},
			{"zimly://user_detail/open/200002", SPUserDetailDialog.class.getName()},
			{"zimly://episode_list/open/Harbour", SPVideoListDialog.class.getName()},
			{"zimly://clip_list/open/Harbour", SPVideoListDialog.class.getName()},
			{"zimly://video_share/open/V1001", SPShareDialog.class.getName()},
			{"zimly://viewer_list/open/V1001", SPViewerDialog.class.getName()},
		};
		for (String[] link : links) {
			assertEquals(link[0], true, new CustomURL().doCustomURL(page, null, link[0], "zimly"));
			assertEquals(link[0], link[1], ShadowDialog.getLatestDialog().getClass().getName());
			// Each dialog is dismissed before the next link is tried.
			ShadowDialog.getLatestDialog().dismiss();
		}
		// A player link starts SPPlayerActivity with the id as EXTRA_VIDEO_ID instead of opening a
		// dialog.
		new CustomURL().doCustomURL(page, null, "zimly://player/play/V1002", "zimly");
		Intent player = shadowOf(page).getNextStartedActivity();
		assertEquals(SPPlayerActivity.class.getName() + " V1002", player.getComponent().getClassName() + " "
				+ player.getStringExtra(SPPlayerActivity.EXTRA_VIDEO_ID));
		// A mailto link returns true and is passed on in an intent carrying the same data.
		assertEquals(true, new CustomURL().doCustomURL(page, null, "mailto:help@example.org", "zimly"));
		assertEquals("mailto:help@example.org", shadowOf(page).getNextStartedActivity().getDataString());
		// A link of another scheme returns false and starts nothing.
		assertEquals(false, new CustomURL().doCustomURL(page, null, "other://video_detail/open/V1001", "zimly"));
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void errorAnswersBecomeTheirCodes() {
		SPApiServer server = mHost.server().handler(SPApiServer.class);
		server.addUser("200002", "mara@example.org", "Mara Voss", "mara", "copper22", 1);
		server.addUser("200003", "ivo@example.org", "Ivo Lenz", "ivo", "harbour1", 1);
		SPDataManager data = SPDataManager.get();
		// A taken nickname gives ERROR_DUPLICATE_NICKNAME and a taken address
		// ERROR_DUPLICATE_EMAIL, each tried with the other field free.
		assertEquals(SPDataManager.ERROR_DUPLICATE_NICKNAME, data.addUser("200004", "Ivo", "mara", "ivo@lenz.example", "harbour1", 1));
		assertEquals(SPDataManager.ERROR_DUPLICATE_EMAIL, data.addUser("200004", "Ivo", "ivo2", "mara@example.org", "harbour1", 1));
		// The change and delete calls answer with plain numbers: -1 for a taken nickname, -2 for a
		// taken address, -3 for an unknown user.
		assertEquals(-1, data.changedUsernickName("200003", "mara"));
		assertEquals(-2, data.changeUserEmail("200003", "mara@example.org"));
		assertEquals(-3, data.deleteForUser("299999", 0));
		// getUserInfoByEmail gives 0 for a wrong password and -1 for an unknown address.
		// checkPassword gives 1 for the right password.
		assertEquals("0 -1 1", data.getUserInfoByEmail("mara@example.org", "copper23") + " "
				+ data.getUserInfoByEmail("nobody@example.org", "copper22") + " " + data.checkPassword("200002", "copper22"));
		// An unknown address gives -1 here too.
		assertEquals(-1, data.confirmEmail("nobody@example.org"));
	}
}
