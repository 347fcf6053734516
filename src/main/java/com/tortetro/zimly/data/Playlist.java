/*
 * Holds a playlist's id, title and creation time with its song keys in insertion order. Adding and
 * removing run under the object's lock, and the count is volatile so getSongCount reads it without
 * locking.
 */
package com.tortetro.zimly.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Playlist {
    public long id;
    public String title;
    public long createdDate;

    private volatile int songCount;
    private Set<String> children = new LinkedHashSet<>();

    public Playlist(long id, String title, long createdDate) {
        this.id = id;
        this.title = title;
        this.createdDate = createdDate;
    }

    public synchronized void addChild(String key) {
        // The count goes up only when the key is not already present.
        if (children.add(key)) {
            songCount++;
        }
    }

    public synchronized void removeChild(String key) {
        songCount--;
        children.remove(key);
    }

    /**
     * The copy keeps the order in which keys were first added.
     */
    public synchronized List<String> getSongs() {
        return new ArrayList<>(children);
    }

    public int getSongCount() {
        return songCount;
    }

}
