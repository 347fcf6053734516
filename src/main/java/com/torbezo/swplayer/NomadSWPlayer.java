package com.torbezo.swplayer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The software video player: the native decoder opens a local file or a YouTube page in the given
 * MODE, AudioThread plays its sound and VideoThread decodes its frames, which NomadRenderer draws on
 * the GLSurfaceView given to SetDisplay. Times are in seconds. The listeners are called on the
 * thread of the Looper that made the player.
 */
public class NomadSWPlayer
{
	static
	{
		// The native methods are static and take no handle, so every NomadSWPlayer shares the same
		// native decoder state.
		System.loadLibrary( "nomadswplayer" );
	}

	public enum MODE
	{
		/**
		 * Open passes mode.ordinal() to the decoder, so these constants must keep their order.
		 */
		NORMAL, YOUTUBE_HTTP_1280x720_fps30, YOUTUBE_HTTP_640x360_fps30, YOUTUBE_HTTP_176x144_fps12,
		YOUTUBE_RTSP_176x144_fps12
	}

	public enum ERROR
	{
		NONE, OPEN_FAILED
	}

	/** What the listeners get: the player that reports. */
	public static class PlayerEvent
	{
		public final NomadSWPlayer player;

		PlayerEvent( NomadSWPlayer player )
		{
			this.player = player;
		}
	}

	public interface OnOpenedListener
	{
		void onOpened( PlayerEvent e );
	}

	public interface OnCurrentDurationChangedListener
	{
		void OnCurrentDurationChanged( PlayerEvent e, int currentSec, int totalSec );
	}

	public interface OnCompletionListener
	{
		void onCompletion( PlayerEvent e );
	}

	public interface OnErrorListener
	{
		void onError( PlayerEvent e, ERROR errorId, String errorMessage );
	}

	GLSurfaceView mGLView;

	private final Handler mHandler;
	private final AudioThread mAudio = new AudioThread();
	private final VideoThread mVideo = new VideoThread( this );
	private final PlayerEvent mEvent = new PlayerEvent( this );
	private volatile boolean mPrepared;
	private volatile boolean mPlaying;
	/**
	 * -1 is never a real time, so the first reportTime after Open always reports.
	 */
	private int mReportedSec = -1;

	private OnOpenedListener mOnOpened;
	private OnCurrentDurationChangedListener mOnCurrentDurationChanged;
	private OnCompletionListener mOnCompletion;
	private OnErrorListener mOnError;

	/**
	 * @param useHardware asks the decoder for the device's codecs; this decoder has none
	 */
	public NomadSWPlayer( Context context, boolean useHardware )
	{
		// Listeners run on the caller's Looper. On a thread without one, they run on the main
		// thread instead.
		Looper looper = Looper.myLooper();
		mHandler = new Handler( looper != null ? looper : context.getMainLooper() );
	}

	public void setOnOpenedListener( OnOpenedListener l )
	{
		mOnOpened = l;
	}

	public void setOnCurrentDurationChangedListener( OnCurrentDurationChangedListener l )
	{
		mOnCurrentDurationChanged = l;
	}

	public void setOnCompletionListener( OnCompletionListener l )
	{
		mOnCompletion = l;
	}

	public void setOnErrorListener( OnErrorListener l )
	{
		mOnError = l;
	}

	/** Frames are drawn on view from now on, when the decoder has one ready. */
	public void SetDisplay( GLSurfaceView view )
	{
		mGLView = view;
		if( view != null )
		{
			view.setRenderer( new NomadRenderer( this ) );
			// Drawn only when requestRender asks, once per decoded frame, not continuously.
			view.setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
		}
	}

	/**
	 * Opens path (a file, or a YouTube page's address in the YOUTUBE modes), stopping what was open.
	 * On success the OnOpenedListener hears of it; on failure the OnErrorListener.
	 */
	public ERROR Open( String path, MODE mode )
	{
		// Closes the open stream and stops its threads before the decoder opens the next one.
		if( mPrepared )
			Stop();
		if( nativeOpen( path, mode.ordinal() ) != 0 )
		{
			final String message = String.format( Locale.US, "cannot open %s", path );
			// Posted, although the failure is known now, so this listener runs on the handler's
			// thread like the others.
			mHandler.post( new Runnable()
			{
				public void run()
				{
					if( mOnError != null )
						mOnError.onError( mEvent, ERROR.OPEN_FAILED, message );
				}
			} );
			return ERROR.OPEN_FAILED;
		}
		mPrepared = true;
		// Reset so the new stream's first time is reported even if it equals the last one shown.
		mReportedSec = -1;
		mAudio.open();
		mHandler.post( new Runnable()
		{
			public void run()
			{
				// Checked again: a Stop between Open and this run drops the event.
				if( mPrepared && mOnOpened != null )
					mOnOpened.onOpened( mEvent );
			}
		} );
		return ERROR.NONE;
	}

