// Stand-in (host side) for the native library libzimly: replaces the native methods of
// lib.zimly.cloud.nativeclass.ZCore as a Robolectric shadow (ZCore's package is instrumented, see
// robolectric.properties), so ZCore.java runs as written. Started with a PC server's id and a relay token, it asks
// the relay (LocalServer's Relay) whether the token reaches that server (PcServer), connects to it and reports
// the connection as the library does (ZCore.onEvent: 1 network, 5 list updated); then it lists the PC's songs,
// videos and folders and gives their album art and thumbnails. Its cache (PcCache) brings the PC's files to the
// device for streams, prefetches and downloads, with their ratios, states, events and clean-ups; stream addresses
// are the PC's (PcStream, on the local server) until a file is whole on the device, then the file's copy. It keeps
// bookmarks on the PC and hands over the captions beside a video. Without a server it answers as a client with no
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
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
	/** Counts the devices: an event reported for an earlier device's app never reaches a later one's. */
	private static volatile int sDevice;
	private static PcServer sServer;
	/** The connected server's files in the app's cache folder. */
	private static PcCache sCache;
	/** Cache filter bit: the items kept whole on the device (the app asks only for these while offline). */
	private static final int FILTER_ON_DEVICE = 2;

	/** A new device's library holds no connection (TestApp). */
	public static synchronized void reset() {
		sDevice++;
		sServer = null;
		sCache = null;
		PcCache.sLowStorage = PcCache.LOW_STORAGE;
		// The app's listeners go with the device's process (a device's next test starts with none).
		java.util.Set<?> listeners = ReflectionHelpers.getStaticField(ZCore.class, "mEventListeners");
		synchronized (listeners) {
			listeners.clear();
		}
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
		sCache = null;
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
			// The cache folder the app opens the library with; its process state (the library opened once) outlives
			// a device in this JVM, so the open may have been an earlier device's and the folder is read here.
			sCache = new PcCache(com.tortetro.zimly.App.sCachePath, sServer);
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
		PcServer.Entry entry = entry(videoId, time);
		java.io.File caption = entry == null ? null : caption(entry);
		try {
			return caption == null ? null : Files.readAllBytes(caption.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/** The server's songs (called with its id and the cache filter); none is kept on the device yet. */
	@Implementation
	public static int nativeGetSongs(ArrayList<Song> list, String albumArtist, int debug) {
		PcServer server = server(albumArtist);
		if (server != null) {
			for (PcServer.Entry entry : server.entries()) {
				if (entry.type == 'A' && listed(entry, debug)) {
					list.add(new RSong(entry.id, PcServer.hex(PcServer.md5(entry.path)), entry.title, entry.artist,
							entry.album, null, (int) (entry.duration / 1000), cache().state(entry)));
				}
			}
		}
		return list.size();
	}

	@Implementation
	public static int nativeGetVideos(ArrayList<Video> list, String groupId, int cacheFilter) {
		PcServer server = server(groupId);
		if (server != null) {
			for (PcServer.Entry entry : server.entries()) {
				if (entry.type == 'V' && listed(entry, cacheFilter)) {
					list.add(new RVideo(entry.id, PcServer.hex(PcServer.md5(entry.path)), entry.title,
							(int) (entry.duration / 1000), cache().state(entry), caption(entry) == null ? 0 : 1));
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
		PcServer.Entry entry = entry(scope, ordinal);
		return entry == null ? 0 : cache().ratio(entry);
	}

	@Implementation
	public static int nativeRequestDownload(String scope, long ordinal) {
		return request(entry(scope, ordinal), PcCache.USER);
	}

	@Implementation
	public static int nativeRequestCache(String scope, long ordinal) {
		return request(entry(scope, ordinal), PcCache.SYSTEM);
	}

	@Implementation
	public static int nativeDeleteDownload(String scope, long ordinal) {
		PcServer.Entry entry = entry(scope, ordinal);
		if (entry == null) {
			return NOT_CONNECTED;
		}
		cache().delete(entry);
		return 0;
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
		return request(entry(url, size), PcCache.SYSTEM);
	}

	@Implementation
	public static int nativeRequestSubtitle(String videoId, long time) {
		PcServer.Entry entry = entry(videoId, time);
		return entry == null ? NOT_CONNECTED : caption(entry) == null ? -1 : 0;
	}

	@Implementation
	public static String nativeGetVideoStreamUrl(String videoId, long iFrameInterval, int maxStreamBandwidth) {
		return streamUrl(videoId, iFrameInterval);
	}

	@Implementation
	public static String nativeGetAudioStreamUrl(String albumArtist, long ordinal) {
		return streamUrl(albumArtist, ordinal);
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
		PcServer.Entry entry = entry(videoId, iFrameInterval);
		if (server(videoId) != null && (entry == null || !Files.isReadable(entry.file))) {
			// gone from the PC's folder (or unreadable there) since the app listed it: converting it fails
			event(ZCore.EventListener.EVENT_TRANCODING_ERROR, "{\"resultCode\":0}");
			return 0;
		}
		if (entry != null && entry.duration == 0) { // no movie the PC can read: it refuses to convert it
			event(ZCore.EventListener.EVENT_TRANCODING_REJECTED, "{\"resultCode\":0}");
			return 0;
		}
		return request(entry, PcCache.SYSTEM);
	}

	@Implementation
	public static int nativeSetBookmark(String scope, long id, int sec) {
		PcServer server = server(scope);
		if (server == null) {
			return NOT_CONNECTED;
		}
		synchronized (server.bookmarks) {
			server.bookmarks.put(id, sec);
		}
		return 0;
	}

	@Implementation
	public static int nativeGetBookmark(String scope, long id) {
		PcServer server = server(scope);
		if (server == null) {
			return 0;
		}
		synchronized (server.bookmarks) {
			return server.bookmarks.getOrDefault(id, 0);
		}
	}

	@Implementation
	public static float nativeGetStreamingBufferRatio(String assetId, long iFrameInterval, int bitrate,
			int inBufferingMessage) {
		PcServer.Entry entry = entry(assetId, iFrameInterval);
		return entry == null ? 0 : cache().ratio(entry);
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
		PcCache cache = cache();
		if (cache == null) {
			return NOT_CONNECTED;
		}
		sEvents.execute(() -> cache.clean(debug));
		return 0;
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

	static synchronized PcServer connected() {
		return sServer;
	}

	/** The connected server if it has that id. */
	private static PcServer server(String id) {
		PcServer server = connected();
		return server != null && server.id.equals(id) ? server : null;
	}

	/** True when no transfer of the PC's files runs (none is on its way, or all wait on the PC's stalled link). */
	public static boolean transfersQuiet() {
		PcCache cache = cache();
		PcServer server = connected();
		boolean quiet = cache == null || cache.busy() == 0 || server.stalled(cache.busy());
		eventsDelivered();
		return quiet;
	}

	/** Waits until the events reported so far have reached the app's listeners. */
	public static void eventsDelivered() {
		try {
			sEvents.submit(() -> { }).get();
		} catch (InterruptedException | java.util.concurrent.ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized PcCache cache() {
		return sCache;
	}

	/** The connected server's file of that id, or null. */
	private static PcServer.Entry entry(String serverId, long id) {
		PcServer server = server(serverId);
		return server == null ? null : server.entry(id);
	}

	/** Whether the cache filter takes the file: everything, or only what is kept whole on the device. */
	private static boolean listed(PcServer.Entry entry, int filter) {
		return (filter & FILTER_ALL) != 0 || (filter & FILTER_ON_DEVICE) != 0 && (cache().state(entry) & 0x0f) == 2;
	}

	private static int request(PcServer.Entry entry, int type) {
		if (entry == null || entry.type == 'D') {
			return NOT_CONNECTED;
		}
		cache().request(entry, type);
		return 0;
	}

	/** Where the player reads the file: its copy on the device once whole, else the PC's stream (the player takes either). */
	private static String streamUrl(String serverId, long id) {
		PcServer.Entry entry = entry(serverId, id);
		if (entry == null) {
			return null;
		}
		boolean cached = cache().ratio(entry) >= 1;
		String url = cached ? cache().file(entry).getPath() : PcStream.url(connected(), entry);
		// A video the PC refuses to convert never comes: its stream stays preparing (a negative delay).
		int delay = entry.type == 'V' && entry.duration == 0 ? -1 : 0;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), cached
				? new ShadowMediaPlayer.MediaInfo((int) entry.duration, delay) : ZimlyHost.streamed((int) entry.duration, delay));
		return url;
	}

	/** The captions beside a video on the PC (same name, .smi or .srt), or null. */
	static java.io.File caption(PcServer.Entry entry) {
		String base = entry.file.toString().replaceFirst("\\.[^.]*$", "");
		for (String extension : new String[] {".smi", ".srt"}) {
			if (new java.io.File(base + extension).isFile()) {
				return new java.io.File(base + extension);
			}
		}
		return null;
	}

	/** Reports an event from the library's thread, as the native library calls ZCore.onEvent. */
	static java.util.concurrent.Future<?> event(int id, String extra) {
		int device = sDevice;
		return sEvents.submit(() -> {
			if (device == sDevice) {
				ReflectionHelpers.callStaticMethod(ZCore.class, "onEvent", ClassParameter.from(int.class, id),
						ClassParameter.from(String.class, extra));
			}
		});
	}
}
