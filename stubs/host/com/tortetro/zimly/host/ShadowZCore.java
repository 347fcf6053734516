// Stand-in (host side) for the native library libzimly: replaces the native methods of
// lib.zimly.cloud.nativeclass.ZCore as a Robolectric shadow (ZCore's package is instrumented, see
// robolectric.properties), so ZCore.java runs as written. Local mode: the library opens and starts,
// and answers as a client with no PC server connected. The remote part comes with the sign-in issue.
package com.tortetro.zimly.host;

import com.tortetro.zimly.data.File;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.Video;

import java.util.ArrayList;

import lib.zimly.cloud.nativeclass.ZCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZCore.class)
public class ShadowZCore {
	/** The library's result for a request it cannot serve: no PC server is connected. */
	private static final int NOT_CONNECTED = -1;

	@Implementation
	public static int nativeInitialize(String ua, String clientUuid, String cacheDir, int debugMode, int frequency) {
		return 0;
	}

	@Implementation
	public static int nativeFinalize() {
		return 0;
	}

	@Implementation
	public static int nativeStop() {
		return 0;
	}

	@Implementation
	public static int nativeStart(String ip, String port) {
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

	@Implementation
	public static byte[] nativeGetVideoImage(String videoId, long time) {
		return null;
	}

	@Implementation
	public static byte[] nativeGetSubtitle(String videoId, long time) {
		return null;
	}

	@Implementation
	public static int nativeGetSongs(ArrayList<Song> list, String albumArtist, int debug) {
		return 0;
	}

	@Implementation
	public static int nativeGetVideos(ArrayList<Video> list, String groupId, int cacheFilter) {
		return 0;
	}

	@Implementation
	public static int nativeGetFiles(ArrayList<File> list, String scope, String media) {
		return 0;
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

	@Implementation
	public static Object nativeDetectLocalServer(int timeout, int interval, String macAddr) {
		return null;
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
		return NOT_CONNECTED;
	}

	@Implementation
	public static int nativeRequestCleanCache(int debug) {
		return NOT_CONNECTED;
	}

	@Implementation
	public static String nativeGetAlbumartPath(String folderType, String folder) {
		return null;
	}

	@Implementation
	public static int nativeCancelStream() {
		return 0;
	}
}
