/*
 * Publishes a casting session to Android's lock-screen media controls through the legacy
 * RemoteControlClient API. enableRemoteControlClient takes audio focus and registers a
 * media-button receiver and a client with both the AudioManager and the MediaRouter. It also ties
 * position queries and seeks to the given Player and RVideo, and fills in the metadata.
 * setPlaybackState then pushes play or pause updates into that client. dismissRemoteControlClient
 * undoes the registrations, and onApplicationDisconnected simply calls it.
 */
package com.tortetro.zimly.cast;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.support.v7.media.MediaRouter;

import com.torbezo.zimly.R;
import com.tortetro.util.Logger;
import com.tortetro.zimly.data.remote.RVideo;
import com.tortetro.zimly.ui.playback.Player;

import lib.zimly.cloud.audio.MediaButtonReceiver;

public class RemoteControlCompat {
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * Receiver component kept so dismissRemoteControlClient can unregister the same one it
     * registered.
     */
    private ComponentName mComponent;
    private MediaRouter mMediaRouter;
    /**
     * Non-null only between enableRemoteControlClient and dismissRemoteControlClient;
     * setPlaybackState and the teardown skip their work while it is null.
     */
    private RemoteControlClient mRemoteControlClient;

    public RemoteControlCompat(Context context, MediaRouter mediaRouter) {
        mContext = context;
        mMediaRouter = mediaRouter;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @SuppressLint("NewApi")
    public void enableRemoteControlClient(final RVideo video, Bitmap albumart, final Player player,
                                          String castName) {
        // Below Ice Cream Sandwich the whole setup is skipped, so the client stays null and later
        // updates do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Transient focus with ducking is requested with no listener, so focus changes are not
            // reported back here.
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

            mComponent = new ComponentName(mContext, MediaButtonReceiver.class);
            mAudioManager.registerMediaButtonEventReceiver(mComponent);
            // The broadcast carries a cast flag set to true, and the explicit component makes the
            // PendingIntent reach only that receiver.
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.putExtra("cast", true);
            mediaButtonIntent.setComponent(mComponent);

            Context appContext = mContext.getApplicationContext();
            assert appContext != null;
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated enables reuse one
            // PendingIntent and replace its extras.
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                    appContext, 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
            mAudioManager.registerRemoteControlClient(mRemoteControlClient);
            // Registering with the MediaRouter as well lets the router drive the selected route's
            // volume from this client.
            mMediaRouter.addRemoteControlClient(mRemoteControlClient);

            // The position listeners exist only from API 18.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mRemoteControlClient.setOnGetPlaybackPositionListener(
                        new RemoteControlClient.OnGetPlaybackPositionListener() {
                            @Override
                            public long onGetPlaybackPosition() {
                                // The system polls this to draw the progress bar, reading the
                                // position straight from the player.
                                return player.getCurrentPosition();
                            }
                        }
                );

                mRemoteControlClient.setPlaybackPositionUpdateListener(
                        new RemoteControlClient.OnPlaybackPositionUpdateListener() {
                            @Override
                            public void onPlaybackPositionUpdate(long newPositionMs) {
                                // A seek from the system controls requests the stream from five
                                // seconds before the target, clamped at zero, and then moves the
                                // player to the exact target. For example, a drag to 3000 ms
                                // requests from 0 and seeks to 3000, while 12000 requests from
                                // 7000.
                                video.requestStream(1, Math.max((int) newPositionMs - 5000, 0));
                                player.seekTo((int) newPositionMs, false);
                            }
                        }
                );
            }

            // Only play and pause, plus seeking on Jellybean MR2 and later, are offered, so the
            // system shows no next, previous or stop buttons.
            mRemoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                            ? RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE : 0)
            );

            // Passing true clears the earlier values, so any field not set below is blank.
            RemoteControlClient.MetadataEditor editMetadata =
                    mRemoteControlClient.editMetadata(true);
            editMetadata.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, video.getTitle());
            editMetadata.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    mContext.getString(R.string.cast_casting_to, castName));
            // Multiplied by 1000 because this key takes milliseconds; a duration of 125 becomes
            // 125000.
            editMetadata.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                    video.getDuration() * 1000);
            editMetadata.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                    albumart);
            // Nothing reaches the system until apply commits the batch.
            editMetadata.apply();
        }
    }

    /**
     * The status code is ignored; any disconnect tears the controls down.
     */
    public void onApplicationDisconnected(int statusCode) {
        dismissRemoteControlClient();
    }

    @SuppressLint("NewApi")
    public void dismissRemoteControlClient() {
        if (mRemoteControlClient != null) {
            mAudioManager.unregisterMediaButtonEventReceiver(mComponent);
            mMediaRouter.removeRemoteControlClient(mRemoteControlClient);
            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
            mAudioManager.abandonAudioFocus(null);
            // Cleared so a second dismiss skips the teardown and setPlaybackState becomes a no-op.
            mRemoteControlClient = null;
        }
        // After a teardown this logs null.
        Logger.d("CastMediaPlayer", "dismissRemoteControlClient " + mRemoteControlClient);
    }

    @SuppressLint("NewApi")
    public void setPlaybackState(boolean playing, int positionMsec) {

        if (mRemoteControlClient != null) {
            int state = playing ? RemoteControlClient.PLAYSTATE_PLAYING
                    : RemoteControlClient.PLAYSTATE_PAUSED;
            // From API 18 the position and a normal speed of 1.0 are reported so the system can
            // advance the progress bar itself; older versions only get the state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mRemoteControlClient.setPlaybackState(state, positionMsec, 1.0f);
            } else {
                mRemoteControlClient.setPlaybackState(state);
            }
        }
    }
}
