package com.tortetro.zimly.ui.playback;

import com.tortetro.zimly.data.Video;

/**
 * Playback abstraction driven by the controller; the error codes below are what Callback.onError
 * receives as its argument.
 */
public interface Player {

    /**
     * Codes without a doc comment here (100, 4, 3) share the int space with the others, so new
     * codes must not reuse any of these values.
     */
    public static int MEDIA_ERROR_SERVER_DIED = 100;
    public static int MEDIA_ERROR_IDLE_REASON_ERROR = 4;
    public static int MEDIA_ERROR_IDLE_REASON_INTERRUPTED = 3;
    /**
     * A media error indicating low-level system error. This error may be
     * transient, and
     * it may not be an error at all.
     */
    public static int MEDIA_ERROR_UNKNOWN = 1;
    /**
     * The video is streamed and its container
     * is valid but its contents do not meet
     * the minimum requirements for progressive playback, such as the MOOV atom
     * being before the mdata atom.
     */
    public static int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    /**
     * Something in the bitstream is not conforming to the
     * related coding standard or specification.
     */
    public static int MEDIA_ERROR_MALFORMED = -1007;
    /**
     * Bitstream is conforming to the related coding standard or specification,
     * but the
     * media framework does not support the feature.
     */
    public static int MEDIA_ERROR_UNSUPPORTED = -1010;
    /**
     * Some operation takes too long to complete.
     */
    public static int MEDIA_ERROR_TIMED_OUT = -110;
    /**
     * IO related error. Network/File error.
     */
    public static int MEDIA_ERROR_IO = -1004;

    /**
     * Events a Player reports back to its owner; onPrepared fires once per prepare, after any
     * initial seek has completed.
     */
    interface Callback {

        void onCompletion();

        void onBufferingUpdate(int percent);

        void onError(int what);

        void onPrepared();

        void onSeekComplete();

        void onLoad();
    }

    /**
     * playPosition is in milliseconds; a value of 0 or less starts from the beginning without
     * seeking first.
     */
    void prepare(Video video, boolean autoPlay, int playPosition);

    void play();

    void pause();

    void stop();

    /**
     * msec is in milliseconds; autoPlay true starts playback after the seek.
     */
    void seekTo(int msec, boolean autoPlay);

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();
}
