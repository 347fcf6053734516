/*
 * Models the lifecycle of a media player as ten states and decides which moves between them are
 * allowed. canTransitState is the single transition table. isPausable, isStartable and isStoppable
 * ask it whether this state may move to PAUSED, STARTED or STOPPED. The seek, duration and
 * position checks use their own switches instead.
 */
package com.torbezo.zimly.service.audio;

import com.tortetro.util.Logger;

public enum AudioServiceState {
    IDLE,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    STOPPED,
    PLAYBACKCOMPLETED,
    ERROR,
    END;

    /**
     * Any state may move to IDLE or ERROR, and other moves are listed per source state. For
     * example, PREPARED to STARTED is allowed but STOPPED to STARTED is not, so a stopped player
     * must pass through PREPARING or PREPARED first. END reaches only IDLE and ERROR.
     */
    public static boolean canTransitState(AudioServiceState from, AudioServiceState to) {
        boolean result = false;

        // TODO: STARTED -> PAUSED scenario is necessary ?
        if (to == IDLE || to == ERROR ||
                ((from == END || from == ERROR) && to == IDLE) ||
                (from == IDLE && to == INITIALIZED) ||
                (from == INITIALIZED && (to == PREPARED || to == PREPARING)) ||
                (from == PREPARING && to == PREPARED)) {
            result = true;
        } else {
            // Each block below covers one source state; targets it does not list leave result
            // false.
            if (from == PREPARED) {
                switch (to) {
                    case STARTED:
                    case STOPPED:
                    case PREPARED:
                        result = true;
                        break;
                }
            }
            if (from == STARTED) {
                switch (to) {
                    case STARTED:
                    case STOPPED:
                    case PAUSED:
                    case PLAYBACKCOMPLETED:
                        result = true;
                        break;
                }
            }
            if (from == STOPPED) {
                switch (to) {
                    case STOPPED:
                    case PREPARED:
                    case PREPARING:
                        result = true;
                        break;
                }
            }
            if (from == PAUSED) {
                switch (to) {
                    case STARTED:
                    case STOPPED:
                    case PAUSED:
                        result = true;
                        break;
                }
            }
            if (from == PLAYBACKCOMPLETED) {
                switch (to) {
                    case STARTED:
                    case STOPPED:
                    case PLAYBACKCOMPLETED:
                        result = true;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * From the table, true only for STARTED and PAUSED.
     */
    public boolean isPausable() {
        return canTransitState(this, AudioServiceState.PAUSED);
    }

    /**
     * True for PREPARED, STARTED, PAUSED and PLAYBACKCOMPLETED.
     */
    public boolean isStartable() {
        return canTransitState(this, AudioServiceState.STARTED);
    }

    /**
     * True for PREPARED, STARTED, STOPPED, PAUSED and PLAYBACKCOMPLETED.
     */
    public boolean isStoppable() {
        return canTransitState(this, AudioServiceState.STOPPED);
    }

    /**
     * END, unlisted, falls to the default and counts as seekable.
     */
    public boolean isSeekable() {
        boolean result;
        // Logs each result under the "AudioService" tag; the suffix on the message tells which
        // branch decided it.
        switch (this) {
            case STARTED:
            case PREPARED:
            case PAUSED:
            case PLAYBACKCOMPLETED:
                result = true;
                Logger.d("AudioService", "isSeekable1:" + result);
                break;
            case STOPPED:
            case IDLE:
            case INITIALIZED:
            case PREPARING:
            case ERROR:
                result = false;
                Logger.d("AudioService", "isSeekable:" + result);
                break;
            default:
                result = true;
                Logger.d("AudioService", "isSeekable2:" + result);
        }
        return result;
    }

    /**
     * Only IDLE, INITIALIZED and ERROR report false; every other state, END and PREPARING
     * included, reports true.
     */
    public boolean canGetDuration() {
        boolean result = true;
        switch (this) {
            case IDLE:
            case INITIALIZED:
            case ERROR:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Excludes the same three states as canGetDuration.
     */
    public boolean canGetCurrentPosition() {
        boolean result = true;
        switch (this) {
            case IDLE:
            case INITIALIZED:
            case ERROR:
                result = false;
                break;
        }
        return result;
    }

}
