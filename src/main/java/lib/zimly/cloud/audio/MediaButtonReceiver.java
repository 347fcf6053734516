/*
 * Turns media-button broadcasts and this class's own control actions into calls on the running
 * AudioService. When the intent carries a true "cast" extra, they go to CastService instead, and
 * all of them are dropped while a phone call is ringing or active. Hardware play keys go through a
 * static down flag and a static main-looper handler whose 500 ms pending messages tell a single
 * press (toggle), a second press inside the window (next track) and a held press apart. Every
 * action re-reads the service through tryGetAudioService, which starts the service when no
 * instance exists; play paths then poll until an instance is ready.
 */
package lib.zimly.cloud.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.torbezo.lib.util.DebugLogger;
import com.torbezo.zimly.service.audio.AudioService;
import com.torbezo.zimly.service.audio.AudioServiceState;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.cast.CastService;

import java.lang.ref.WeakReference;

public class MediaButtonReceiver extends BroadcastReceiver {
    
    /**
     * The action strings below are prefixed with the fully qualified class name, so they stay
     * distinct from other apps' actions.
     */
    public static final String className = MediaButtonReceiver.class.getName();

    public static final String ACTION_MEDIA_PLAYPAUSE = className + ".ACTION_MEDIA_PLAYPAUSE";
    public static final String ACTION_MEDIA_STOP = className + ".ACTION_MEDIA_STOP";
    public static final String ACTION_MEDIA_PREV = className + ".ACTION_MEDIA_PREV";
    public static final String ACTION_MEDIA_NEXT = className + ".ACTION_MEDIA_NEXT";
    public static final String ACTION_MEDIA_PLAY = className + ".ACTION_MEDIA_PLAY";
    public static final String ACTION_MEDIA_PAUSE = className + ".ACTION_MEDIA_PAUSE";
    
    /**
     * Set by the first ACTION_DOWN and cleared by ACTION_UP, so repeat down events from a held key
     * do not re-arm the long-click timer.
     */
    private static boolean isKeyDown = false;
    
    /**
     * Refreshed by tryGetAudioService on each call; null when no AudioService instance exists yet.
     */
    private WeakReference<AudioService> service;
    /**
     * Static, as the key state above: the device makes a new receiver for each key event, so a
     * press's down and up and the next press are counted on one handler.
     */
    private static final ClickHandler mClickHandler = new ClickHandler();
    private Context mAppContext;

    /**
     * Message codes for mClickHandler; the handler's switch has cases for the long and short codes
     * only.
     */
    private static final int LONG_CLICK_PENDING_EVENT = 1;
    private static final int SHORT_CLICK_PENDING_EVENT = 2;
    private static final int PLAY_PENDING_EVENT = 3;
    /**
     * currentTime is stamped on every media-button key event; prevTime keeps the currentTime of
     * the last long press, and the two feed the 1000 ms check in ClickHandler.
     */
    private static long prevTime, currentTime;
    

    @Override
    public void onReceive(Context context, Intent intent) {
        
        // Stops an ordered broadcast from reaching lower-priority receivers.
        abortBroadcast();
        
        mAppContext = context.getApplicationContext();
        // The static handler acts through whichever receiver got the most recent broadcast.
        mClickHandler.mParent = this;
        // May start AudioService as a side effect when no instance exists.
        service = tryGetAudioService();
        
        final String action = intent.getAction();
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Any state other than idle (ringing or off-hook) leaves the key to the call.
        if(tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            DebugLogger.d("MediaButtonReceiver", "not CALL_STATE_IDLE");
            return;
        }
        
        boolean cast = intent.getBooleanExtra("cast", false);
        // Cast control acts only on key release and only for play/pause and stop; other keys are
        // ignored here.
        if(cast) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int keyCode = event.getKeyCode();
            int keyAction = event.getAction();

            if(keyAction == KeyEvent.ACTION_UP) {
                if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) {
                    context.startService(new Intent(CastService.ACTION_CAST_PLAYPAUSE).setClass(context, CastService.class));
                } else if(KeyEvent.KEYCODE_MEDIA_STOP == keyCode) {
                    context.startService(new Intent(CastService.ACTION_CAST_STOP).setClass(context, CastService.class));
                }
            }
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            
            abortBroadcast();
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int keyAction = event.getAction();
            int keyCode = event.getKeyCode();
            
