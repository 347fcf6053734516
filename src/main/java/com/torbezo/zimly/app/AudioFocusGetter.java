/*
 * Requests music-stream audio focus on behalf of PlayerService and reacts when it is lost.
 * requestAudioFocus registers this object as the focus listener and, once focus is granted,
 * registers MediaButtonIntentReceiver for media button events. On a permanent loss,
 * onAudioFocusChange pauses and stops playback, stops the service and unregisters that receiver;
 * every other focus change is only logged.
 */
package com.torbezo.zimly.app;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import com.torbezo.zimly.MediaButtonIntentReceiver;
import com.torbezo.zimly.ZimlyLog;

public class AudioFocusGetter implements AudioManager.OnAudioFocusChangeListener {
	private PlayerService mPlayerService;
	private static final int NOT_DUCKING = -1;
	private int mSavedVolume = NOT_DUCKING;
	private boolean mInterruptedInIdle = false;

	public AudioFocusGetter(PlayerService audioService) {
		mPlayerService = audioService;
	}

	@SuppressLint("NewApi")
	public void onAudioFocusChange(int focusChage) {

        final AudioManager am = (AudioManager) mPlayerService.getSystemService(Context.AUDIO_SERVICE);
        ComponentName cn = new ComponentName(mPlayerService.getApplicationContext(), MediaButtonIntentReceiver.class);
        ZimlyLog.d("AudioFocusGetter", "focusChange ID is " + focusChage);
        switch (focusChage) {
	        // Only permanent loss is handled; transient losses and regains fall through without
	        // changing playback.
	        case AudioManager.AUDIOFOCUS_LOSS:
	            mPlayerService.pause();
	            mPlayerService.stop();
	            mPlayerService.stopSelf();
	            am.unregisterMediaButtonEventReceiver(cn);
	            break;
        }
		
	}
	
    @SuppressLint("NewApi")
	public boolean requestAudioFocus() {
        final AudioManager am = (AudioManager) mPlayerService.getSystemService(Context.AUDIO_SERVICE);
        // AUDIOFOCUS_GAIN asks for focus of unknown duration on the music stream.
        int status = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Only REQUEST_FAILED counts as failure; any other status is treated as success and the
        // media button receiver is registered.
        if (status == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            return false;
        } else {
            ComponentName cn = new ComponentName(mPlayerService.getApplicationContext(), MediaButtonIntentReceiver.class);
            am.registerMediaButtonEventReceiver(cn);
            return true;
        } 
    }

}
