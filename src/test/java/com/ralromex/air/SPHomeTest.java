/*
 * Drives the SP home screen in a Robolectric host. Each test gets a fresh ZimlyHost over a
 * temporary folder, launches the example app through SPLaunch and starts the activity it queued.
 * It then reads the screen as text joined by " — " and taps items by their labels.
 */
package com.ralromex.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tortetro.zimly.host.SPLaunch;
import com.tortetro.zimly.host.ZimlyHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SP SDK from the README's example on: its home. */
@RunWith(RobolectricTestRunner.class)
public class SPHomeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application mApp = RuntimeEnvironment.getApplication();
	private ZimlyHost mHost;

	@Before
	public void openTheSPHome() throws Exception {
		mHost = new ZimlyHost(folder.newFolder());
		SPLaunch.example(mApp);
		mHost.startNext();
	}

	@Test
	public void homeShowsItsTabsAndRecommendationsAndQuitClosesIt() {
		// The banner shows one of three titles, so the pattern accepts any of them, followed by
		// the rest of the screen.
		assertTrue(mHost.screen(), mHost.screen().matches(".*(Harbour Lights|Night Shift|Copper Sky) — .*"));
		assertTrue(mHost.screen(), mHost.screen().endsWith("Home — Friends — Recommend — My info"));
		assertTrue(mHost.listRows().toString(), mHost.listRows().contains("Recommended apps — Tide Tables — Lenz Apps"));
		mHost.tap("Home"); // the list's header row (position 0) by its title, outside its buttons: nothing opens
		assertTrue(mHost.dialogs().toString(), mHost.dialogs().isEmpty());
		// The tap on the header row leaves both the dialogs and the tabs as they were.
		assertTrue(mHost.screen(), mHost.screen().endsWith("Home — Friends — Recommend — My info"));
		mHost.tap("Friends");
		assertTrue(mHost.screen(), mHost.screen().contains("Friends — My friends"));
		// The menu holds only the Quit item, so the whole screen text is that word.
		mHost.menu();
		assertEquals("Quit", mHost.screen());
		mHost.tap("Quit");
		assertTrue(mHost.activity().isFinishing());
	}
}
