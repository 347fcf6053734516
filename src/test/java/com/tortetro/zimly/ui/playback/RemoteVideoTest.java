package com.tortetro.zimly.ui.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.tortetro.zimly.host.ZimlyHost;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PC's videos played from the Video page: streamed from the PC. */
@RunWith(RobolectricTestRunner.class)
public class RemoteVideoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aVideoStreamsFromThePc() throws Exception {
		File pc = folder.newFolder("Den PC");
		File video = new File(pc, "Harbour Walk.mp4");
		LocalVideoTest.writeMp4(video, 60);
		Files.write(new File(pc, "Harbour Walk.srt").toPath(),
				"1\n00:00:00,000 --> 00:00:30,000\nGulls over the pier\n".getBytes(StandardCharsets.UTF_8));
		ZimlyHost host = new ZimlyHost(folder.newFolder("Phone"));
		host.startWithPc(pc).allow(0); // nothing of it on the device yet

		host.openDrawer();
		host.tap("Video");
		host.tap("Harbour Walk");
		host.pass(1);
		assertTrue("the player shows the PC's captions: " + host.screen(),
				host.screen().contains("Gulls over the pier") && host.screen().endsWith("Harbour Walk"));
		try (InputStream in = new URL(host.videoAddress()).openStream()) {
			assertArrayEquals("the video view reads the PC's file", Files.readAllBytes(video.toPath()), in.readAllBytes());
		}
	}
}
