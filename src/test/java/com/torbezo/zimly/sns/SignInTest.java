/*
 * Runs the Twitter, Weibo and Douban sign-in screens in the ZimlyHost and checks the name each
 * hands back in its result Intent. The shared signIn helper starts a screen, lets host.browse()
 * drive it, and requires RESULT_OK before it reads the extra. The Douban name is then stored
 * through saveLoginData and read back from the default shared preferences.
 */
package com.torbezo.zimly.sns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.tortetro.zimly.host.SignInServices;
import com.tortetro.zimly.host.ZimlyHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The sign-ins other than Facebook's (its own is under CommentTest): each flow returns the name the callers keep. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private final Application mApp = RuntimeEnvironment.getApplication();

	private String signIn(ZimlyHost host, Class<? extends Activity> screen, String key) throws Exception {
		Activity shown = host.startActivity(new Intent(mApp, screen));
		host.browse();
		ShadowActivity done = shadowOf(shown);
		// Checking the result code first makes a failed or cancelled flow fail on its own
		// assertion rather than on a null extra.
		assertEquals(Activity.RESULT_OK, done.getResultCode());
		return done.getResultIntent().getStringExtra(key);
	}

	@Test
	public void twitterWeiboAndDoubanReturnTheUsersName() throws Exception {
		ZimlyHost host = new ZimlyHost(mFolder.newFolder("media"));
		assertEquals(SignInServices.TWITTER_NAME, signIn(host, TwitterAuthActivity.class, "twitterScreenName"));
		assertEquals(SignInServices.WEIBO_NAME, signIn(host, WeiboAuthActivity.class, "weiboDisplayName"));
		// The name is wrapped in an Intent under the same key that the preferences are then read
		// with.
		Intent douban = new Intent().putExtra("doubanDisplayName", signIn(host, DoubanAuthActivity.class, "doubanDisplayName"));
		DoubanAuthActivity.saveLoginData(mApp, douban);
		assertEquals(SignInServices.DOUBAN_ID, PreferenceManager.getDefaultSharedPreferences(mApp).getString("doubanDisplayName", null));
	}
}
