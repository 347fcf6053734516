/*
 * Reads local songs and videos from the Android MediaStore into LSong and LVideo objects and
 * builds an in-memory folder tree from their file paths. getSongs and getVideos query the external
 * content provider and pass each row they read to addToParent. addToParent files the row under a
 * folder in mFileMap, keyed by its directory path. getFiles answers only from that map, so folders
 * appear only after the song or video lists have been loaded. Bookmarks, album art and thumbnails
 * are read from the provider on every call.
 */
package com.tortetro.zimly.data.local;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.tortetro.zimly.data.DataConnector;
import com.tortetro.zimly.data.File;
import com.tortetro.zimly.data.ImageCacherFactory;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalDataConnector implements DataConnector {
    
    /**
     * Limits audio to MP3 files flagged as music and not as notification sounds.
     */
    private static final String AUDIO_SELECTION =
            "mime_type  = 'audio/mpeg' AND is_music = 1 AND is_notification = 0";
    private static final String ALBUM_SELECTION = 
            MediaStore.Audio.AudioColumns.ALBUM + " = ? AND " 
            + MediaStore.Audio.AudioColumns.ARTIST + " = ?";
    
    /**
     * Column order matters: getSongs reads these by index, from 0 for the id to 5 for the
     * duration.
     */
    private static final String[] SONG_COLUMNS = {
        MediaStore.Audio.AudioColumns._ID,
        MediaStore.Audio.AudioColumns.TITLE,
        MediaStore.Audio.AudioColumns.ALBUM,
        MediaStore.Audio.AudioColumns.ARTIST,
        MediaStore.Audio.AudioColumns.DATA,
        MediaStore.Audio.AudioColumns.DURATION
    };
    
    /**
     * getVideos reads these by index, so id, title, path and duration must stay in this order.
     */
    private static final String[] VIDEO_COLUMNS = {
        MediaStore.Video.VideoColumns._ID,
        MediaStore.Video.VideoColumns.TITLE,
        MediaStore.Video.VideoColumns.DATA,
        MediaStore.Video.VideoColumns.DURATION,
    };
    
    private static final String[] ALBUM_ART_COLUMN = {
        MediaStore.Audio.AlbumColumns.ALBUM_ART
    };
    
    private Context mContext;
    
    /**
     * Maps a directory path, the text before the last slash of a file path, to the folder holding
     * that directory's entries. It lives as long as the connector, so repeated loads reuse the
     * same folders.
     */
    private Map<String, LFolder> mFileMap = new HashMap<String, LFolder>();
    
    private DataListener mListener;
    
    public LocalDataConnector(Context context) {
        mContext = context;
    }

    @Override
    public ArrayList<Song> getSongs() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                SONG_COLUMNS, AUDIO_SELECTION, null, MediaStore.Audio.AudioColumns.TITLE + " COLLATE NOCASE ASC");
        
        ArrayList<Song> songs = new ArrayList<Song>();
        // A null cursor from the provider makes moveToFirst throw, and that case yields an empty
        // list.
        try {
            cursor.moveToFirst();
        } catch (NullPointerException e) {
            return songs;
        }
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            String title = cursor.getString(1);
            String album = cursor.getString(2);
            String artist = cursor.getString(3);
            String uri = cursor.getString(4);
            int duration = cursor.getInt(5);

            LSong song = new LSong(id, title, album, artist, uri, duration);
            songs.add(song);
            // Also links the song into the folder tree that getFiles reads.
            addToParent(song);

            cursor.moveToNext();
        }
        cursor.close();
        
        return songs;
    }
    
    @Override
    public ArrayList<Video> getVideos() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VIDEO_COLUMNS, null, null, MediaStore.Video.VideoColumns.TITLE + " COLLATE NOCASE ASC");
        
        ArrayList<Video> videos = new ArrayList<Video>();
        try {
            cursor.moveToFirst();
        } catch (NullPointerException e) {
            return videos;
        }
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            String title = cursor.getString(1);
            String uri = cursor.getString(2);
            // The provider stores duration in milliseconds, and integer division gives whole
            // seconds, so 90500 becomes 90.
            int duration = cursor.getInt(3) / 1000;

            LVideo video = new LVideo(id, title, uri, duration);
            videos.add(video);
            addToParent(video);
            
            cursor.moveToNext();
        }
        cursor.close();
        
        return videos;
    }

    @Override
    public ArrayList<File> getFiles(String parentKey) {
        ArrayList<File> files = new ArrayList<File>();
        
        // The fixed key "Zimly" is the top level and lists one folder built from "Storage". Any
        // other key is looked up in mFileMap, and an unknown key gives an empty list.
        if ("Zimly".equals(parentKey)) {
            files.add(new LFolder("Storage", 1));
        } else {
            LFolder folder = mFileMap.get(parentKey);
            if (folder != null) {
                files.addAll(folder.children);
            }
        }
        
        return files;
    }
    
    private String getParentKey(String uri) {
        // Returns everything before the last slash, so "/sdcard/Music/a.mp3" gives
        // "/sdcard/Music". A path with no slash gives null, and the file is left out of the tree.
        int lastSlash = uri.lastIndexOf("/");
        if (lastSlash >= 0) {
            return uri.substring(0, lastSlash);
        }
        return null;
    }
    
    private void addToParent(LFile file) {
        String parentKey = getParentKey(file.getPath());
        if (parentKey != null) {
            LFolder folder = mFileMap.get(parentKey);
            if (folder == null) {
                folder = new LFolder(parentKey, 1);
                mFileMap.put(parentKey, folder);
                // A newly created folder is passed back into this method, so it is attached to its
                // own parent in the same way.
                addToParent(folder);
            }
            // Skips an entry whose path is already among the children, so loading songs or videos
            // again does not add duplicates.
            for (Object child : folder.children) {
                if (child instanceof LFile && file.getPath().equals(((LFile) child).getPath())) {
                    return;
                }
            }
            folder.children.add(file);
        }
    }

    @Override
    public void setListener(DataListener listener) {
        mListener = listener;
    }
    
    @Override
    public Bitmap getAlbumImage(String album, String artist, int size) {
        Bitmap bitmap = null;
        
        // Bound in order to the two ? placeholders of ALBUM_SELECTION, album first.
        String[] selectionArgs = { album, artist };
        
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                ALBUM_ART_COLUMN, ALBUM_SELECTION, selectionArgs, null);
        
        if (cursor != null) {
            String filePath = null;
            try {
                cursor.moveToFirst();
            } catch (NullPointerException e) {
                return bitmap;
            }
            // Keeps the art path of the last matching row. With no rows, filePath stays null and
            // no bitmap is decoded.
            while (!cursor.isAfterLast()) {
                filePath = cursor.getString(0);
                cursor.moveToNext();
            }
            
            cursor.close();
            
            if (filePath != null) {
                bitmap = ImageCacherFactory.decodeBitmap(filePath, 160);
            }
        }
        
        return bitmap;
    }
    
    @Override
    public void setBookmark(String key, int bookmark) {
        ContentResolver resolver = mContext.getContentResolver();
        
        // Keys look like "local.video:42", and stripping the prefix leaves the MediaStore id 42. A
        // key that is not numeric after that makes parseLong throw NumberFormatException.
        key = key.replace("local.video:", "");
        long id = Long.parseLong(key);
        
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.BOOKMARK, bookmark);
        
        String where = MediaStore.Video.VideoColumns._ID + " = " + id;
        resolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, where, null);
    }
    
    @Override
    public int getBookmark(String key) {
        int bookmark = 0;

        ContentResolver resolver = mContext.getContentResolver();
        
        key = key.replace("local.video:", "");
        long id = Long.parseLong(key);
        
        String[] projection = { MediaStore.Video.VideoColumns.BOOKMARK };
        
        String where = MediaStore.Video.VideoColumns._ID + " = " + id;
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
                projection, where, null, null);
        
        // A null cursor or no matching row leaves the result at 0. With several rows, the last
        // value wins.
        try {
            cursor.moveToFirst();
        } catch (NullPointerException e) {
            return bookmark;
        }
        while (!cursor.isAfterLast()) {
            bookmark = cursor.getInt(0);
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return bookmark;
    }

    public Bitmap getVideoThumbnail(String key) {
        ContentResolver resolver = mContext.getContentResolver();
        
        // Uses the same key format as setBookmark, and reads the micro thumbnail for the stripped
        // id.
        key = key.replace("local.video:", "");
        long id = Long.parseLong(key);
        
        return MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
    }
    
}
