package com.tortetro.zimly.data;

public interface Media extends File {
    /**
     * get media meta data like title, duration and a distinct key for searching index
     */
    String getKey();

    String getTitle();

    /**
     * get a source(an uri or a path on storage) of media contents
     */
    String getPlayUri();

    /**
     * get play time length in secs
     *
     * @return seconds
     */
    int getDuration();

    /**
     * True when the media plays from local storage.
     */
    boolean isOnDevice();
}
