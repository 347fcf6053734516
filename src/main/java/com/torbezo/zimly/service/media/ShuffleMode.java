/*
 * Lists two shuffle modes; getNext toggles between ON and OFF by ordinal.
 */
package com.torbezo.zimly.service.media;

public enum ShuffleMode {
    ON,
    OFF;

    private static final ShuffleMode[] values = values();

    public ShuffleMode getNext() {
        int nextIdx = (ordinal() + 1) % values.length;
        return values[nextIdx];
    }
}
