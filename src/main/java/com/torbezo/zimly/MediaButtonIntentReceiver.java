/*
 * Handles media-button and audio-becoming-noisy broadcasts and turns headset and media keys into
 * calls on the AudioService singleton. It acts only when the headset-default preference is on and
 * the phone is neither ringing nor in a call. The headset hook key is decoded from timing. A press
 * schedules a play/pause toggle 300 ms later, a second press within 300 ms plays the next song,
 * and holding past LONG_PRESS_DELAY plays the previous one. The static fields carry this click
 * state from one broadcast to the next, and the static handler runs the delayed actions.
 */
package com.torbezo.zimly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.service.AudioService;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
	protected static final String TAG ="com.torbezo.zimly.MediaButtonIntentReceiver";
	private static final int LONG_PRESS_DELAY = 1000;
  private static final int MSG_SINGLE_CLICK = 0;
  private static final int MSG_LONGPRESS_TIMEOUT = 1;
  
  /**
   * Event time of the last hook press that may start a double click. 0 means none is stored, so
   * neither a double click nor a long press can follow.
   */
  private static long mLastClickTime = 0;
  /**
   * True between a hook key's first ACTION_DOWN and its ACTION_UP, so repeated down events while
   * held count as a hold rather than as new presses.
   */
  private static boolean mDown = false;
  private static boolean mLaunched = false;
  /**
   * Set once a hold has played the previous song, so later repeats of the same hold skip it;
   * cleared on the next fresh press.
   */
  private static boolean mPlay = false;
  
  private static Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
          AudioService mService = AudioService.getInstance();
          switch (msg.what) {
              case MSG_SINGLE_CLICK:
                  // Skips the toggle if the key is still held when the delay expires, leaving that
                  // press to the long-press path.
                  if (mService != null && !mDown) {
                      if (mService.isPlaying()) mService.pause();
                      else mService.play();
                  }     
                  break;
              case MSG_LONGPRESS_TIMEOUT:
                  if (!mLaunched) {
                      if (!mPlay) {
                        // As in the single-click case, mService is null-checked here.
                        if (mService != null) mService.playPrev(false);
                        mPlay=true;
                      }
                  }
                  break;
          }
      }
  };

  
	@Override
	public void onReceive(Context context, Intent intent) {
	  TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	  AudioService mService = AudioService.getInstance();
    String intentAction = intent.getAction();
    
    ZimlyLog.d(TAG, "intentAction: "+intentAction);    
    
    App mApp = (App) context.getApplicationContext();
    String PREFS_HEADSET_DEAFULT = mApp.getString(R.string.prefs_key_headset_default);
    String PREFS_HEADSET_AUTO_STOP = mApp.getString(R.string.prefs_key_headset_auto_stop);
    
    PrefsManager mPrefsManager = mApp.getPrefsManager();
    final boolean isHeadsetDefault = mPrefsManager.getBoolean(PREFS_HEADSET_DEAFULT, false);
    final boolean isHeadsetAutoStop = mPrefsManager.getBoolean(PREFS_HEADSET_AUTO_STOP, false);
    
    if (isHeadsetDefault == true) {
      // Only a call state other than ringing or off-hook goes on to handle the intent.
      switch (tm.getCallState()) {
        case TelephonyManager.CALL_STATE_RINGING:
        case TelephonyManager.CALL_STATE_OFFHOOK:
          return;
          
        default:
          if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction))
          {
            // A noisy event is only logged, and only when auto-stop is on; either way playback is
            // left untouched.
            if (isHeadsetAutoStop) {
              ZimlyLog.d(TAG, "ACTION_AUDIO_BECOMING_NOISY");
            }
            return;
          }
         
          
          if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction))
          {
          
            KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            ZimlyLog.d(TAG, "event "+keyEvent);
            if (keyEvent == null) {
                 return;
            }
            
            int keycode = keyEvent.getKeyCode();
            int action = keyEvent.getAction();
            long eventtime = keyEvent.getEventTime();
            String command = null;
            // Fast-forward and rewind map to NEXT and PREV, but only the plain next and previous
            // key codes act below, so those two are consumed with no action.
            switch (keycode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:                
                    command = "PLAY_AND_PAUSE";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    command = "NEXT";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    command = "PREV";
                    break;
            }
            if (command != null) {
                if (action == KeyEvent.ACTION_DOWN) {
                  
                  ZimlyLog.d(TAG, "action: "+action+" eventTime: "+eventtime+" mLastClickTime: "+mLastClickTime+" command: "+command+" mDown: ");

                  // Every down event, repeats included, cancels a pending toggle, so the
                  // hasMessages check below finds none and a fresh one is scheduled.
                  mHandler.removeMessages(MSG_SINGLE_CLICK);
                  ZimlyLog.d(TAG, "event code" + keyEvent.getKeyCode() +"action code"+ keyEvent.getAction());
                  
                  if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                    if (mDown) {
                      // Example: a press at eventtime 5000 stores 5000; a repeat at 6100 gives
                      // 1100 > 1000, so the long-press message is sent. The handler then plays the
                      // previous song once per hold.
                      if ("PLAY_AND_PAUSE".equals(command)
                          && mLastClickTime != 0
                          && eventtime - mLastClickTime > LONG_PRESS_DELAY) {
                          mHandler.sendEmptyMessage(MSG_LONGPRESS_TIMEOUT);
                      }
                    } else {
                      mPlay=false;
                      if (!mHandler.hasMessages(MSG_SINGLE_CLICK)) {
                        mHandler.sendEmptyMessageDelayed(MSG_SINGLE_CLICK, 300);
                      }
                    
                      // Example: a press at 5200 after one stored at 5000 gives 200 < 300, so the
                      // toggle is cancelled and the next song plays. mLastClickTime resets to 0,
                      // so a third press starts over.
                      if(keycode == KeyEvent.KEYCODE_HEADSETHOOK && ((eventtime - mLastClickTime) < 300)) { 
                        ZimlyLog.d(TAG, "PLAY NEXT"); 
                        
                        mHandler.removeMessages(MSG_SINGLE_CLICK);
                          
                        if(mService != null){
                          mService.playNext();
                          if (!mService.isPlaying())
                            mService.play();
                        }
            
                        mLastClickTime = 0; 
                      }else{                                      
                        mLastClickTime = eventtime; 
                      }
    
                      mLaunched = false;
                      mDown = true;
                    }
                  } else {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                      if (mService != null)
                      {
                        if (mService.isPlaying())
                          mService.pause();
                        else
                          mService.play();
                      }
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT){
                      if (mService != null)
                        mService.playNext();
                    }else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS){
                      if (mService != null)
                        mService.playPrev(false);
                    }
                  }
                } else { //ACTION_UP
                    // Release cancels an unhandled long press and lets the next down count as a
                    // fresh press.
                    mHandler.removeMessages(MSG_LONGPRESS_TIMEOUT);
                    mDown = false;
                }
                // Consumes every recognized key, down and up, so lower-priority receivers of an
                // ordered broadcast do not also act on it.
                abortBroadcast();
            }
                       
        }
      }
    }
	}
}