	public boolean IsPrepared()
	{
		return mPrepared;
	}

	public boolean IsPlaying()
	{
		return mPlaying;
	}

	public void Start()
	{
		// Start before Open, or while playing, does nothing.
		if( !mPrepared || mPlaying )
			return;
		// Order: the flag, the decoder, then the audio and video threads. Pause undoes these in
		// reverse.
		mPlaying = true;
		nativePlay();
		mAudio.start();
		mVideo.Start();
	}

	public void Pause()
	{
		if( !mPlaying )
			return;
		mPlaying = false;
		mVideo.Stop();
		mAudio.stop();
		nativePause();
	}

	public void SeekTo( int sec )
	{
		if( !mPrepared )
			return;
		// Clamped to 0..total: 125 in a 100 s video seeks to 100, and -5 seeks to 0.
		nativeSeek( Math.max( 0, Math.min( sec, GetTotalDuration() ) ) );
		// Reported now, because while paused VideoThread is stopped and sends no frames.
		reportTime();
	}

	/** Closes what is open; Open must run again before Start. */
	public void Stop()
	{
		// Pause first, so the threads are stopped before the decoder closes.
		Pause();
		if( mPrepared )
		{
			mPrepared = false;
			mAudio.close();
			nativeClose();
		}
	}

	public void Destroy()
	{
		Stop();
		mOnOpened = null;
		mOnCurrentDurationChanged = null;
		mOnCompletion = null;
		mOnError = null;
		// Drops events already posted, so none reaches a listener after Destroy.
		mHandler.removeCallbacksAndMessages( null );
	}

	public int GetTotalDuration()
	{
		return mPrepared ? nativeGetDuration() : 0;
	}

	public int GetCurrentDuration()
	{
		return mPrepared ? nativeGetCurrentTime() : 0;
	}

	public int GetVideoWidth()
	{
		return mPrepared ? nativeGetVideoWidth() : 0;
	}

	public int GetVideoHeight()
	{
		return mPrepared ? nativeGetVideoHeight() : 0;
	}

	/** VideoThread: a frame is decoded. */
	void requestRender()
	{
		// Runs on the video thread; reportTime only posts, so the listener still runs on the
		// handler's thread.
		reportTime();
		GLSurfaceView view = mGLView;
		if( view != null )
			view.requestRender();
	}

	/** VideoThread: the stream has ended; its loop stops by itself. */
	void Finish()
	{
		// Cleared at once so IsPlaying is false right away; the rest runs on the handler's thread.
		mPlaying = false;
		mHandler.post( new Runnable()
		{
			public void run()
			{
				mAudio.stop();
				nativePause();
				reportTime();
				if( mOnCompletion != null )
					mOnCompletion.onCompletion( mEvent );
			}
		} );
	}

	private void reportTime()
	{
		final int current = GetCurrentDuration();
		// Only a change of whole seconds is reported, not every frame.
		if( current == mReportedSec )
			return;
		mReportedSec = current;
		final int total = GetTotalDuration();
		mHandler.post( new Runnable()
		{
			public void run()
			{
				if( mOnCurrentDurationChanged != null )
					mOnCurrentDurationChanged.OnCurrentDurationChanged( mEvent, current, total );
			}
		} );
	}

	/**
	 * These three pass the GL surface's calls to the native side, which draws with the GL context
	 * current on that thread.
	 */
	void onSurfaceCreated( GL10 gl, EGLConfig config )
	{
		nativeInitGL();
	}

	void onSurfaceChanged( GL10 gl, int w, int h )
	{
		nativeResize( w, h );
	}

	void onDrawFrame( GL10 gl )
	{
		nativeRender();
	}

	private static native int nativeOpen( String path, int mode );
	private static native void nativeClose();
	private static native void nativePlay();
	private static native void nativePause();
	private static native void nativeSeek( int sec );
	private static native int nativeGetDuration();
	private static native int nativeGetCurrentTime();
	private static native int nativeGetVideoWidth();
	private static native int nativeGetVideoHeight();
	private static native void nativeInitGL();
	private static native void nativeResize( int width, int height );
	private static native void nativeRender();
}
