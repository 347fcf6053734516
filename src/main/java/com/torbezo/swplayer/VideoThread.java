/*
 * Runs the native decodeVideo call in a loop on its own thread until stopped or the stream ends.
 * After each non-negative result it asks the player to render, and on -2 it calls the player's
 * Finish and ends the loop. Start must precede Stop, which clears the flag and waits for the
 * thread to exit.
 */
package com.torbezo.swplayer;

import android.util.Log;
import android.view.View;

public class VideoThread implements Runnable
{
	Thread mThread;
	boolean mActive;
	NomadSWPlayer mPlayer;
	public VideoThread( NomadSWPlayer player )
	{
		mPlayer = player;
	}
	
	public void Start()
	{
		Log.d( "JAVA", "VideoThread.start() start." );
		mActive = true;
		mThread = new Thread( this );
        mThread.start();
        Log.d( "JAVA", "VideoThread.start() end." );
	}
	
	public void Stop()
	{
		if( mThread != null )
		{
			Log.d( "JAVA", "VideoThread  stop() start." );
			// Clearing the flag ends the loop after its current decode; join then blocks until the
			// thread has returned.
			mActive = false;
			try
			{			
				mThread.join();
				Log.d( "JAVA", "Audio Thread join() succeeded." );
			}
			catch( InterruptedException e )
			{
				e.printStackTrace();
			}
			mThread = null;
			Log.d( "JAVA", "VideoThread  stop() end." );
		}
	}
   
	@Override
	public void run()
	{
		int ret = 0;
		Log.d( "JAVA", "VideoThread start." );
		while( mActive )
		{
		    // While the GL view is not visible, the loop waits 10 ms before decoding so it spins
		    // less.
		    if( mPlayer.mGLView != null && mPlayer.mGLView.getVisibility() != View.VISIBLE )
			{
		        Log.v("JAVA", "INVISIBLE");
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
		    }
			ret = decodeVideo();
			
			// -2 marks the end of the stream
			if( ret < 0 )
			{
				// Negative results other than -2 neither render nor stop, so the loop simply tries
				// again.
				if( ret == -2 )
				{
					Log.i( "JAVA", "VideoThread EOF" );
					mPlayer.Finish();
					mActive = false;
				}
			}
			else
			{
				mPlayer.requestRender();				
			}
		}
		Log.d( "JAVA", "VideoThread end." );
	}
	private native static int decodeVideo();
}
