package com.tortetro.zimly.host;

import android.app.Application;
import android.content.Context;

import com.ralromex.air.activity.SPHomeActivity;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SP SDK's start command (not a test: surefire's default run leaves it out): {@code mvn -q test -Dtest=SPLaunch}
 * runs the README's example, the host app's part, in the Robolectric host and prints the SP home it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SPLaunch {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The README's example: the host app hands the SDK its settings once, then opens the SP home. */
	public static void example(Context context) {
		// Each array is key, secret and callback. FB and MD show that the secret may be null.
		Map<String, String[]> sns = new HashMap<>(); // per sign-in service ("FB", "TW", ...): key, secret, callback
		sns.put("FB", new String[] {"zimly-fb", null, "http://sp.portal.example/signin"});
		sns.put("TW", new String[] {"zimly", "tw-secret", "http://sp.portal.example/signin"});
		sns.put("NT", new String[] {"zimly", "nt-secret", "http://sp.portal.example/signin"});
		sns.put("MD", new String[] {"zimly", null, "http://sp.portal.example/signin"});
		sns.put("YZ", new String[] {"zimly", "yz-secret", "http://sp.portal.example/signin"});
		// The settings are handed over before the home is opened, and only once.
		SmartPlatform.get().start(context, new SPSettings("zimly", sns), "ck-1001");
		SmartPlatform.get().startTvingAir(context, SPHomeActivity.TARGET_HOME);
	}

	@Test
	public void start() throws Exception {
		ZimlyHost host = new ZimlyHost(folder.newFolder());
		// The SDK is given the application context, not an activity.
		Application app = RuntimeEnvironment.getApplication();
		example(app);
		// The host brings up the activity the example started, so its screen can be printed.
		host.startNext();
		System.out.println("Screen: " + host.screen());
		System.out.println("Rows: " + String.join(" | ", host.listRows()));
	}
}
