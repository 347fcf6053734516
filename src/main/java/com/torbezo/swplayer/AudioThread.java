/*
 * Plays PCM audio pulled from native code through an Android AudioTrack on a background thread.
 * open builds the track from the native sample rate and channel count. start launches run on a new
 * thread, which fills the shared byte buffer from native code and writes it to the track over and
 * over. This goes on until stop clears mActive and joins the thread, after which close releases
 * the track. The calls are meant to come in the order open, start, stop, close.
 */
package com.torbezo.swplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioThread implements Runnable {

	private AudioTrack mAudio = null;
	private byte[] mAudioBuffer = null;
	int mAudioBufSize;
	Thread mThread;
	boolean mActive;
	
	public void open() {
		int tSampleRate = getAudioSampleRate();
		int tChannels = getAudioChannels();
		int[] tPCMBits = {AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT};
		int tEmuChannels;
		// Channel counts 1, 2 and 6 map to mono, stereo and a 5.1 channel mask, and any other
		// count falls back to stereo.
		switch (tChannels) {
		case 1:
			tEmuChannels = AudioFormat.CHANNEL_OUT_MONO;
			break;
		case 2:
			tEmuChannels = AudioFormat.CHANNEL_OUT_STEREO;
			break;
		case 6:
			tEmuChannels = AudioFormat.CHANNEL_OUT_FRONT_LEFT
                         | AudioFormat.CHANNEL_OUT_FRONT_RIGHT
                         | AudioFormat.CHANNEL_OUT_FRONT_CENTER
                         | AudioFormat.CHANNEL_OUT_BACK_LEFT
                         | AudioFormat.CHANNEL_OUT_BACK_RIGHT
                         | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
			break;
		default:
			tEmuChannels = AudioFormat.CHANNEL_OUT_STEREO;
			break;
		}
		// Index 1 selects 16-bit PCM for every track.
		int tBits = tPCMBits[1];

		 // getMinBufferSize returns a negative error code, such as ERROR_BAD_VALUE (-2), for an
		 // unsupported configuration. Allocating an array of that length throws
		 // NegativeArraySizeException, and the catch falls back to 4096 bytes.
		 int bufSize = AudioTrack.getMinBufferSize(tSampleRate, tEmuChannels, tBits);
	     try {
	     	mAudioBuffer = new byte[bufSize];
	     }
	     catch (NegativeArraySizeException e)
	     {
	        bufSize = 4096;
	     	mAudioBuffer = new byte[bufSize];
	     }

    	mAudioBufSize = bufSize;

	     mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, tSampleRate, tEmuChannels, tBits, bufSize,AudioTrack.MODE_STREAM);
	     Log.i("JAVA", "sampleRate=" + tSampleRate + ",channels=" + tChannels + ",mAudioBufSize=" + mAudioBufSize);
	}
	
	public void start() {
        Log.d("JAVA","AudioThread.start() start.");
		// Set before the thread starts so the loop in run sees true on its first check.
		mActive = true;
		mThread = new Thread(this);
		mThread.start();
        Log.d("JAVA","AudioThread.start() end.");
	}

	public void stop() {
		if(mThread != null) {
	        Log.d("JAVA","AudioThread  stop() start.");
			mActive = false;
			if(mAudio != null && mAudio.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				mAudio.stop();
			}
			try {
				mThread.join();
		        Log.d("JAVA","Audio Thread join() succeeded.");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mThread = null;
	        Log.d("JAVA","AudioThread  stop() end.");
		}
	}
	
	public void close() {
		if(mAudio != null) {
			mAudio.release();
			mAudio = null;
		}
		
		mAudioBuffer = null;
		mAudioBufSize = 0;
	}
 
    public void run() {
        Log.d("JAVA","AudioThread start.");
		if(mAudio == null) {
	        Log.d("JAVA","AudioTrack wasn't initialized.");
		} else {
			mAudio.play();
	        while (mActive) {
	        	int tOutLen = getAudioPCMData(mAudioBuffer, mAudioBufSize);
	        	// A negative length from native code skips the write, and the loop asks for data
	        	// again.
	        	if(tOutLen >= 0) {
	        		int tRet = mAudio.write(mAudioBuffer, 0, tOutLen);
	        		if (tRet == AudioTrack.ERROR_INVALID_OPERATION) {
		        		Log.v("JAVA","ERROR_INVALID_OPERATION");
	        		}
	        	}
	        }
	        Log.d("JAVA","AudioThread end.");
		}
    }

	private static native int getAudioSampleRate();
	private static native int getAudioChannels();
	private static native int getAudioPCMData(byte[] aAudioBuffer, int aAudioBufSize);
}
