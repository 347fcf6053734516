/*
 * Checks how AllowMode turns a JSON object of string flags into four results: a block mode, a
 * preview mode, an adult flag and a preview window in milliseconds. Each refused allowNation,
 * allowDevice, allowNetwork or allowProgram flag gives its own block code. Refused login or
 * billing gives a preview code instead.
 */
package com.ralromex.air.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralromex.air.activity.SPPlayerActivity.AllowMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's reading of the server's allow flags: what blocks a video, what limits it to a preview. */
@RunWith(RobolectricTestRunner.class)
public class AllowModeTest {
	/**
	 * Builds the info object from name/value pairs, so the arguments come in twos. Flags left out
	 * are simply absent, and the adult case shows that absent allow flags give 0 for both modes.
	 */
	private static AllowMode mode(String... flags) throws Exception {
		JSONObject info = new JSONObject();
		for (int i = 0; i < flags.length; i += 2) {
			info.put(flags[i], flags[i + 1]);
		}
		return new AllowMode(info);
	}

	@Test
	public void eachRefusedPlaceDeviceNetworkOrProgrammeBlocksTheVideo() throws Exception {
		assertEquals(0, mode("allowNation", "Y", "allowDevice", "Y", "allowNetwork", "Y", "allowProgram", "Y").getblockMode());
		assertEquals(AllowMode.BLOCK_NATION, mode("allowNation", "N").getblockMode());
		assertEquals(AllowMode.BLOCK_DEVICE, mode("allowDevice", "N").getblockMode());
		assertEquals(AllowMode.BLOCK_NETWORK, mode("allowNetwork", "N").getblockMode());
		assertEquals(AllowMode.BLOCK_PROGRAM, mode("allowProgram", "N").getblockMode());
	}

	@Test
	public void loginBillingAndTheTvAppOnlyLimitTheVideoToAPreviewAndAdultContentIsFlaggedApart() throws Exception {
		assertEquals(AllowMode.BLOCK_NO_LOGIN, mode("allowNoLogin", "N").getPreviewMode());
		// With both login and billing refused, the billing code is the one reported.
		assertEquals(AllowMode.BLOCK_NO_BILLING, mode("allowNoLogin", "N", "allowNoBilling", "N").getPreviewMode());
		// The value T on allowNoBilling, not N, gives the TV-app preview code.
		assertEquals(AllowMode.BLOCK_TVING, mode("allowNoBilling", "T").getPreviewMode());
		assertEquals(0, mode("allowNoBilling", "Y", "allowNoLogin", "Y").getPreviewMode());
		AllowMode adult = mode("allowNoAdult", "N");
		assertFalse(adult.allowNoAdult());
		// OR-ing the two modes checks that both are 0, since the adult flag is kept apart from
		// them.
		assertEquals(0, adult.getblockMode() | adult.getPreviewMode());
		assertTrue(mode("allowNoAdult", "Y").allowNoAdult());
	}

	@Test
	public void theSectionGivesThePreviewWindowInSecondsAndItsAbsenceTheWholeVideo() throws Exception {
		// "60/150" is start/end in seconds, read as 60 × 1000 = 60000 and 150 × 1000 = 150000 ms.
		AllowMode section = mode("section", "60/150");
		assertEquals(60000, section.getPreviewStartTime());
		assertEquals(150000, section.getPreviewEndTime());
		// The text "null" counts as no section, so the window runs over the whole video, from 0 to
		// Integer.MAX_VALUE.
		AllowMode whole = mode("section", "null");
		assertEquals(0, whole.getPreviewStartTime());
		assertEquals(Integer.MAX_VALUE, whole.getPreviewEndTime());
	}
}
