package com.tortetro.zimly.host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not a test: surefire's default run leaves it out):
 * {@code mvn -q test -Dtest=Launch -Dzimly.media=/path/to/folder} starts HomeActivity in the Robolectric
 * host on that folder of audio and video files and prints what the screen shows. With
 * {@code -Dzimly.pc=/path/to/folder} the user's PC media server runs on that folder: it prints its PIN,
 * signs in with it on the connection screen and prints the screen again, the PC's songs beside the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// MediaProvider.SETTING is the property's name, so the message below names the same flag
		// the host reads.
		String folder = System.getProperty(MediaProvider.SETTING);
		if (folder == null || !new File(folder).isDirectory()) {
			throw new IllegalArgumentException("name a media folder: -D" + MediaProvider.SETTING + "=/path/to/folder");
		}
		ZimlyHost host = new ZimlyHost(new File(folder));
		String pc = System.getProperty("zimly.pc");
		// The PC server starts before the app. Without -Dzimly.pc the pin is null and the sign-in
		// below is skipped.
		String pin = pc == null ? null : host.startPc(new File(pc), null);
		host.start();
		System.out.print(host.describe());
		if (pin != null) {
			System.out.println("PC server: " + new File(pc).getName() + ", PIN " + pin);
			// The first start's tip is ticked away before the menu is used.
			host.tickDialogBox();
			host.tapMenu("Connection");
			host.tap("PIN");
			host.type(com.torbezo.zimly.R.id.pincode, pin);
			host.tap("Connect");
			// Back leaves the connection screen, so the second print shows the song list.
			host.back();
			System.out.print(host.describe());
		}
	}
}
