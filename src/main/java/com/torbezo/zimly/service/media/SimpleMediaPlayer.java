package com.torbezo.zimly.service.media;

import android.media.MediaPlayer;

/**
 * The audio service's player: a plain MediaPlayer.
 */
public class SimpleMediaPlayer extends MediaPlayer {
}
