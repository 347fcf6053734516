/*
 * Binds Java to the native library zimly through JNI. A static initializer loads gnustl_shared and
 * then zimly when the class is first used, and each native method below resolves to a function in
 * those libraries. The integer constants are plain values for callers to use with the native
 * calls. Native code reports events by calling the private static onEvent, which forwards each
 * event to every listener added through registerListener. One HashSet holds the listeners and is
 * also the lock that registration, removal and dispatch synchronize on.
 */
package lib.zimly.cloud.nativeclass;

import com.tortetro.util.Logger;
import com.tortetro.zimly.data.File;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.Video;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ZCore {
    public static final int DEBUG_MODE_NONE = 0;
    public static final int DEBUG_MODE_CONSOLE = 1;
    public static final int DEBUG_MODE_FILE = 2;
    public static final int DEBUG_MODE_ALL = 3;

    public static final int CACHE_TYPE_SYSTEM = 0;
    public static final int CACHE_TYPE_USER = 1;
    public static final int CACHE_TYPE_ALL = 2;

    public static final int TASK_PLAY = 2;
    public static final int ePIK_ZIMLY_TOUR_MODE = 3;

    static {
        // Both loads run once, during class initialization. If either library is absent,
        // System.loadLibrary throws UnsatisfiedLinkError, the class fails to initialize, and every
        // later use of ZCore fails as well.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("zimly");
    }

    /**
     * The native declarations have no Java body, and calling one whose native symbol cannot be
     * found throws UnsatisfiedLinkError at that call.
     */
    public static native int nativeInitialize(String ua, String clientUuid, String cacheDir, int debugMode, int frequency);

    public static native int nativeFinalize();

    public static native int nativeStop();

    public static native int nativeStart(String ip, String port);

    public static native int nativeOpen(String ip);

    public static native int nativeClose();

    public static native int nativeSetInt(int key, int value);

    public static native int nativeSetString(int key, String value);

    public static native byte[] nativeGetAlbumImage(String albumArtist, String album, String albumImg);

    public static native byte[] nativeGetVideoImage(String videoId, long time);

    public static native byte[] nativeGetSubtitle(String videoId, long time);

    public static native int nativeGetSongs(ArrayList<Song> list, String albumArtist, int debug);

    public static native int nativeGetVideos(ArrayList<Video> list, String groupId, int cacheFilter);

    public static native int nativeGetFiles(ArrayList<File> list, String scope, String media);

    public static native float nativeDownloadRatio(String scope, long ordinal, int debug);

    public static native int nativeRequestDownload(String scope, long ordinal);
    
    public static native int nativeRequestCache(String scope, long ordinal);
    
    public static native int nativeDeleteDownload(String scope, long ordinal);

    public static native float nativeAudioDownloadRatio(String albumArtist, long ordinal);

    public static native float nativeVideoDownloadRatio(String videoId, long iFrameInterval, int maxStreamBandwidth);

    public static native int nativeRequestAudio(int ordinal, String url, long size);

    public static native int nativeRequestSubtitle(String videoId, long time);

    public static native String nativeGetVideoStreamUrl(String videoId, long iFrameInterval, int maxStreamBandwidth);

    public static native String nativeGetAudioStreamUrl(String albumArtist, long ordinal);

    public static native Object nativeDetectLocalServer(int timeout, int interval, String macAddr);

    public static native int nativeRequestVideo(int mode, String videoId, long iFrameInterval, int maxStreamBandwidth,
                                                int audioTrack);

    public static native int nativeSetBookmark(String scope, long id, int sec);

    public static native int nativeGetBookmark(String scope, long id);

    public static native float nativeGetStreamingBufferRatio(String assetId, long iFrameInterval, int bitrate, int inBufferingMessage);

    public static native int nativeRequestFileListUpdate();

    public static native int nativeRequestCleanCache(int debug);

    public static native String nativeGetAlbumartPath(String folderType, String folder);

    public static native int nativeCancelStream();

    /**
     * Because this is a set, registering the same listener twice keeps one entry, judged by the
     * listener's equals and hashCode. The set object is also the monitor for all access to it,
     * dispatch included.
     */
    private static final HashSet<EventListener> mEventListeners = new HashSet<EventListener>();

    public static void registerListener(EventListener eventListener){
        synchronized (mEventListeners){
            mEventListeners.add(eventListener);
        }
    }

    public static void unregisterListener(EventListener eventListener){
        synchronized (mEventListeners){
            // The contains check only guards the remove, and removing an absent listener would
            // leave the set unchanged anyway.
            if(mEventListeners.contains(eventListener))
                mEventListeners.remove(eventListener);
        }
    }

    // Called from native code
    private static void onEvent(int result, String path) {
        // The log line is written before the lock is taken, so it appears even while another
        // thread holds the set.
        Logger.d("EventListener", "onEvent result:" + result + " " + path);
        // The lock is held for the whole loop, so registration from other threads waits until
        // every listener has returned. A listener must not register or unregister from inside its
        // own onEvent. That call runs on the same thread, re-enters the lock and changes the set
        // mid-iteration, which makes the HashSet iterator throw ConcurrentModificationException.
        synchronized (mEventListeners) {
            for (Iterator<EventListener> it = mEventListeners.iterator(); it.hasNext(); ) {
                EventListener objListener = it.next();
                // Listeners run on whatever thread native code calls onEvent from, in HashSet
                // iteration order rather than registration order. An exception from one listener
                // propagates out and skips the rest.
                objListener.onEvent(result, path);
            }
        }
    }

    public interface EventListener{
        public static final int EVENT_NETWORK = 1;
        public static final int EVENT_TRANCODING_ERROR = 2;
        public static final int EVENT_DOWNLOAD_START = 3;
        public static final int EVENT_DOWNLOAD_END = 4;
        public static final int EVENT_LIST_UPDATED = 5;
        public static final int EVENT_TRANCODING_REJECTED = 6;
        public static final int EVENT_CLEAR_CACHE_START = 7;
        public static final int EVENT_CLEAR_CACHE_END = 8;
        public static final int EVENT_CACHE_SPACE_WARN = 9;
        public static final int EVENT_TASK_START = 10;
        public static final int EVENT_TASK_END = 11;
        /**
         * The EVENT_ constants are positive and the EXTRA_NETWORK_ constants are zero or negative,
         * so the two sets never share a value.
         */
        public static final int EXTRA_NETWORK_CLIENT_OFFLINE	= -1;
        public static final int EXTRA_NETWORK_OK	= 0;
        public static final int EXTRA_NETWORK_SERVER_OFFLINE	= -2;
        public static final int EXTRA_NETWORK_UNAUTHORIZED		= -3;
        public static final int EXTRA_NETWORK_SYSTEM_ERROR		= -10;

        public void onEvent(int result, String path);
    }

    /**
     * Pairs an address string with a port, and its package-private fields are set only by the
     * constructor.
     */
    public static class LocalIp {
        String ip;
        int port;

        public LocalIp(String ip, int port){
            this.ip = ip;
            this.port = port;
        }
    }
}
