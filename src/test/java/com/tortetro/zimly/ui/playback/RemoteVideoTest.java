package com.tortetro.zimly.ui.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tortetro.zimly.host.ZimlyHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
		mp4(video, 60);
		Files.write(new File(pc, "Harbour Walk.srt").toPath(),
				"1\n00:00:00,000 --> 00:00:30,000\nGulls over the pier\n".getBytes(StandardCharsets.UTF_8));
		ZimlyHost host = new ZimlyHost(folder.newFolder("Phone"));
		host.startWithPc(pc).allow(0); // nothing of it on the device yet

		host.openDrawer();
		host.tap("Video");
		host.tap("Harbour Walk");
		host.pass(1);
		assertEquals("Harbour Walk", host.screen());
		try (InputStream in = new URL(host.videoAddress()).openStream()) {
			assertArrayEquals("the video view reads the PC's file", Files.readAllBytes(video.toPath()), in.readAllBytes());
		}
	}

	/** An MP4 file of that many seconds (its movie header). */
	public static void mp4(File file, int seconds) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(16);
		out.writeBytes("ftypisom");
		out.writeInt(0);
		out.writeInt(8 + 108);
		out.writeBytes("moov");
		out.writeInt(108);
		out.writeBytes("mvhd");
		out.write(new byte[12]);
		out.writeInt(1000);
		out.writeInt(seconds * 1000);
		out.write(new byte[80]);
		Files.write(file.toPath(), bytes.toByteArray());
	}
}
