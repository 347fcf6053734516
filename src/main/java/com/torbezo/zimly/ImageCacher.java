/*
 * Caches album art bitmaps by album id up to a fixed count, evicting the least recently used
 * entry. imageMap holds the bitmaps and albumIdList keeps the ids in use order with the oldest at
 * the head. A lookup that hits moves its id to the tail, and add drops the head once the map grows
 * past the limit. On a miss, both lookup methods fetch the album from ListManager and load its art
 * at estimatedSize, falling back to a stub image from App when no art exists.
 */
package com.torbezo.zimly;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedList;

public class ImageCacher {
    HashMap<Long, Bitmap> imageMap; //keyed by album id
    LinkedList<Long> albumIdList;
    private int maxCachedImageSize;
    private int estimatedSize;

    public ImageCacher(int maxImageCount, int targetSize) {
        // Twice the maximum count keeps the map below the default 0.75 load factor at its limit,
        // so it does not rehash.
        imageMap = new HashMap<Long, Bitmap>(maxImageCount*2);
        albumIdList = new LinkedList<Long>();
        maxCachedImageSize = maxImageCount;
        estimatedSize = targetSize;
    }

    public void setEstimatedSize(int size) {
        estimatedSize = size;
    }

    protected void add(long albumId, Bitmap bitmap) {
        imageMap.put(albumId, bitmap);

        albumIdList.add(albumId);
        int size = size();
        // size() counts map entries, so the check sees the entry just put. remove(0) resolves to
        // the int-index overload and drops the oldest id at the head.
        if (size > maxCachedImageSize) {
            long idToRemove = albumIdList.remove(0);
            imageMap.remove(idToRemove);
        }
    }

    /**
     * Resolves the song's album and returns that album's cached bitmap if present; otherwise it
     * loads song-specific art and caches it under the album id. A negative song id, an unknown
     * song or album, or a negative album id returns null.
     */
    public Bitmap getBitmapBySongId(long songId, ListManager liManager) {
        Bitmap bitmap = null;
        if (songId < 0)
            return bitmap;

        ListManager.Song song = liManager.getSong(songId);

        if (song == null)
            return bitmap;

        long albumId = song.albumId;
        if (albumId < 0) {
            return bitmap;
        }

        bitmap = imageMap.get(albumId);
        if (bitmap == null) {

            ListManager.Album album = liManager.getAlbum(albumId);

            if (album == null)
                return bitmap;

            bitmap = album.getAlbumArt(estimatedSize, songId);
            if (bitmap != null) {
                //add to cache
                add(albumId, bitmap);
            } else {
                //return general album art image
                bitmap = album.getAlbumArt(estimatedSize);

                if (bitmap == null) {  //return stub image
                    // Album ids are non-negative here, so bgType is 0 to 3; album 10 gives 2. A
                    // size of 100 or less picks the small stub.
                    int bgType = (int)(albumId%4);
                    boolean isSmall = (estimatedSize<=100) ? true : false;
                    bitmap = App.getInstance().getDefaultAlbumArt(bgType, isSmall);
                }
            }
        } else {
            //Move id to tail
            albumIdList.remove(albumId);
            // The remove above takes a boxed Long and so resolves to the object overload. It drops
            // the first matching id rather than an index, and the id is then appended as most
            // recently used.
            albumIdList.add(albumId);
        }

        return bitmap;
    }

    /**
     * Follows the same hit and miss flow as getBitmapBySongId but loads only general album art. It
     * caches the art when found and returns an uncached stub otherwise.
     */
    public Bitmap getBitmapByAlbumId(long albumId, ListManager liManager) {
        Bitmap bitmap = null;
        if (albumId < 0)
            return bitmap;

        bitmap = imageMap.get(albumId);
        if (bitmap == null) {

            ListManager.Album album = liManager.getAlbum(albumId);
            // As in getBitmapBySongId, an unknown album yields no bitmap.
            if (album == null)
                return bitmap;

            bitmap = album.getAlbumArt(estimatedSize);
            if (bitmap != null) {
                //add to cache
                add(albumId, bitmap);
            } else {
                //return stub image
                int bgType = (int)(albumId%4);
                boolean isSmall = (estimatedSize<=100) ? true : false;
                bitmap = App.getInstance().getDefaultAlbumArt(bgType, isSmall);
            }
        } else {
            //Move id to tail
            albumIdList.remove(albumId);
            albumIdList.add(albumId);
        }

        return bitmap;
    }

    public int size() {
        return imageMap.size();
    }

    public void clear() {
        imageMap.clear();
        albumIdList.clear();
    }
}
