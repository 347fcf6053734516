/*
 * Drives the billing dialog inside a temporary host. Each test opens the dialog over the host
 * screen and walks the purchase through the Buy button and the payment page's Pay link. It then
 * checks the outcome on the dialog's isSucceeded flag and on the voucher dialog's list of passes.
 * After a success, it also checks how far a paid video plays.
 */
package com.ralromex.air.internal.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.ralromex.air.activity.SPPlayerActivity;
import com.ralromex.air.activity.SPPlayerTest;
import com.ralromex.air.core.SmartPlatform;
import com.tortetro.zimly.host.SPApiServer;
import com.tortetro.zimly.host.ZimlyHost;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Buying a pass: the product, the card company's payment page and its result link, the passes bought. */
@RunWith(RobolectricTestRunner.class)
public class SPBillingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ZimlyHost mHost;
	private SPApiServer mServer;
	private SPBillingDialog mBilling;

	@Before
	public void openTheBillingDialog() throws Exception {
		// Each test gets a fresh host on its own temporary folder, so a pass bought in one test is
		// not seen by the next.
		mHost = new ZimlyHost(folder.newFolder());
		mServer = mHost.server().handler(SPApiServer.class);
		SPPlayerTest.openHostScreen(mHost, new HashMap<String, String[]>());
		mBilling = new SPBillingDialog(mHost.top(), null);
		mHost.show(mBilling);
	}

	@Test
	public void anApprovedPaymentEndsInTheCompleteDialogAndThePassIsListed() throws Exception {
		assertTrue(mHost.screen(), mHost.screen().contains("Monthly pass — 9,900원 — Every paid video for 30 days"));
		assertTrue(mHost.listRows().toString(), mHost.listRows().contains("Thriller"));
		// Without this approval the same Buy and Pay taps end in a refusal, as the second test
		// shows.
		mServer.cardApproves("ck-1001");
		mHost.tap("Buy");
		mHost.tapWebLink("Pay");
		// the complete dialog came and closed itself (after 2 s), and the billing dialog with it
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch((d) -> d instanceof SPBillingCompleteDialog));
		assertTrue(mBilling.isSucceeded);
		assertTrue(mHost.dialogs().isEmpty());
		mHost.show(new SPVoucherDialog(mHost.top()));
		assertTrue(mHost.screen(), mHost.screen().contains("Monthly pass"));
		mHost.closeDialogs();
		// V2002 is given 1500 where the free videos elsewhere get 0, so only the pass lets it play
		// past the preview.
		mServer.addVideo("V2002", "Long Lunch", 120, 1500, 2, 20240302, "Cooking");
		SmartPlatform.get().startPlayer(mHost.top(), "V2002");
		SPPlayerActivity player = (SPPlayerActivity) mHost.startNext();
		mHost.pass(95);
		assertTrue(player.isPlaying()); // past the 90-second preview
	}

	@Test
	public void aRefusedPaymentClosesItsPageAndLeavesNoPass() throws Exception {
		// No cardApproves call comes first, so the payment is refused.
		mHost.tap("Buy");
		mHost.tapWebLink("Pay");
		assertFalse(mBilling.isSucceeded);
		// The billing dialog stays open on its product after the refused page closes.
		assertTrue(mHost.screen(), mHost.screen().contains("Monthly pass — 9,900원"));
		mHost.show(new SPVoucherDialog(mHost.top()));
		assertFalse(mHost.screen(), mHost.screen().contains("Monthly pass"));
	}
}
