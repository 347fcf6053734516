package com.tortetro.zimly.data.local;

/**
 * Cache state of a media item, stored as one of the single-character codes below.
 */
public interface LocalMedia {
    
    public static final char CACHE_TYPE_NORMAL      = 'I'; // initial value
    public static final char CACHE_TYPE_DOWNLOADING = 'Q'; // downloading
    /**
     * The file has arrived but has not yet been moved to the cache area.
     */
    public static final char CACHE_TYPE_DOWNLOADED  = 'D'; // downloaded, need to move
    public static final char CACHE_TYPE_CACHED      = 'C'; // downloaded and moved to cache area
    
    public void setCacheType(char type);
    
    public char getCacheType();
    
    public long getId();
    
    public void undoDownload();
    
}
