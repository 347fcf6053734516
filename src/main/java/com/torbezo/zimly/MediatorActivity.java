/*
 * Routing activity with no screen of its own that always finishes in onCreate. As the root of its
 * task, it opens the playback screen when the action is "PLAYER" and the service is playing, and
 * otherwise opens the home screen. When it is not the root, finishing just reveals the activities
 * already beneath it.
 */
package com.torbezo.zimly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torbezo.zimly.service.AudioService;
import com.tortetro.zimly.ui.HomeActivity;
import com.tortetro.zimly.ui.playback.AudioPlayback;

public class MediatorActivity extends Activity 
{
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    ZimlyLog.v("ZimlyActivity", "MediatorActivity.onCreate() start - "+this.getTaskId());  
    super.onCreate( savedInstanceState );
    
    if (isTaskRoot()) 
    {
      AudioService mAudioService    = AudioService.getInstance();

      if( "PLAYER".equals( getIntent().getAction() ) && mAudioService != null  && mAudioService.isPlaying())
      {    
        Intent notificationIntent = new Intent(this, AudioPlayback.class);
        notificationIntent.setAction( "call_from_widget" );
  
        startActivity( notificationIntent );
      }
      else
      {
        Intent intent = new Intent(this, HomeActivity.class);
    
       startActivity( intent );
      }
    }
    finish();
  }
  @Override
  protected void onDestroy() 
  {
    ZimlyLog.v("ZimlyActivity", "MediatorActivity.onDestroy() start.");
    super.onDestroy();
  }
}
