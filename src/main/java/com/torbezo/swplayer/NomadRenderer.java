/*
 * Forwards each GLSurfaceView rendering callback to the NomadSWPlayer it was built with, and can
 * also log a frame rate.
 */
package com.torbezo.swplayer;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class NomadRenderer implements GLSurfaceView.Renderer {
    private NomadSWPlayer mPlayer;

    public NomadRenderer(NomadSWPlayer player) {
	    mPlayer = player;
    }

    protected int mFrameCount = 0;
    protected long mStartTime = -1;
    
    /**
     * Counts frames modulo 30 and, on every 30th call, logs 30000 divided by the milliseconds
     * since the last log, which is frames per second; for example, 30 frames in 500 ms logs 60.0.
     * A start time of -1 means no frame has been timed yet.
     */
    protected void calcFPS() {
	    if(mStartTime == -1) {
		    mStartTime = System.currentTimeMillis();
	    }       
	    mFrameCount = (mFrameCount + 1) % 30;
	    if(mFrameCount == 0){
		    long lEndTime = System.currentTimeMillis(); 
		    Log.d("FPS", (String.valueOf(30000f / (lEndTime - mStartTime))));
		    mStartTime = lEndTime;                  
	    }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    mPlayer.onSurfaceCreated(gl, config);
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
	    mPlayer.onSurfaceChanged(gl, w, h);
    }

    public void onDrawFrame(GL10 gl) {
	    mPlayer.onDrawFrame(gl);
    }
}
