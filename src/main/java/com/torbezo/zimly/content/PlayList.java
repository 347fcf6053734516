/*
 * A contract for an ordered list of MediaSpec items with a current position, moved by next and
 * previous under a repeat mode and an optional random order.
 */
package com.torbezo.zimly.content;

import java.util.ArrayList;
import java.util.Collection;

import com.torbezo.zimly.content.PlayListManager.MediaSpec;

public interface PlayList {
    public enum RepeatMode {
        NONE, ONE, ALL
    }
    
    /**
     * An index value of -1, kept apart from any valid list index.
     */
    public static final int NO_SONG = -1;
    
    void add(MediaSpec mediaSpec);

    void add(int index, MediaSpec mediaSpec);

    void addAll(Collection<? extends MediaSpec> c);

    void clear();

    MediaSpec getCurrent();
    
    int getCurrentIndex();

    MediaSpec get(int index);
    

    MediaSpec next();

    MediaSpec previous();

    void setCurrent(int index);

    void setRepeatMode(RepeatMode repeatMode);

    void setRandom(boolean isRandom);

    int size();
    
    ArrayList<PlayListManager.MediaSpec> toArrayList();

}
