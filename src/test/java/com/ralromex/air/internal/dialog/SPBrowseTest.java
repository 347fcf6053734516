/*
 * Exercises the browsing screens reached from a video's detail page, against a fake API server
 * holding three videos titled Quick Bite. Each test starts from the host screen and follows web
 * links and list rows through the host helper. It then compares the rows, screen text, dialog
 * titles or outgoing intents it reads back. Server state set before a tap decides what the next
 * screen shows: viewers, installed apps or a failing flag.
 */
package com.ralromex.air.internal.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralromex.air.activity.SPPlayerTest;
import com.tortetro.zimly.host.SPApiServer;
import com.tortetro.zimly.host.SPLaunch;
import com.tortetro.zimly.host.ZimlyHost;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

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
		// Traced through the first test: V2002 (130 s, 1500) lists as episode 2 at 02:10 for 1,500
		// won. V2001 (120 s, 0) lists as episode 1 at 02:00, Free. V2003, with 0 where the others
		// have 1 and 2, lists under Clips instead of Episodes.
		mServer.addVideo("V2001", "Quick Bite", 120, 0, 1, 20240301, "Cooking");
		mServer.addVideo("V2002", "Quick Bite", 130, 1500, 2, 20240308, "Cooking");
		mServer.addVideo("V2003", "Quick Bite", 40, 0, 0, 20240310, "Cooking");
		SPPlayerTest.openHostScreen(mHost, new HashMap<String, String[]>());
	}

	@Test
	public void aVideosDetailListsItsProgrammesEpisodesNewestFirstAndItsClipsAndAnEpisodeOpensItsDetail() throws Exception {
		// The Quick Bite link opens the detail page whose Episodes and Clips tabs are tapped next.
		mHost.tapWebLink("Quick Bite");
		mHost.tapWebLink("Episodes");
		assertEquals(Arrays.asList("Quick Bite, episode 2 — 0 views — 02:10 — 1,500 won",
				"Quick Bite, episode 1 — 0 views — 02:00 — Free"),
				mHost.listRows());
		mHost.tap("Quick Bite, episode 1");
		assertTrue(mHost.webPage(), mHost.webPage().contains("smart_detail.html?id=V2001&"));
		// Closing the episode's detail leaves the host screen, so the Quick Bite link is tapped
		// again before the Clips tab.
		mHost.closeDialogs();
		mHost.tapWebLink("Quick Bite");
		mHost.tapWebLink("Clips");
		assertEquals(Arrays.asList("Quick Bite — 0 views — 00:40 — Free"), mHost.listRows());
	}

	@Test
	public void aViewersLinkOpensTheirDetailWithTheirVideosAndAppsInFull() throws Exception {
		mServer.addUser("fb-77", "ann@mail.example", "Ann Lee", "annie", "pw-1234", 1);
		mServer.addUser("fb-78", "bo@mail.example", "Bo Park", "bo", "pw-5678", 1);
		// V1001 to V1003 are not added in this class; the test expects them on the server already,
		// as one of them is listed below as Harbour Lights, episode 3.
		for (String video : new String[] {"V1001", "V1002", "V1003", "V2001", "V2002", "V2003"}) {
			mServer.watch("fb-77", video);
		}
		mServer.watch("fb-78", "V2001");
		for (String app : new String[] {"A201", "A202", "zimly"}) {
			mServer.install("fb-78", app);
		}
		mHost.tapWebLink("Quick Bite");
		mHost.tapWebLink("annie");
		List<String> rows = mHost.listRows();
		// Row 1 is cut at its first " — " so only its count is compared; the whole row list is the
		// failure message.
		assertEquals(rows.toString(), Arrays.asList("Videos watched(6)", "All", "Apps used(0) — Apps"),
				Arrays.asList(rows.get(1).split(" — ")[0], rows.get(6), rows.get(7)));
		mHost.tap("All");
		// All six watched videos are listed once All is tapped.
		assertEquals(6, mHost.listRows().size());
		assertTrue(mHost.listRows().contains("Harbour Lights, episode 3 — 1 views — 45:30 — Free"));
		mHost.closeDialogs();
		mHost.tapWebLink("Quick Bite");
		mHost.tapWebLink("bo");
		// bo installed three apps, and All lists each of them with its description.
		mHost.tap("All");
		assertEquals(Arrays.asList("Tide Tables — Tides of every harbour", "Rain Radio — Radio for rainy days",
				"Zimly — Music and videos on the device and your PC"), mHost.listRows());
		mHost.tap("Zimly");
		assertEquals("Zimly — Download — Zimly — Torbezo — Music and videos on the device and your PC", mHost.screen());
	}

	@Test
	public void anAppsLinkOpensItsDetailWhoseDownloadGoesToTheMarket() throws Exception {
		mHost.tapWebLink("Tide Tables");
		mHost.tap("Download");
		assertEquals("market://details?id=example.A201", mHost.outside().get(0).getDataString());
	}

	@Test
	public void aServerErrorShowsTheErrorInsteadOfTheViewers() throws Exception {
		mHost.tapWebLink("Quick Bite");
		// Switched on only after the detail page has loaded, so just the Viewers request fails.
		mServer.failing(true);
		mHost.tapWebLink("Viewers");
		assertEquals(Arrays.asList("", "The viewers could not be loaded."), mHost.dialogs()); // over the detail page
	}

	@Test
	public void theHomesAboutPageOpensInAWebDialogWhoseMailLinkGoesToTheMailApp() throws Exception {
		SPLaunch.example(mApp);
		mHost.startNext();
		mHost.tap("SP");
		// The dialog titles and the web page's address are joined so one comparison checks both.
		assertEquals("[My SP] http://sp.portal.example/html/sp/about.html?appkey=zimly", mHost.dialogs() + " " + mHost.webPage());
		mHost.tapWebLink("Contact");
		assertEquals("mailto:help@sp.portal.example", mHost.outside().get(0).getDataString());
	}
}
