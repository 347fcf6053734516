/*
 * Declares the contract for a data source: bookmarks per media key, file, song and video listings,
 * and album art lookups. One listener receives storage, authorization, cleanup, data-change and
 * per-media state events.
 */
package com.tortetro.zimly.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface DataConnector {

    interface DataListener {
        /**
         * A state value passed to onMediaStateChanged.
         */
        int STATE_DOWNLOADED = 1;

        void onLowStorage(long freeSpace);

        void onUnAuthorized();

        void onCleanStarted(int count);

        void onCleanFinished(int count, long freeSpace);

        void onDataChanged();

        void onMediaStateChanged(String key, int state);
    }

    void setBookmark(String key, int position);

    int getBookmark(String key);

    ArrayList<File> getFiles(String path);

    ArrayList<Song> getSongs();

    ArrayList<Video> getVideos();

    Bitmap getAlbumImage(String artName, String artist, int size);

    void setListener(DataListener listener);
}
