/*
 * Drives the SP SDK's My info tab end to end inside a ZimlyHost, whose SPApiServer handler holds
 * the user records the screens read and change. Each test starts from openMyInfo, which seeds one
 * email-and-password user and opens the SP home on My info. signIn adds a second user under the
 * test Facebook id and signs in with it, and settings goes on from there to the settings screen.
 * Tests tap texts or view ids and type into fields. They then check the screen text the host
 * renders, with its parts joined by " — ", and the record the server keeps.
 */
package com.ralromex.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralromex.air.activity.SPHomeActivity;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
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

/** The SP SDK's own account, from the My info tab: sign-in with an e-mail and password, sign-up, the settings. */
@RunWith(RobolectricTestRunner.class)
public class SPAccountTest {
	/**
	 * Each test gets a new temporary folder for its host to work in.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application mApp = RuntimeEnvironment.getApplication();
	private ZimlyHost mHost;
	private SPApiServer mServer;

	@Before
	public void openMyInfo() throws Exception {
		mHost = new ZimlyHost(folder.newFolder());
		mServer = mHost.server().handler(SPApiServer.class);
		// The seeded email account for the email sign-in and duplicate tests. The Facebook user is
		// added only in signIn, so tests that never call it meet Facebook as a new user.
		mServer.addUser("200002", "mara@example.org", "Mara Voss", "mara", "copper22", 1);
		open();
	}

	/** The host app (with Facebook's keys) opens the SP home on My info. */
	private void open() throws ReflectiveOperationException {
		Map<String, String[]> sns = new HashMap<>();
		// Registers keys under "FB" only, so Facebook is the sign-in service these tests tap.
		sns.put("FB", new String[] {"fb-zimly", "", "http://callback.zimly.example/fb"});
		// The SDK is started before its home is opened, and theSignInSurvivesARestartUntilLogout
		// repeats both calls after each stop.
		SmartPlatform.get().start(mApp, new SPSettings("zimly", sns), "ck-1001");
		SmartPlatform.get().startTvingAir(mApp, SPHomeActivity.TARGET_MYINFO);
		// startNext brings up the activity the SDK has just asked for, which becomes the screen
		// the test acts on.
		mHost.startNext();
	}

	/** Facebook's test user, who has an SP account, signs in with Facebook. */
	private void signIn() throws Exception {
		// Added here and not in setup, so only tests that call signIn find an account behind the
		// Facebook sign-in. The others are sent to the sign-up form.
		mServer.addUser(SignInServices.FACEBOOK_ID, "ivo@example.org", SignInServices.FACEBOOK_NAME, "ivo", "harbour1", 0);
		mHost.tap("Facebook");
		// browse completes the sign-in page shown in the host's browser.
		mHost.browse();
	}

	/** Opens the settings of the signed-in user. */
	private void settings() throws Exception {
		signIn();
		mHost.tap("Settings");
	}

	@Test
	public void emailSignInRefusesAWrongPasswordThenLinksAnSnsAccount() throws Exception {
		// Opens the email login form from My info.
		mHost.tapId(R.id.rvTvingLogin);
		mHost.type(R.id.etEmail, "mara@example.org");
		mHost.type(R.id.etPasswd, "copper23");
		mHost.tap("Log in");
		// A password one character off leaves the user signed out, with an error dialog that must
		// be closed before retrying.
		assertEquals("The e-mail address or password is wrong. — OK", mHost.screen());
		mHost.tap("OK");
		mHost.type(R.id.etPasswd, "copper22");
		mHost.tap("Log in");
		// After the right password, the SDK asks for an SNS account to link before the sign-in
		// ends.
		assertTrue(mHost.screen(), mHost.screen().startsWith("Link your account — Facebook"));
		mHost.tap("Facebook");
		mHost.browse();
		assertTrue(mHost.screen(), mHost.screen().contains("Log out — mara — Mara Voss"));
		// Linking stores the email account's address on the record of the Facebook id.
		assertEquals("mara@example.org", mServer.user(SignInServices.FACEBOOK_ID).email);
	}

	@Test
	public void forgottenPasswordSendsAMail() throws Exception {
		mHost.tapId(R.id.rvTvingLogin);
		mHost.tapId(R.id.rvLostPass);
		assertEquals("Forgot your password? — Submit", mHost.screen());
		mHost.type(R.id.etEmail, "mara@example.org");
		mHost.tap("Submit");
		assertEquals("A mail to change your password has been sent. — OK", mHost.screen());
		// The server records each address a reset mail went to, and exactly one is expected.
		assertEquals("[mara@example.org]", mServer.mails().toString());
	}

