/*
 * Collects album and song keys for one artist in sorted sets, counting each key only on its first
 * insertion. The getters return sorted copies taken under the object's lock, so callers can
 * iterate while other threads keep adding.
 */
package com.tortetro.zimly.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Artist {
    private String name;
    private Set<String> albums;
    private int albumCount;
    private Set<String> songs;
    private int songCount;

    public Artist(String name) {
        this.name = name;
        albums = new TreeSet<>(); // to get sorted keys by default
        songs = new TreeSet<>();
    }

    public String getName() {
        return name;
    }

    public int getAlbumCount() {
        return this.albumCount;
    }

    public int getSongCount() {
        return songCount;
    }

    public synchronized List<String> getAlbums() {
        return new ArrayList<>(albums);
    }

    public synchronized List<String> getSongs() {
        return new ArrayList<>(songs);
    }

    /**
     * A duplicate album key leaves both the set and albumCount unchanged.
     */
    public synchronized void addAlbum(String key) {
        if (albums.add(key)) {
            albumCount++;
        }
    }

    public synchronized void addSong(String key) {
        if (songs.add(key)) {
            songCount++;
        }
    }
}