            currentTime = System.currentTimeMillis();
            
            if(keyAction == KeyEvent.ACTION_DOWN) {
                if(isKeyDown == false) {
                    onKeyDown(keyCode);
                    isKeyDown = true;
                }
            }
            else if(keyAction == KeyEvent.ACTION_UP) {
                // Release has no down guard: every ACTION_UP is passed on and clears the down flag
                // for the next press.
                onKeyUp(keyCode);
                isKeyDown = false;
        }
        } else if(ACTION_MEDIA_PLAYPAUSE.equals(action)) {

            handlePlayPauseEvent();

        } else if(ACTION_MEDIA_STOP.equals(action)) {
            
            handleStopEvent();
            
        } else if (ACTION_MEDIA_PLAY.equals(action)) {
            
            handlePlayEvent();
            
        } else if (ACTION_MEDIA_PAUSE.equals(action)) {
            
            handlePlayPauseEvent();
            
        } else if (ACTION_MEDIA_PREV.equals(action)) {
            handlePrevEvent();
            Analytics.sendEvent(Category.CONTROL_CENTER, Action.PLAY, "Previous", 0);
        } else if (ACTION_MEDIA_NEXT.equals(action)) {
            handleNextEvent();
            Analytics.sendEvent(Category.CONTROL_CENTER, Action.PLAY, "Next", 0);
        }
    }
    
    /**
     * Toggles playback: pauses when playing, resumes when paused, and otherwise asks the service
     * to play. With no instance yet, it starts AudioService and polls every 200 ms on the calling
     * thread's looper until the instance reports PREPARED, then resumes it.
     */
    private void handlePlayPauseEvent() {

        service = tryGetAudioService();
        
        if(service == null) {
            mAppContext.startService(new Intent(mAppContext, AudioService.class));
            Analytics.sendEvent(Category.CONTROL_CENTER, Action.PLAY, "Play", 0);

            // Poll until the started service is prepared, then resume
            new Handler() {
                public void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);
                    AudioService s = AudioService.getInstance();
                    if(s != null && AudioServiceState.PREPARED == s.getAudioServiceState()) {
                        s.resumeAudio();
                    } else {
                        sendEmptyMessageDelayed(0, 200);
                        return;
                    }
                }
            }.sendEmptyMessageDelayed(0, 200);
        } else {
            AudioService as = service.get();
            if(as != null){
                if(as.isPlaying()) {
                    as.pauseAudio();
                    Analytics.sendEvent(Category.CONTROL_CENTER, Action.PLAY, "Pause", 0);
                }
                else if(as.isPaused()) {
                    as.resumeAudio();
                    Analytics.sendEvent(Category.CONTROL_CENTER, Action.PLAY, "Play", 0);
                }
                else {
                    // Neither playing nor paused: plays after 200 ms, and while getInstance still
                    // returns null the NullPointerException is caught and the attempt repeats
                    // every 100 ms.
                    new Handler() {
                        public void handleMessage(android.os.Message msg) {
                            super.handleMessage(msg);
                            
                            try {
                                AudioService s = AudioService.getInstance();
                                s.playAudio();
                            } catch(NullPointerException npe) {
                                sendEmptyMessageDelayed(0, 100);
                                return;
                            }
                        }
                    }.sendEmptyMessageDelayed(0, 200);
                }
            }
        }
    }
    
    /**
     * Same start-and-poll path as handlePlayPauseEvent when no instance exists; with an instance
     * it calls playAudio directly.
     */
    private void handlePlayEvent() {
        service = tryGetAudioService();
        if(service != null) {
         
            AudioService as = service.get();
            if(as != null){
                as.playAudio();
            }
        } else {
            mAppContext.startService(new Intent(mAppContext, AudioService.class));
            Analytics.sendEvent(Category.CONTROL_CENTER, Action.PLAY, "Play", 0);

            new Handler() {
                public void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);
                    AudioService s = AudioService.getInstance();
                    if(s != null && AudioServiceState.PREPARED == s.getAudioServiceState()) {
                        s.resumeAudio();
                    } else {
                        sendEmptyMessageDelayed(0, 200);
                        return;
                    }
                }
            }.sendEmptyMessageDelayed(0, 200);
        }
    }
    
    /**
     * Reached only from the hardware KEYCODE_MEDIA_PAUSE; without an instance it does nothing
     * beyond the start that tryGetAudioService performs.
     */
    private void handlePauseEvent() {
        service = tryGetAudioService();
        if(service != null) {
            AudioService as = service.get();
            if(as != null){
                as.pauseAudio();
            }
        }
    }
    
    private void handleNextEvent() {
        service = tryGetAudioService();
        if(service != null) {
            AudioService as = service.get();
            if(as != null){
                as.playNextAudio();
            }
        }
    }

    private void handlePrevEvent() {
        service = tryGetAudioService();
        if(service != null) {
            AudioService as = service.get();
            if(as != null){
                as.playPrevAudio();
            }
        }
    }

    /**
     * Stops playback when an instance exists; otherwise falls back to stopping the service through
     * the context.
     */
    private void handleStopEvent() {
        service = tryGetAudioService();
        if(service != null) {
            AudioService as = service.get();
            if(as != null){
                as.stopAudio();
                return;
            }
        }

        Intent serviceIntent = new Intent(mAppContext, AudioService.class);
        mAppContext.stopService(serviceIntent);
    }
    
    /**
     * Arms the long-click timer: if the key is still held 500 ms later, ClickHandler handles it as
     * a long press. A pending message is not replaced, so the timer counts from the first down.
     */
    private void onKeyDown(int keyCode) {
        DebugLogger.d("MediaButtonReceiver", "onKeyDown "+keyCode);

        switch(keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!mClickHandler.hasMessages(LONG_CLICK_PENDING_EVENT)) {
                    mClickHandler.sendEmptyMessageDelayed(LONG_CLICK_PENDING_EVENT, 500);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * A release within 500 ms of the down cancels the long press. A first short press posts
     * SHORT_CLICK for 500 ms later, which toggles playback; if a second press is released before
     * it fires, that message is removed and the track skips instead. A release after a long press
     * finds no long-click message pending and so does nothing for these keys. Pause, next and
     * previous keys act at once on release.
     */
    private void onKeyUp(int keyCode) {
        DebugLogger.d("MediaButtonReceiver", "onKeyUp "+keyCode);
        
        switch(keyCode) {
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MEDIA_PLAY:
            if(mClickHandler.hasMessages(LONG_CLICK_PENDING_EVENT)) {
                mClickHandler.removeMessages(LONG_CLICK_PENDING_EVENT);
                
                // A second short click within the delay skips to the next track
                if(mClickHandler.hasMessages(SHORT_CLICK_PENDING_EVENT)) {
                    mClickHandler.removeMessages(SHORT_CLICK_PENDING_EVENT);
                    handleNextEvent();
                } else {
                    mClickHandler.sendEmptyMessageDelayed(SHORT_CLICK_PENDING_EVENT, 500);
                }
            }
            break;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            handlePauseEvent();
            break;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
            handleNextEvent();
            break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            handlePrevEvent();
            break;
        default:
            break;
        }
    }
    
    /**
     * Runs the pending clicks on the main thread through the receiver of the last key event.
     */
    private static final class ClickHandler extends Handler {
        private MediaButtonReceiver mParent;
        
        public ClickHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            MediaButtonReceiver parent = mParent;
            
            if(parent != null) {
                switch(msg.what) {
                case LONG_CLICK_PENDING_EVENT:
                    // Two long presses whose events are under a second apart skip to the next
                    // track before toggling: with prevTime 10000 and currentTime 10800 the
                    // difference 800 is below 1000. currentTime is the latest event's time,
                    // usually the down or a repeat of the held key.
                    if(currentTime - prevTime < 1000) {
                        parent.handleNextEvent();
                    }
                    parent.handlePlayPauseEvent();
                    prevTime = currentTime;
                    break;
                case SHORT_CLICK_PENDING_EVENT:
                    parent.handlePlayPauseEvent();
                    break;
                }
            }
        }
    }
    
    

    /**
     * Returns a weak reference to the current instance, or null. When null and an application
     * context is known, it starts AudioService, which is how the polling handlers above eventually
     * find an instance.
     */
    private WeakReference<AudioService> tryGetAudioService() {

        AudioService s = AudioService.getInstance();
        if(s != null) {
            return new WeakReference<AudioService>(s);
        } else if(mAppContext != null) {
            Intent serviceIntent = new Intent(mAppContext, AudioService.class);
            mAppContext.startService(serviceIntent);
        }
        
        return null;
    }

}
