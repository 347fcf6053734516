package com.torbezo.zimly.service;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import com.torbezo.zimly.MediaButtonIntentReceiver;

/**
 * The old service's hold on the audio focus and the media buttons: it pauses the service when
 * another player takes the focus for good.
 */
public class AudioFocusGetter implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService mService;

	public AudioFocusGetter(AudioService service) {
		mService = service;
	}

	public void onAudioFocusChange(int focusChange) {
		// Only a permanent loss pauses, and only while playing; short losses and ducking are left
		// alone.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS && mService.isPlaying()) {
			mService.pause();
		}
	}

	public boolean requestAudioFocus() {
		AudioManager am = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
		// When the focus is refused the media buttons are not registered.
		if (am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			return false;
		}
		am.registerMediaButtonEventReceiver(new ComponentName(mService, MediaButtonIntentReceiver.class));
		return true;
	}
}
