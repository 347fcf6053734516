// Stand-in (host side) for the native library libzimly: replaces the native methods of
// lib.zimly.cloud.nativeclass.ZCore as a Robolectric shadow (ZCore's package is instrumented, see
// robolectric.properties), so ZCore.java runs as written. Started with a PC server's id and a relay token, it asks
// the relay (LocalServer's Relay) whether the token reaches that server (PcServer), connects to it and reports
// the connection as the library does (ZCore.onEvent: 1 network, 5 list updated); then it lists the PC's songs,
// videos and folders and gives their album art and thumbnails. Without a server it answers as a client with no
// PC server connected.
package com.tortetro.zimly.host;

import com.tortetro.zimly.data.File;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.data.remote.RFile;
import com.tortetro.zimly.data.remote.RSong;
import com.tortetro.zimly.data.remote.RVideo;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.zimly.cloud.nativeclass.IpInfo;
import lib.zimly.cloud.nativeclass.ZCore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ZCore.class)
public class ShadowZCore {
	/** The library's result for a request it cannot serve: no PC server is connected. */
	private static final int NOT_CONNECTED = -1;
	/** Cache filter bit: every item, not only those kept on the device (the app asks so while online). */
	private static final int FILTER_ALL = 1;
	/** detectLocalServer's final failure: the server is not on this network. */
	private static final int NOT_FOUND = -5;

	/** The library's own thread, from which it reports events. */
	private static ExecutorService sEvents = Executors.newSingleThreadExecutor((runnable) -> {
		Thread thread = new Thread(runnable, "libzimly");
		thread.setDaemon(true);
		return thread;
	});
	private static PcServer sServer;

	/** A new device's library holds no connection (TestApp). */
	public static synchronized void reset() {
		sServer = null;
	}

	@Implementation
	public static int nativeInitialize(String ua, String clientUuid, String cacheDir, int debugMode, int frequency) {
		return 0;
	}

	@Implementation
	public static int nativeFinalize() {
		return 0;
	}

	@Implementation
	public static synchronized int nativeStop() {
		sServer = null;
		return 0;
	}

	/** Starts with the PC server's id and the relay token (the parameters' names are the library's). */
	@Implementation
	public static synchronized int nativeStart(String ip, String port) {
		LocalServer relays = LocalServer.current();
		sServer = relays == null ? null : relays.handler(Relay.class).reach(port, ip);
		if (sServer == null) {
			event(ZCore.EventListener.EVENT_NETWORK, "{\"resultCode\":" + ZCore.EventListener.EXTRA_NETWORK_UNAUTHORIZED + "}");
		} else {
			event(ZCore.EventListener.EVENT_NETWORK, "{\"resultCode\":" + ZCore.EventListener.EXTRA_NETWORK_OK + "}");
			event(ZCore.EventListener.EVENT_LIST_UPDATED, "{\"resultCode\":0}");
		}
		return 0;
	}

	@Implementation
	public static int nativeOpen(String ip) {
		return 0;
	}

	@Implementation
	public static int nativeClose() {
		return 0;
	}

	@Implementation
	public static int nativeSetInt(int key, int value) {
		return 0;
	}

	@Implementation
	public static int nativeSetString(int key, String value) {
		return 0;
	}

	@Implementation
	public static byte[] nativeGetAlbumImage(String albumArtist, String album, String albumImg) {
		return null;
	}

	/** A video's thumbnail (called with the server id and the video's id). */
	@Implementation
	public static byte[] nativeGetVideoImage(String videoId, long time) {
		PcServer server = server(videoId);
		return server == null ? null : server.thumbnail(time);
	}

	@Implementation
	public static byte[] nativeGetSubtitle(String videoId, long time) {
		return null;
	}

	/** The server's songs (called with its id and the cache filter); none is kept on the device yet. */
	@Implementation
	public static int nativeGetSongs(ArrayList<Song> list, String albumArtist, int debug) {
		PcServer server = server(albumArtist);
		if (server != null && (debug & FILTER_ALL) != 0) {
			for (PcServer.Entry entry : server.entries()) {
				if (entry.type == 'A') {
					list.add(new RSong(entry.id, PcServer.hex(PcServer.md5(entry.path)), entry.title, entry.artist,
							entry.album, null, (int) (entry.duration / 1000), 0));
				}
			}
		}
		return list.size();
	}

	@Implementation
	public static int nativeGetVideos(ArrayList<Video> list, String groupId, int cacheFilter) {
		PcServer server = server(groupId);
		if (server != null && (cacheFilter & FILTER_ALL) != 0) {
			for (PcServer.Entry entry : server.entries()) {
				if (entry.type == 'V') {
					list.add(new RVideo(entry.id, PcServer.hex(PcServer.md5(entry.path)), entry.title,
							(int) (entry.duration / 1000), 0, 0));
				}
			}
		}
		return list.size();
	}

