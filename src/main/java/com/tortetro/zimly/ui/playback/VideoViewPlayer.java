/*
 * Wraps a VideoView as a Player, turning its MediaPlayer events into Player.Callback calls.
 * prepare posts setVideoPath to the view; onPrepared then registers the remaining listeners,
 * applies the stored start position and any play request recorded in shouldPlay, and reports
 * readiness. When a seek is involved, the callback's onPrepared is deferred to onSeekComplete
 * through the hasPreparedCallback flag, so callers hear it once the start position is reached.
 * isPrepared gates play, pause, seek and the position getters until preparation, and stop clears
 * it so the next prepare reloads the source.
 */
package com.tortetro.zimly.ui.playback;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.tortetro.util.Logger;
import com.tortetro.zimly.data.Video;

public class VideoViewPlayer implements Player, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = VideoViewPlayer.class.getSimpleName();

    private VideoView mVideoView;

    private Player.Callback mCallback;

    /**
     * Set only inside the posted runnable, so a second prepare of the same URI before that
     * runnable runs still reloads.
     */
    private String lastPath;

    /**
     * Records a play request made before preparation; onPrepared starts playback when it is set.
     */
    private boolean shouldPlay;

    private int playPosition;

    private boolean isPrepared;

    private boolean isPlaying;

    private boolean hasPreparedCallback;

    public VideoViewPlayer(VideoView videoView, Player.Callback callback) {

        mVideoView = videoView;

        mVideoView.setOnPreparedListener(this);

        mCallback = callback;

    }

    @Override
    public void prepare(final Video video, final boolean autoplay, final int playPosition) {

        Logger.d(TAG, "prepare " + autoplay + " " + playPosition);

        final String playUri = video.getPlayUri();

        Logger.d(TAG, "prepare " + isPrepared + " " + playUri.equals(lastPath));

        // Preparing the same source again only seeks, and skips reloading the media; the seek's
        // end reports onPrepared, as a first load's seek to its start position does.
        if (isPrepared && playUri.equals(lastPath)) {

            hasPreparedCallback = true;

            seekTo(playPosition, autoplay);

        } else {

            shouldPlay = autoplay;

            this.playPosition = playPosition;

            // setVideoPath runs later on the view's message queue, not within prepare itself.
            mVideoView.post(new Runnable() {

                @Override
                public void run() {

                    Logger.d(TAG, "prepare-setVideoPath");

                    mVideoView.setVideoPath(playUri);

                    lastPath = playUri;

                }

            });

        }

    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        Logger.d(TAG, "onPrepared " + shouldPlay);

        isPrepared = true;

        mp.setOnSeekCompleteListener(this);

        mp.setOnErrorListener(this);

        mp.setOnCompletionListener(this);

        mp.setOnVideoSizeChangedListener(this);

        mp.setOnBufferingUpdateListener(this);

        mp.setScreenOnWhilePlaying(true);

        // A start position above 0 seeks first and defers the onPrepared callback to
        // onSeekComplete; at 0 the callback is made right away.
        if (playPosition > 0) {

            mVideoView.seekTo(playPosition);

            hasPreparedCallback = true;

            if (shouldPlay) {

                play();

            }

        } else {

            if (shouldPlay) {

                play();

            }

            mCallback.onPrepared();

        }

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

        // The first seek completion after a prepare is reported as onPrepared and clears the flag;
        // later ones are plain seek completions.
        if (hasPreparedCallback) {

            mCallback.onPrepared();

            hasPreparedCallback = false;

        } else {

            mCallback.onSeekComplete();

        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        mCallback.onError(what);

        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        mCallback.onCompletion();

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        ViewGroup.LayoutParams layoutParams = mVideoView.getLayoutParams();

        // E.g. a view 1920 wide and 1080 high gives 0.5625; a 640×480 video gives 0.75, so width
        // becomes 1080 / 0.75 = 1440 and height stays 1080. Equal ratios leave the layout params
        // unchanged.
        float deviceRatio = (float) mVideoView.getHeight() / mVideoView.getWidth();

        float ratio = (float) height / width;

        if (deviceRatio < ratio) {

            layoutParams.width = (int) (mVideoView.getHeight() / ratio);

            layoutParams.height = mVideoView.getHeight();

        } else if (deviceRatio > ratio) {

            layoutParams.width = mVideoView.getWidth();

            layoutParams.height = (int) (mVideoView.getWidth() * ratio);

        }

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

        mCallback.onBufferingUpdate(percent);

    }

    @Override
    public void play() {

        // Before preparation the request is only stored for onPrepared; after preparation it
        // starts playback and shouldPlay is cleared.
        if (isPrepared) {

            mVideoView.start();

            shouldPlay = false;

        } else {

            shouldPlay = true;

        }

    }

    @Override
    public void pause() {

        if (isPrepared) {

            mVideoView.pause();

        }

    }

    @Override
    public void stop() {

        // suspend releases the media, so isPrepared is cleared and the next prepare takes the full
        // reload path.
        mVideoView.suspend();

        isPrepared = false;

    }

    @Override
    public void seekTo(int msec, boolean autoPlay) {

        // Seeks before preparation are ignored; the start position instead comes from prepare's
        // playPosition.
        if (isPrepared) {

            shouldPlay = autoPlay;

            mVideoView.seekTo(msec);

            if (autoPlay) {

                play();

            }

        }

    }

    @Override
    public boolean isPlaying() {

        return isPrepared && mVideoView.isPlaying();

    }

    @Override
    public int getCurrentPosition() {

        // When not prepared, both position and duration report 0.
        return isPrepared ? mVideoView.getCurrentPosition() : 0;

    }

    @Override
    public int getDuration() {

        return isPrepared ? mVideoView.getDuration() : 0;

    }

    public void release() {
    }

    public Context getContext() {
        return mVideoView.getContext();
    }

}
