/*
 * Holds a remote video that can cross process boundaries as a Parcelable. Streaming, buffering,
 * subtitles and download removal go through native ZCore calls for the server in
 * RemoteDataConnector.sServerId. requestStream records the chosen quality, and getBufferRatio
 * reuses it, so buffer checks follow the most recent stream request. Two instances are equal when
 * their keys match.
 */
package com.tortetro.zimly.data.remote;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbezo.zimly.service.download.DownloadService;
import com.tortetro.util.Logger;
import com.tortetro.zimly.data.Video;

import lib.zimly.cloud.nativeclass.ZCore;

public class RVideo implements Video, RemoteMedia {
    
    public static final int VIDEO_QUALITY_SD = 0;
    public static final int VIDEO_QUALITY_HD = 1;
    public static final int VIDEO_QUALITY_AUTO = 2;
    
    private long id;
    private String key;
    private String fileHash;
    private String title;
    private int duration;
    private int captionFlag;
    private int mState;
    
    /**
     * Defaults to HD and is not written to a parcel, so a copy rebuilt from a parcel starts at HD
     * again.
     */
    private int mVideoQuality = VIDEO_QUALITY_HD;

    public RVideo(long id, String fileHash, String title,
            int duration, int cache, int caption) {
        this.id = id;
        this.key = RemoteDataConnector.makeRemoteKey(id);
        this.fileHash = fileHash;
        this.title = title;
        this.duration = duration;
        this.captionFlag = caption;
        this.mState = cache;
        
        Logger.d("CacheType", "RVideo," + title + ", " + cache);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, key, title, fileHash,
     * duration, captionFlag, state. Changing one order without the other shifts every later value.
     */
    private RVideo(Parcel in) {
        id = in.readLong();
        key = in.readString();
        title = in.readString();
        fileHash = in.readString();
        duration = in.readInt();
        captionFlag = in.readInt();
        mState = in.readInt();
    }
    
    public static final Parcelable.Creator<RVideo> CREATOR = new Parcelable.Creator<RVideo>() {
        @Override
        public RVideo createFromParcel(Parcel in) {
            return new RVideo(in);
        }
        
        @Override
        public RVideo[] newArray(int size) {
            return new RVideo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(key);
        out.writeString(title);
        out.writeString(fileHash);
        out.writeInt(duration);
        out.writeInt(captionFlag);
        out.writeInt(mState);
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
        return 3;
    }

    public String getFileHash() {
        return fileHash;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPlayUri() {
        String proxyPath = 
                ZCore.nativeGetVideoStreamUrl(RemoteDataConnector.sServerId, id, 2);
        return proxyPath;
    }
    
    public int requestStream(int mode, int startPos) {
        // Stored before the request so that getBufferRatio asks about the same quality.
        mVideoQuality = mode;
        return ZCore.nativeRequestVideo(2, 
                RemoteDataConnector.sServerId, id, startPos, mVideoQuality);
    }
    
    public float getBufferRatio(int startPos) {
        return ZCore.nativeGetStreamingBufferRatio(RemoteDataConnector.sServerId, 
                id, startPos, mVideoQuality);
    }
    
    public int cancelStream() {
        return ZCore.nativeCancelStream();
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
        this.mState = state;
    }
    
    @Override
    public void undoDownload() {
        // As in RSong, only state 0x12 is reset to 0 before the download entry is removed and the
        // native record deleted.
        if (mState == 0x12) {
            mState = 0;
        }
        
        DownloadService dm = DownloadService.get();
        if (dm != null) {
            dm.remove(key);
        }
        
        ZCore.nativeDeleteDownload(RemoteDataConnector.sServerId, id);
    }
    
    @Override
    public boolean isOnDevice() {
        // Only the low four bits decide, so 0x12 counts as on the device.
        return (mState & 0x0F) == 0x02;
    }
    
    @Override
    public boolean hasCaption() {
        // Only a flag of exactly 1 means a caption is present.
        return captionFlag == 1;
    }
    
    @Override
    public byte[] getCaption() {
        // If no subtitle is available yet, a request is sent and the lookup is repeated once. The
        // second lookup can still return null.
        byte[] rtn = ZCore.nativeGetSubtitle(RemoteDataConnector.sServerId, id);
        if (rtn == null) {
            ZCore.nativeRequestSubtitle(RemoteDataConnector.sServerId, id);
        }
        return ZCore.nativeGetSubtitle(RemoteDataConnector.sServerId, id);
    }
    
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        
        if (o != null && o instanceof RVideo) {
            // Compares only keys, which the public constructor builds from the id, so two objects
            // for the same remote id are equal.
            equal = key.equals(((RVideo)o).key);
        }
        
        return equal;
    }
    
}
