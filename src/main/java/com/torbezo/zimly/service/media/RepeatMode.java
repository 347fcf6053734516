/*
 * Lists three repeat modes; getNext cycles NONE, REPEAT_ONE, REPEAT_ALL, then back to NONE.
 */
package com.torbezo.zimly.service.media;

public enum RepeatMode {
    NONE,
    REPEAT_ONE,
    REPEAT_ALL;

    private static final RepeatMode[] values = values();

    public RepeatMode getNext() {
        int nextIdx = (ordinal() + 1) % values.length;
        return values[nextIdx];
    }
}
