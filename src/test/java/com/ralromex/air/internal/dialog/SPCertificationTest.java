/*
 * Fills the age check form with a name and a resident number whose first part, 90010, has only
 * five digits, and submits it. An error dialog with an OK button appears over the form. Dismissing
 * it leaves the form open and not succeeded.
 */
package com.ralromex.air.internal.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.ralromex.air.R;
import com.ralromex.air.activity.SPPlayerTest;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.tortetro.zimly.host.ZimlyHost;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The age check's form: a resident number of the wrong length is refused before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class SPCertificationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aMalformedNumberShowsTheCheckErrorAndTheFormStaysOpen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ZimlyHost host = new ZimlyHost(folder.newFolder());
		SmartPlatform.get().start(app, new SPSettings("zimly", new HashMap<String, String[]>()), "ck-1001");
		// Started from the application context, so Android requires FLAG_ACTIVITY_NEW_TASK.
		app.startActivity(new Intent(app, SPPlayerTest.HostScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.startNext();
		SPCertificationAgeDialog form = new SPCertificationAgeDialog(host.top(), null);
		host.show(form);
		host.type(R.id.etName, "Mina Park");
		host.type(R.id.etRegiNumber1, "90010");
		host.type(R.id.etRegiNumber2, "2345678");
		host.tap("Submit");
		// Index 0 is the form itself; index 1 is the error with its OK button.
		assertEquals("[Your name could not be checked. — OK]", host.dialogs().subList(1, 2).toString());
		host.tap("OK");
		assertFalse(form.isSucceeded);
		// Only the form remains, still open for a corrected number.
		assertEquals(1, host.dialogs().size());
	}
}
