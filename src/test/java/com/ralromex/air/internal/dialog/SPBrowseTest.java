package com.ralromex.air.internal.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.ralromex.air.activity.SPPlayerTest;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.tortetro.zimly.host.SPApiServer;
import com.tortetro.zimly.host.ZimlyHost;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SP SDK's browsing: the lists, users and apps a video's detail page links to. */
@RunWith(RobolectricTestRunner.class)
public class SPBrowseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application mApp = RuntimeEnvironment.getApplication();
	private ZimlyHost mHost;
	private SPApiServer mServer;

	@Before
	public void openTheHostScreen() throws Exception {
		mHost = new ZimlyHost(folder.newFolder());
		mServer = mHost.server().handler(SPApiServer.class);
		mServer.addVideo("V2001", "Quick Bite", 120, 0, 1, 20240301, "Cooking");
		mServer.addVideo("V2002", "Quick Bite", 130, 1500, 2, 20240308, "Cooking");
		mServer.addVideo("V2003", "Quick Bite", 40, 0, 0, 20240310, "Cooking");
		SmartPlatform.get().start(mApp, new SPSettings("zimly", new HashMap<String, String[]>()), "ck-1001");
		mApp.startActivity(new Intent(mApp, SPPlayerTest.HostScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		mHost.startNext();
	}

	@Test
	public void aVideosDetailListsItsProgrammesEpisodesNewestFirstAndItsClipsAndAnEpisodeOpensItsDetail() throws Exception {
		mHost.tapWebLink("Quick Bite");
		mHost.tapWebLink("Episodes");
		assertEquals(Arrays.asList("Quick Bite, episode 2 — 0 views — 02:10 — 1,500 won",
				"Quick Bite, episode 1 — 0 views — 02:00 — Free"),
				mHost.listRows());
		mHost.tap("Quick Bite, episode 1");
		assertTrue(mHost.screen(), mHost.screen().contains("Quick Bite, episode 1"));
		mHost.closeDialogs();
		mHost.tapWebLink("Quick Bite");
		mHost.tapWebLink("Clips");
		assertEquals(Arrays.asList("Quick Bite — 0 views — 00:40 — Free"), mHost.listRows());
	}
}
