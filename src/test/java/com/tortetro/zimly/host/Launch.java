package com.tortetro.zimly.host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not a test: surefire's default run leaves it out):
 * {@code mvn -q test -Dtest=Launch -Dzimly.media=/path/to/folder} starts HomeActivity in the Robolectric
 * host on that folder of audio and video files and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		String folder = System.getProperty(MediaProvider.SETTING);
		if (folder == null || !new File(folder).isDirectory()) {
			throw new IllegalArgumentException("name a media folder: -D" + MediaProvider.SETTING + "=/path/to/folder");
		}
		ZimlyHost host = new ZimlyHost(new File(folder));
		host.start();
		System.out.print(host.describe());
	}
}
