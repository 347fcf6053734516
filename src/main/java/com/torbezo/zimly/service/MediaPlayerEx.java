package com.torbezo.zimly.service;

import android.media.MediaPlayer;

import com.torbezo.zimly.ListManager;

import java.io.IOException;

/**
 * The old service's player: a MediaPlayer that takes a song of the list manager as its source.
 */
public class MediaPlayerEx extends MediaPlayer {
	public void setDataSource(ListManager.Song song) throws IOException {
		// The song's pathname is the source; an IOException passes through to the caller.
		setDataSource(song.pathname);
	}
}
