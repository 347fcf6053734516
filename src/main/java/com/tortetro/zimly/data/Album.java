/*
 * Groups song keys under an album and artist pair, identified by a key that joins the two with
 * "&&". addSong keeps a set and counts only the first insertion of each key. getSongs hands out a
 * copy taken under the same lock.
 */
package com.tortetro.zimly.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Album {
    private String key;
    private String album;
    private String artist;
    private int songCount;
    private Set<String> songs;

    public Album(String album, String artist) {
        this.key = makeKey(album, artist);
        this.album = album;
        this.artist = artist;
        songs = new HashSet<>();
    }

    /**
     * Album "Blue" with artist "Ann" gives "Blue&&Ann".
     */
    public static String makeKey(String album, String artist) {
        return album + "&&" + artist;
    }

    /**
     * Takes the text before the first "&&", so "Blue&&Ann" gives "Blue".
     */
    public static String getAlbumNameFromKey(String key) {
        return key.substring(0, key.indexOf("&&"));
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public int getSongCount() {
        return songCount;
    }

    public synchronized List<String> getSongs() {
        return new ArrayList<>(songs);
    }

    public synchronized void addSong(String key) {
        if (songs.add(key)) {
            songCount++;
        }
    }
}
