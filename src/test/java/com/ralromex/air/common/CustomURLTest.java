/*
 * Checks CustomURL.doCustomURL on short links of the app's own scheme. A video_detail link with
 * channel, programme and start opens a dialog whose web view loads that live programme's details.
 * With the channel only, the dialog shows the viewer error text. A link with no id returns false,
 * which leaves it to the web view.
 */
package com.ralromex.air.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.ralromex.air.R;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The SDK's links: a video's detail by its id, a live programme's by channel, programme and start. */
@RunWith(RobolectricTestRunner.class)
public class CustomURLTest {
	@Test
	public void aLinkShortOfItsIdIsLeftToTheWebViewAndALiveOneShortOfItsProgrammeShowsTheDetailsError() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// The SDK is started before any link is handled, here with no SNS keys.
		SmartPlatform.get().start(screen, new SPSettings("zimly", new HashMap<String, String[]>()), "ck-1001");
		CustomURL links = new CustomURL();
		// With nothing after "open", both detail links return false.
		assertFalse(links.doCustomURL(screen, null, "zimly://video_detail/open", "zimly"));
		assertFalse(links.doCustomURL(screen, null, "zimly://app_detail/open", "zimly"));

		// Channel, programme and start time become query parameters of the page the dialog loads.
		assertTrue(links.doCustomURL(screen, null, "zimly://video_detail/open/C01/P100/20240101060000", "zimly"));
		WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.wvContent);
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl()
				.contains("channel_code=C01&program_code=P100&start_dt=20240101060000"));
		// With the channel only, the dialog loads the error string as data instead of a URL.
		assertTrue(links.doCustomURL(screen, null, "zimly://video_detail/open/C01", "zimly"));
		page = ShadowDialog.getLatestDialog().findViewById(R.id.wvContent);
		assertEquals(screen.getString(R.string.sp_viewer_dialog_error), shadowOf(page).getLastLoadDataWithBaseURL().data);
	}
}