	/** The folder's entries (called with the server id and the hex MD5 of the folder's path). */
	@Implementation
	public static int nativeGetFiles(ArrayList<File> list, String scope, String media) {
		PcServer server = server(scope);
		if (server != null) {
			for (PcServer.Entry entry : server.entries()) {
				if (entry.pathHash.equals(media)) {
					list.add(new RFile(entry.id, entry.name, entry.parentPath, entry.type));
				}
			}
		}
		return list.size();
	}

	@Implementation
	public static float nativeDownloadRatio(String scope, long ordinal, int debug) {
		return 0;
	}

	@Implementation
	public static int nativeRequestDownload(String scope, long ordinal) {
		return NOT_CONNECTED;
	}

	@Implementation
	public static int nativeRequestCache(String scope, long ordinal) {
		return NOT_CONNECTED;
	}

	@Implementation
	public static int nativeDeleteDownload(String scope, long ordinal) {
		return NOT_CONNECTED;
	}

	@Implementation
	public static float nativeAudioDownloadRatio(String albumArtist, long ordinal) {
		return 0;
	}

	@Implementation
	public static float nativeVideoDownloadRatio(String videoId, long iFrameInterval, int maxStreamBandwidth) {
		return 0;
	}

	@Implementation
	public static int nativeRequestAudio(int ordinal, String url, long size) {
		return NOT_CONNECTED;
	}

	@Implementation
	public static int nativeRequestSubtitle(String videoId, long time) {
		return NOT_CONNECTED;
	}

	@Implementation
	public static String nativeGetVideoStreamUrl(String videoId, long iFrameInterval, int maxStreamBandwidth) {
		return null;
	}

	@Implementation
	public static String nativeGetAudioStreamUrl(String albumArtist, long ordinal) {
		return null;
	}

	/** Looks for the PC server on the device's network (called with its IPv4 address, prefix and the server id). */
	@Implementation
	public static Object nativeDetectLocalServer(int timeout, int interval, String macAddr) {
		LocalServer relays = LocalServer.current();
		if (relays == null || relays.handler(Relay.class).server(macAddr) == null) {
			return new IpInfo(null, 0, NOT_FOUND);
		}
		return new IpInfo(relays.address().getHostAddress(), 80, 0);
	}

	@Implementation
	public static int nativeRequestVideo(int mode, String videoId, long iFrameInterval, int maxStreamBandwidth,
			int audioTrack) {
		return NOT_CONNECTED;
	}

	@Implementation
	public static int nativeSetBookmark(String scope, long id, int sec) {
		return NOT_CONNECTED;
	}

	@Implementation
	public static int nativeGetBookmark(String scope, long id) {
		return 0;
	}

	@Implementation
	public static float nativeGetStreamingBufferRatio(String assetId, long iFrameInterval, int bitrate,
			int inBufferingMessage) {
		return 0;
	}

	@Implementation
	public static int nativeRequestFileListUpdate() {
		PcServer server = connected();
		if (server == null) {
			return NOT_CONNECTED;
		}
		if (server.rescan()) {
			event(ZCore.EventListener.EVENT_LIST_UPDATED, "{\"resultCode\":0}");
		}
		return 0;
	}

	@Implementation
	public static int nativeRequestCleanCache(int debug) {
		return NOT_CONNECTED;
	}

	/** The album's art as a file in the cache (called with the album and the artist), or null. */
	@Implementation
	public static String nativeGetAlbumartPath(String folderType, String folder) {
		PcServer server = connected();
		byte[] art = server == null ? null : server.albumArt(folderType, folder);
		if (art == null) {
			return null;
		}
		java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(),
				"albumart/" + PcServer.hex(PcServer.md5(server.id + "/" + folderType + "/" + folder)));
		try {
			Files.createDirectories(file.getParentFile().toPath());
			Files.write(file.toPath(), art);
		} catch (IOException e) {
			return null;
		}
		return file.getPath();
	}

	@Implementation
	public static int nativeCancelStream() {
		return 0;
	}

	private static synchronized PcServer connected() {
		return sServer;
	}

	/** The connected server if it has that id. */
	private static PcServer server(String id) {
		PcServer server = connected();
		return server != null && server.id.equals(id) ? server : null;
	}

	/** Reports an event from the library's thread, as the native library calls ZCore.onEvent. */
	private static void event(int id, String extra) {
		sEvents.execute(() -> ReflectionHelpers.callStaticMethod(ZCore.class, "onEvent",
				ClassParameter.from(int.class, id), ClassParameter.from(String.class, extra)));
	}
}
