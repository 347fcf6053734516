/*
 * Holds a remote song's metadata and state, and forwards playback, caching and download removal to
 * native ZCore calls. These calls target the server in the shared RemoteDataConnector.sServerId.
 * The state is set at construction or through setState, and isOnDevice and undoDownload read it.
 */
package com.tortetro.zimly.data.remote;

import com.torbezo.zimly.service.download.DownloadService;
import com.tortetro.util.Logger;
import com.tortetro.zimly.data.Song;

import java.util.Locale;

import lib.zimly.cloud.nativeclass.ZCore;

public class RSong implements Song, RemoteMedia {
    
    private long id;
    private String key;
    private String title;
    private String artist;
    private String album;
    private String fingerprint;
    private int duration;
    private int mState;
    
    public RSong(long id, String fileHash, String title, String artist,
            String album, String fingerPrint, int duration, int state) {
        this.id = id;
        this.key = RemoteDataConnector.makeRemoteKey(id);
        // Title, artist and album are trimmed, so none of them may be null.
        this.title = title.trim();
        this.artist = artist.trim();
        this.album = album.trim();
        this.fingerprint = fingerPrint;
        this.duration = duration;
        mState = state;
        
        Logger.d("CacheType", "RSong," + title + ", " + state);
    }

    @Override
    public long getId() {
        return id;
    }
    
    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public String getAlbum() {
        return album;
    }
    
    @Override
    public String getFingerprint() {
        return fingerprint;
    }
    
    @Override
    public int getDuration() {
        return duration;
    }
    
    @Override
    public int getState() {
        return mState;
    }
    
    @Override
    public void setState(int state) {
        Logger.d("CacheType", "RSong getState," + title + ", " + state);
        this.mState = state;
    }
    
    /**
     * Formats a count of seconds as mm:ss under an hour, else as h:mm:ss. For example, 75 gives
     * "01:15". For 3725, hour is 1, minutes are 62 % 60 = 2 and seconds are 5, so the result is
     * "1:02:05".
     */
    public static String timeToString(int time) {
        String timeStr = null;
        int hour = Math.abs(time/60/60);
        int min = Math.abs(time/60);
        int sec = Math.abs(time % 60);
        if (hour == 0) {
            timeStr = String.format(Locale.getDefault(), "%02d:%02d", min, sec);
        } else {
            min = (time/60)%60;
            timeStr = String.format(Locale.getDefault(), "%01d:%02d:%02d", hour, min, sec);
        }
        return timeStr;
    }
    
    public float getCacheRatio() {
        return ZCore.nativeDownloadRatio(RemoteDataConnector.sServerId, id, 0);
    }
    
    @Override
    public String getPlayUri() {
        // The audio request is sent before the stream URL is read from the native side.
        ZCore.nativeRequestAudio(2, RemoteDataConnector.sServerId, id);
        return ZCore.nativeGetAudioStreamUrl(RemoteDataConnector.sServerId, id);
    }
    
    public void requestCache() {
        ZCore.nativeRequestCache(RemoteDataConnector.sServerId, id);
    }
    
    @Override
    public void undoDownload() {
        
        // Only state 0x12 is reset to 0, and any other state is left as it is.
        if (mState == 0x12) {
            mState = 0;
        }
        
        // If the download service is not running, only the native download record is deleted.
        DownloadService dm = DownloadService.get();
        if (dm != null) {
            dm.remove(RemoteDataConnector.makeRemoteKey(id));
        }
        
        ZCore.nativeDeleteDownload(RemoteDataConnector.sServerId, id);
    }

    @Override
    public boolean isOnDevice() {
        // Only the low four bits are checked, so 0x12 and 0x02 both count as on the device, while
        // 0x11 does not.
        return (mState & 0x0F) == 0x02;
    }
    
}
