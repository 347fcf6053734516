// Stand-in (host side) for the software video player's native decoder and GL renderer (the natives of
// com.torbezo.swplayer.NomadSWPlayer, AudioThread and VideoThread), a renderer, so a plain one: it opens
// the file (or fetches the address of a YouTube mode into a temporary file), gives the duration of its
// MP4 movie header, keeps the play clock for play, pause and seek, and ends the stream when the clock
// reaches the duration. It decodes and draws nothing: frames come every 40 ms, sound is silence.
package com.tortetro.zimly.host;

import com.torbezo.swplayer.AudioThread;
import com.torbezo.swplayer.NomadSWPlayer;
import com.torbezo.swplayer.VideoThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NomadSWPlayer.class)
public class ShadowNomadDecoder {
	private static long sDurationMs;
	private static long sPositionMs;
	private static long sPlayingSince = -1;

	@Implementation
	protected static synchronized int nativeOpen(String path, int mode) {
		try {
			Path file;
			if (path.startsWith("http:") || path.startsWith("https:")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
				if (conn.getResponseCode() != 200) {
					return -1;
				}
				file = Files.createTempFile("swplayer", ".mp4");
				file.toFile().deleteOnExit();
				try (InputStream in = conn.getInputStream()) {
					Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
				}
			} else {
				file = new File(path).toPath();
			}
			sDurationMs = MediaTags.mp4Duration(file);
		} catch (IOException e) {
			return -1;
		}
		sPositionMs = 0;
		sPlayingSince = -1;
		return 0;
	}

	private static synchronized long position() {
		long pos = sPositionMs;
		if (sPlayingSince >= 0) {
			pos += System.currentTimeMillis() - sPlayingSince;
		}
		return Math.min(pos, sDurationMs);
	}

	@Implementation
	protected static synchronized void nativeClose() {
		sDurationMs = 0;
		sPositionMs = 0;
		sPlayingSince = -1;
	}

	@Implementation
	protected static synchronized void nativePlay() {
		if (sPlayingSince < 0) {
			sPlayingSince = System.currentTimeMillis();
		}
	}

	@Implementation
	protected static synchronized void nativePause() {
		sPositionMs = position();
		sPlayingSince = -1;
	}

	@Implementation
	protected static synchronized void nativeSeek(int sec) {
		sPositionMs = Math.min(sec * 1000L, sDurationMs);
		if (sPlayingSince >= 0) {
			sPlayingSince = System.currentTimeMillis();
		}
	}

	@Implementation
	protected static int nativeGetDuration() {
		return (int) (sDurationMs / 1000);
	}

	@Implementation
	protected static int nativeGetCurrentTime() {
		return (int) (position() / 1000);
	}

	@Implementation
	protected static int nativeGetVideoWidth() {
		return 0;
	}

	@Implementation
	protected static int nativeGetVideoHeight() {
		return 0;
	}

	@Implementation
	protected static void nativeInitGL() {
	}

	@Implementation
	protected static void nativeResize(int width, int height) {
	}

	@Implementation
	protected static void nativeRender() {
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The sound: 44.1 kHz stereo silence. */
	@Implements(AudioThread.class)
	public static class Audio {
		@Implementation
		protected static int getAudioSampleRate() {
			return 44100;
		}

		@Implementation
		protected static int getAudioChannels() {
			return 2;
		}

		@Implementation
		protected static int getAudioPCMData(byte[] buffer, int size) {
			sleep(20);
			return -1;
		}
	}

	/** The pictures: a frame every 40 ms while the clock runs, -2 at the end of the stream. */
	@Implements(VideoThread.class)
	public static class Video {
		@Implementation
		protected static int decodeVideo() {
			sleep(40);
			return position() >= sDurationMs ? -2 : 0;
		}
	}
}