	@Test
	public void signUpAfterFacebookRefusesAnEmailAlreadyUsed() throws Exception {
		// With no account under the Facebook id, the Facebook sign-in leads to the sign-up form.
		mHost.tap("Facebook");
		mHost.browse();
		mHost.type(R.id.etNickName, "ivo");
		mHost.type(R.id.etEmail, "mara@example.org");
		mHost.type(R.id.etPasswd, "harbour1");
		mHost.tap("Submit");
		// The seeded user's address is refused. The form keeps the other fields, so only the email
		// is typed again.
		assertTrue(mHost.screen(), mHost.screen().contains("This e-mail address is already used."));
		mHost.type(R.id.etEmail, "ivo@example.org");
		mHost.tap("Submit");
		assertEquals("ivo@example.org", mServer.user(SignInServices.FACEBOOK_ID).email);
		assertTrue(mHost.screen(), mHost.screen().contains("Log out — ivo — " + SignInServices.FACEBOOK_NAME));
	}

	@Test
	public void settingsChangeTheNickname() throws Exception {
		settings();
		// Tapping the nickname shown in settings opens its edit form.
		mHost.tap("ivo");
		mHost.type(R.id.etNickname, "mara");
		mHost.tap("Submit");
		// The seeded user's nickname is refused as a duplicate.
		assertTrue(mHost.screen(), mHost.screen().contains("This nickname is already used."));
		mHost.type(R.id.etNickname, "ivo_lenz");
		mHost.tap("Submit");
		assertEquals("Settings — ivo_lenz — ivo@example.org — Change password — Log out — Leave SP", mHost.screen());
		assertEquals("ivo_lenz", mServer.user(SignInServices.FACEBOOK_ID).nickName);
	}

	@Test
	public void settingsChangeTheEmailWithThePassword() throws Exception {
		settings();
		mHost.tap("ivo@example.org");
		mHost.type(R.id.etEmail, "ivo@lenz.example");
		// The password typed must be the account's current one. A different one is refused and the
		// address is kept.
		mHost.type(R.id.etPasswd, "harbour2");
		mHost.tap("Submit");
		assertEquals("The passwords do not match. — OK", mHost.screen());
		mHost.tap("OK");
		mHost.type(R.id.etPasswd, "harbour1");
		mHost.tap("Submit");
		assertEquals("Settings — ivo — ivo@lenz.example — Change password — Log out — Leave SP", mHost.screen());
		assertEquals("ivo@lenz.example", mServer.user(SignInServices.FACEBOOK_ID).email);
	}

	@Test
	public void settingsChangeThePassword() throws Exception {
		settings();
		// Only a change in the stored value is checked, not what the stored value becomes.
		String before = mServer.user(SignInServices.FACEBOOK_ID).passwd;
		mHost.tap("Change password");
		// etPass1 takes the current password and the two fields after it take the new one twice.
		mHost.type(R.id.etPass1, "harbour1");
		mHost.type(R.id.etPass2, "lights42");
		mHost.type(R.id.etPass3, "lights42");
		mHost.tap("Submit");
		assertEquals("Your password has been changed.", mHost.toast());
		assertTrue(!before.equals(mServer.user(SignInServices.FACEBOOK_ID).passwd));
	}

	@Test
	public void leavingSpAsksThePasswordAndDropsTheAccount() throws Exception {
		settings();
		mHost.tap("Leave SP");
		mHost.tap("OK");
		// A wrong password is refused, and the record's state stays at 1.
		mHost.type(R.id.etPasswd, "harbour2");
		mHost.tap("OK");
		assertEquals(1, mServer.user(SignInServices.FACEBOOK_ID).state);
		mHost.type(R.id.etPasswd, "harbour1");
		mHost.tap("OK");
		assertEquals("You have left SP. — OK", mHost.screen());
		assertEquals(0, mServer.user(SignInServices.FACEBOOK_ID).state);
		mHost.tap("OK"); // back on the SP home, signed out
		assertTrue(mHost.screen(), mHost.screen().contains("Friends' recent videos — Facebook"));
	}

	@Test
	public void theSignInSurvivesARestartUntilLogout() throws Exception {
		signIn();
		// After stop, open starts the SDK and its home again, and the user is still expected to be
		// signed in.
		mHost.stop();
		open();
		assertTrue(mHost.screen(), mHost.screen().contains("Log out — ivo"));
		mHost.tap("Settings");
		mHost.tap("Log out");
		mHost.tap("Yes");
		mHost.stop();
		open();
		// After logout and another restart, My info shows the sign-in buttons again.
		assertTrue(mHost.screen(), mHost.screen().contains("My info — Facebook"));
	}
}
