/*
 * Runs music playback as a bound and started Android service. It keeps a plain and a shuffled
 * queue of song ids and drives a MediaPlayerEx through load, play, pause and stop. It also keeps a
 * foreground notification, two home-screen widget types and external scrobbler apps in step.
 * Commands arrive as direct calls (through LocalBinder or getInstance), as intents to
 * onStartCommand, and as system events from the phone-state listener, the headset and screen
 * receiver, and the accelerometer snooze listeners. State changes go through fireEvent, which
 * broadcasts them and saves the current song and both queues, so a later start with no current
 * song can restore them. When a track is prepared, a background thread records it in the history
 * database and may play a spoken announcement of its title.
 */
package com.torbezo.zimly.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.App;
import com.torbezo.zimly.AudioWidgetTypeOne;
import com.torbezo.zimly.AudioWidgetTypeTwo;
import com.torbezo.zimly.ListManager;
import lib.zimly.cloud.audio.LockScreen;
import com.torbezo.zimly.R;
import com.torbezo.zimly.ZimlyLog;
import com.torbezo.zimly.audio.HistoryDBManager;
import com.torbezo.zimly.audio.lyric.LyricManager;
import com.torbezo.zimly.sns.DataManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

@SuppressLint("HandlerLeak")
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "com.torbezo.zimly.service.AudioService"; //$NON-NLS-1$
    private static final String TTS_SOURCE = "http://tts.voice-player.example/mp3/";
    /**
     * Static, so it is shared by every instance. It is set true when a ringing or answered call
     * paused active playback, and read when the call ends to decide on auto-resume.
     */
    private static boolean mPlayingWhileCall = false;
	/**
	 * Set by a ringing call and cleared on idle. Because of it, the off-hook state that follows an
	 * answered incoming call does not overwrite mPlayingWhileCall; only an off-hook with no
	 * ringing before it pauses in that branch.
	 */
	private static boolean mPauseCalledBy = false;

    /**
     * Compared against the scaled change rate computed in the snooze listeners, not against a raw
     * acceleration value.
     */
    private static final int SHAKE_THRESHOLD = 800;
    /**
     * Previous accelerometer reading, shared by both snooze listeners. Whichever listener is
     * registered updates the same baseline.
     */
    private float lastX, lastY, lastZ;
    private float x, y, z, speed;
    /**
     * Axis positions inside SensorEvent.values.
     */
    private static final int DATA_X = SensorManager.DATA_X;
    private static final int DATA_Y = SensorManager.DATA_Y;
    private static final int DATA_Z = SensorManager.DATA_Z;

    /**
     * Delay before a snoozed alarm plays again, or before a sleep timer pauses again after a shake
     * resumed music. The handler gets it multiplied by 1000, so 300000 ms.
     */
    private static int EXTEND_TIME_SEC = 300; // 300s(5min)

    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null while no
     * service exists.
     */
    private static AudioService self = null;
    /**
     * Song ids in list order; shuffledPlayList holds the same ids in random order. Inserts and
     * removals touch both lists. songIndex points into whichever list the shuffle flag selects.
     */
    private ArrayList<Long> playList;
    private ArrayList<Long> shuffledPlayList;
    private MediaPlayerEx mediaPlayer;
    private MediaPlayer ttsPlayer;
    private ListManager listManager;
    /**
     * Id of the loaded song, or -1 when none. playInternal sets it after a successful load;
     * onCreate and an exhausted queue in onCompletion reset it.
     */
    private long songId;
    /**
     * Position of the current song in the active list (plain or shuffled, by mode); -1 when
     * nothing is selected.
     */
    private int songIndex;
    /**
     * Holds one of INIT, LOAD, PLAY, PAUSE or STOP. play() and playInternal branch on STOP and
     * PAUSE.
     */
    private int playerState;
    /**
     * True only after a headset unplug paused playback, so plugging back in resumes only music
     * this service paused itself.
     */
    private boolean mPausedByHeadsetUnplug = false;
    /**
     * Bit set of mode flags, cached from the stored preference. isModeOn refreshes it on every
     * call.
     */
    private int playerMode;
    private PrefsManager prefsManager;
    private NotificationManager notificationManager;
    private RichNotification mNotification;
    private Sensor accelerormeterSensor;
    private SensorManager sensorManager;
    private MyPhoneStateListener phoneListener;
    
    /**
     * Mode values are bit flags: REPEAT_ONE 1, REPEAT_ALL 2, SHUFFLE 4. A stored value of 6 means
     * repeat-all plus shuffle, and ALL_MODE (-1) has every bit set.
     */
    public static final int NONE_MODE = 0;
    public static final int REPEAT_ONE_MODE = 1;
    public static final int REPEAT_ALL_MODE = 2;
    public static final int ALL_MODE = -1;
    public static final int SHUFFLE_MODE = 4;
    private static final String PREF_PLAYER_MODE = "playerMode";

    // MediaPlayer States
    private static final int INIT = 0;
    private static final int LOAD = 1;
    private static final int PLAY = 2;
    private static final int PAUSE = 3;
    private static final int STOP = 4;

    // fire Events types
    public static final int PLAY_EVENT = 1;
    public static final int PAUSE_EVENT = 2;
    public static final int STOP_EVENT = 3;
    public static final int RESUME_EVENT = 4;
    public static final int NEW_PLAYLIST_EVENT = 5;

    // Service Command
    public static final String ACTION_PLAY_AND_PAUSE = "PLAY_AND_PAUSE";
    public static final String ACTION_PREV = "PREV";
    public static final String ACTION_NEXT = "NEXT";
    public static final String ACTION_PLAYER = "PLAYER";

    // Service broadcast
    public static final String EXTRA_EVENT_TYPE = "com.torbezo.zimly.extra.EVENT_TYPE";
    public static final String EXTRA_EVENT_OPTION = "com.torbezo.zimly.extra.EVENT_OPTION";
    public static final String ACTION_SERVICE_EVENT = "com.torbezo.zimly.action.SERVICE_EVENT";
    public static final String ACTION_ALARM = "com.torbezo.zimly.action.ALARM";
    public static final String ACTION_EXTEND_ALARM = "com.torbezo.zimly.action.EXTEND_ALARM";
    public static final String ACTION_SLEEP = "com.torbezo.zimly.action.SLEEP";
    /**
     * Message codes for mHandler. The UNREGISTER codes end a 60 s shake window, and the EXTEND
     * codes fire EXTEND_TIME_SEC after a snooze shake.
     */
    protected static final int MSG_UNREGISTER_SENSOR_ALARM = 0;
    protected static final int MSG_UNREGISTER_SENSOR_SLEEP = 1;
    protected static final int MSG_EXTEND_ALRAM = 2;
    protected static final int MSG_EXTEND_SLEEP = 3;

    // Scrobbling
    public static final int SCROBBLE_PLAYSTATE_START = 0;
    public static final int SCROBBLE_PLAYSTATE_RESUME = 1;
    public static final int SCROBBLE_PLAYSTATE_PAUSE = 2;
    public static final int SCROBBLE_PLAYSTATE_COMPLETE = 3;
    /**
     * Handler code that drops the foreground notification 10 s after a pause, if playback has not
     * resumed by then.
     */
    protected static final int MSG_CANCEL_NOTIFICATION = 4;
    public static final String SCROBBLE_SIMPLE_LASTFM_SCROBBLER_API = "com.adam.aslfms.notify.playstatechanged"; // SimpleLast.fm
    public static final String SCROBBLE_SCROBBLEDROID_API = "net.jjc1138.android.scrobbler.action.MUSIC_STATUS"; // ScrobbleDroid

    // startForeground/stopForeground are looked up by reflection in onCreate()
    private Method mStartForeground;
    /**
     * Both stay null when the reflective lookup fails. The compat helpers then fall back to direct
     * stopForeground calls and the notification manager.
     */
    private Method mStopForeground;
    private static final Class[] mStartForegroundSignature = new Class[] {
            int.class, Notification.class
    };
    private static final Class[] mStopForegroundSignature = new Class[] {
        boolean.class
    };
	/**
	 * Argument arrays reused on every reflective call instead of being allocated each time.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	/**
	 * Built in the constructor; the announcement task uses it to submit the cleaned title,
	 * fingerprint and language.
	 */
	private DataManager mDataManeger;
	/**
	 * Announcement task for the current track. Each onPrepared cancels the previous task and
	 * builds a new one, because an AsyncTask can run only once.
	 */
	private AsyncTask<String, Object, Object> ttsTask;
	private GoogleAnalyticsTracker tracker;
	/**
	 * Time in ms of the last accepted sensor sample. It gives the elapsed gap used in the shake
	 * speed.
	 */
	private long lastTime;
	
	/**
	 * Runs before onCreate. Only the DataManager is made here; everything that needs system
	 * services waits for onCreate.
	 */
	public AudioService() {
    	this.mDataManeger = new DataManager(this);
    }

    public static AudioService getInstance() {
        return self;
    }

    /**
     * Bound clients get a LocalBinder whose getService returns this same object, so callers must
     * be in the service's process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ZimlyLog.d(TAG, "AudioService.onCreate() start.");

        App app = (App) getApplication();
        prefsManager = app.getPrefsManager();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Looked up on the runtime class, so the methods are found only on platform levels that
        // provide these signatures.
        try {
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
        	mStopForeground = mStartForeground = null;
        }
        
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        accelerormeterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Song callbacks go to this class. Announcements use a separate player so they never reset
        // the song's player.
        mediaPlayer = new MediaPlayerEx();
        ttsPlayer = new MediaPlayer();

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        
        tracker = App.getInstance().getTracker();
        
        // Starts an announcement as soon as it is prepared and counts the start with the analytics
        // tracker.
        ttsPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				tracker.trackEvent("TTS Start", "", "", 1);
			}
		});

        playList = new ArrayList<Long>();
        shuffledPlayList = new ArrayList<Long>();

        listManager = ListManager.getInstance(getApplicationContext());

        // One receiver handles both headset plug and screen-off events; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        // A negative id means no song is selected; getCurrentSongId and getCurrentSong test for
        // it.
        songId = -1;
        songIndex = -1;
        playerState = INIT;

        self = this;

        ZimlyLog.v(TAG, "AudioService.onCreate() end.");

        // Watches call state to pause and resume around calls. onDestroy detaches it with
        // LISTEN_NONE.
        phoneListener=new MyPhoneStateListener();
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        
        // The audio focus helper exists only from Froyo on. play and playInternal check the same
        // version before using it, so on older platforms the field stays null and is not touched.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            mAudioFocusGetter = new AudioFocusGetter(this);
        }
    }
    
    /**
     * Pauses playback when a call rings or goes off-hook and may resume it once the line is idle
     * again. It uses the static flags shared with the service.
     */
    public class MyPhoneStateListener extends PhoneStateListener {

        @Override
            public void onCallStateChanged(int state,String incomingNumber){
                switch(state){
                // Resumes only if the auto-resume preference is on, a song is loaded, and the call
                // had interrupted active playback.
                case TelephonyManager.CALL_STATE_IDLE:

                    if (prefsManager.getBoolean(getString(R.string.prefs_key_call_auto_resume), false) && getCurrentSong() != null && mPlayingWhileCall) {
                    	play();
                    }
                    
                    mPauseCalledBy = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:

                    // Remembers whether music was actually playing, so an idle state later does
                    // not start music the user had paused.
                    if (isPlaying()) {
                    	pause();
                        mPlayingWhileCall = true;
                    }
                    else {
                    	mPlayingWhileCall = false;
                    }

                    mPauseCalledBy = true;
                    break;
                // Reached directly for an outgoing call, or after RINGING when an incoming call is
                // answered; the mPauseCalledBy check skips the second case.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (mPauseCalledBy == false) {
                        if(isPlaying()) {
                        	pause();
                            mPlayingWhileCall = true;
                        }
                        else {
                        	mPlayingWhileCall = false;
                        }
                    }
                    break;
                }
            }
    }

    /**
     * Tears down in the reverse order of onCreate: foreground state, receiver, phone listener,
     * pending messages, sensor listeners, then the player.
     */
    @Override
    public void onDestroy() {
        ZimlyLog.v(TAG, "AudioService.onDestroy() start.");

        super.onDestroy();
        stopForegroundCompat(R.drawable.zim_ic_48);
        unregisterReceiver(mReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        // A null token removes every pending message, including snooze timers and the delayed
        // notification cancel, so none runs against a destroyed service.
        mHandler.removeCallbacksAndMessages(null);
        if (sensorManager != null) {
            sensorManager.unregisterListener(alarmModeSnooze);
            sensorManager.unregisterListener(sleepModeSnooze);
        }

        // Nulled after release so getDuration, getCurrentDuration and seekTo see null and skip the
        // player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        playerState = INIT;

        ZimlyLog.v(TAG, "AudioService.onDestroy() end.");
        self = null;
    }

    /**
     * Handles commands from widgets, the notification and alarms. START_NOT_STICKY means the
     * system does not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            ZimlyLog.d("widget", "action:" + action);
            ZimlyLog.d("widget", "ACTION_SLEEP:" + ACTION_SLEEP);
            ZimlyLog.d("widget", "isPlaying():" + this.isPlaying());
            if (action.equals(ACTION_PLAY_AND_PAUSE)) {

                App.log("AudioService.onStart() getCurrentSongId()" + getCurrentSongId());
                // No song loaded yet, for example right after the service started. The last queue
                // and song are restored from preferences before playing.
                if (getCurrentSongId() == -1) {

                        // Restores only when both queues are empty. A saved "5;9;2" becomes [5, 9,
                        // 2]; with nothing saved the default "1" gives the one-item queue [1].
                        if (playList.size() == 0 && shuffledPlayList.size() == 0) {
                        	listManager.makeList(true);

                            // get last save play list
                            String serializedString = prefsManager.getString("playList", "1");
                            StringTokenizer st = new StringTokenizer(serializedString, ";");
                            while (st.hasMoreTokens())
                                playList.add(Long.parseLong(st.nextToken()));

                            serializedString = prefsManager.getString("strShuffledPlayList", "1");
                            st = new StringTokenizer(serializedString, ";");
                            while (st.hasMoreTokens())
                                shuffledPlayList.add(Long.parseLong(st.nextToken()));

                        }

                        // Saved by fireEvent. Any value below 1, including the -1 default, becomes
                        // 1.
                        long songId = prefsManager.getLong("song", -1);

                        if (songId < 1) {
                            songId = 1;
                        }

                        App.log("play(songId): " + songId);

                        // play(long) plays the id if the restored queue holds it; otherwise it
                        // inserts the id after the current position and plays it.
                        this.play(songId);
                }
                else {
                    if (this.isPlaying()) {
                        this.pause();
                    }
                    else {
                    	this.play();

                        App.log("play()");
                    }
                }
            }
            else if (action.equals(ACTION_PREV)) {
                // Passing false keeps the rule that a track more than 5 s in restarts instead of
                // going back.
                playPrev(false);
            }
            else if (action.equalsIgnoreCase(ACTION_NEXT)) {
                playNext();
            }
            else if(action.equals(ACTION_ALARM)) {
                // The alarm starts only when nothing is playing; the sleep timer acts only while
                // something plays.
                if(!isPlaying()){
                    playAlramMode();
                }
            }
            else if(action.equals(ACTION_SLEEP)) {
               if(isPlaying()) {
                    sleepMode();
                }
            }
        }
        
        return START_NOT_STICKY;
    }

    /**
     * Refreshes both widget types so they match the current song and state.
     */
    public void changedWidgetView() {
    	setWidgetViewOne();
        setWidgetViewTwo();
    }

    private void setWidgetViewOne() {

        ComponentName AudioWidgetNameTypeOne;
        AppWidgetManager manager;
        int[] appAudioWidgetOneIds;
        
        AudioWidgetNameTypeOne = new ComponentName(this, AudioWidgetTypeOne.class);
        manager = AppWidgetManager.getInstance(this);
        // Every placed instance of this widget type is updated in one call.
        appAudioWidgetOneIds = manager.getAppWidgetIds(AudioWidgetNameTypeOne);
        AudioWidgetTypeOne.updateWidget(this, manager, appAudioWidgetOneIds);

    }
    
    private void setWidgetViewTwo() {

        ComponentName AudioWidgetNameTypeTwo;
        AppWidgetManager manager2;
        int[] appAudioWidgetTwoIds;
        
        AudioWidgetNameTypeTwo = new ComponentName(this, AudioWidgetTypeTwo.class);
        manager2 = AppWidgetManager.getInstance(this);
        appAudioWidgetTwoIds = manager2.getAppWidgetIds(AudioWidgetNameTypeTwo);
        AudioWidgetTypeTwo.updateWidget(this, manager2, appAudioWidgetTwoIds);

    }


    /**
     * Called when a song's player reaches the prepared state. It starts the history record and the
     * spoken title off the calling thread.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        ZimlyLog.d(TAG, "onPrepared");

        // cancel(true) may interrupt the previous announcement if it is still fetching or
        // preparing.
        if (ttsTask != null) {
        	ttsTask.cancel(true);
        }
        
        ttsTask = new AsyncTask<String, Object, Object>() {

			@Override
			protected Object doInBackground(String... params) {

		        // Cleans the title for speech: drops the first two-digit number followed by a dot,
		        // then every (...) and [...] group. "03. Song (Live) [Remix]" becomes " Song  ";
		        // surrounding spaces remain.
		        String songTitle = params[0].replaceFirst("[ \t]*([0-9]{2})\\.", "").replaceAll("\\([ \t]*(.*?)[ \t]*\\)", "").replaceAll("\\[[ \t]*(.*?)[ \t]*\\]", "");
		        
		        // The preference is checked on every track, so turning announcements off takes
		        // effect from the next song.
		        if (prefsManager.getBoolean(getString(R.string.prefs_key_set_tts), false)) {
		        	
		        	mDataManeger.submitTTS(songTitle, params[1], params[2]);

		        	ttsPlayer.reset();
		        	ttsPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		            try {
			            // The audio is fetched from the TTS source by fingerprint; prepare and
			            // start run synchronously on the task's thread.
			            ttsPlayer.setDataSource(TTS_SOURCE + params[1] + ".mp3");
			            ttsPlayer.prepare();
			            ttsPlayer.start();
		            } catch(Exception e) {
		            	e.printStackTrace();
		            }
		        }

		        return null;
			}
        	
        };
        
        java.lang.Thread thread = new java.lang.Thread( new Runnable() {
		     
			   public void run() {
				   
			       // Reads the current song when the thread runs, not when onPrepared was called.
			       long songId = getCurrentSongId();

			    	ListManager.Song song = listManager.getSong(songId);
			    	
			    	tracker.trackEvent("Song_Play", "", "", 1);
			    	
			    	HistoryDBManager dbm = new HistoryDBManager(AudioService.this);
			    	dbm.open();

			        try {
				        // Any exception from fingerprinting, the insert or starting the task is
				        // swallowed, so a bad file only loses its history row and announcement.
				        String fingerPrint = LyricManager.findOutFingerPrint(song.pathname);
				        dbm.insert(fingerPrint, song.name, song.artist, song.album, System.currentTimeMillis(), getString(R.string.version));
			        	String locale = Locale.getDefault().getLanguage();
			        	// Arguments are in the order doInBackground reads them: params[0] title,
			        	// params[1] fingerprint, params[2] language code.
			        	ttsTask.execute(new String[] {song.name, fingerPrint, locale});
			        } catch (Exception e) {
			        }
			        
			        // Closed after the try block whether or not it threw.
			        dbm.close();
			    }
		});
		thread.start();

    }
    
    /**
     * Runs when a track ends. Because onError returns false, it also runs after a playback error,
     * so errors advance the queue like a normal end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        ZimlyLog.d(TAG, "AudioService.onCompletion.");

        // song play complete

        sendScrobbleBroadcast(SCROBBLE_PLAYSTATE_COMPLETE);

        boolean success = false;
        // Repeat-one replays the same index. play(int) refuses only a song that is still playing,
        // which it no longer is here.
        if (isModeOn(REPEAT_ONE_MODE)) {
            success = repeatNext();
        }
        else {
        	success = playNext();
        }

        // No next track: the selection is cleared and listeners and widgets are told playback
        // stopped.
        if (!success) {
            songId = -1;
            songIndex = -1;

            // LOAD keeps the queue ready for a fresh start; INIT marks that there is nothing to
            // play.
            if (playList.size() > 0)
                playerState = LOAD;
            else
                playerState = INIT;

            fireEvent(STOP_EVENT, -1);

            stopForegroundCompat(R.drawable.zim_ic_48);
            setWidgetViewOne();
            setWidgetViewTwo();
        }
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, which leads it to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }
    
    /**
     * Swaps each position with a random one, in place, using a clock seed. Lists shorter than 2
     * stay as they are. For [1, 2, 3], i=0 with pos=2 gives [3, 2, 1], and each later i swaps
     * again.
     */
    private void shuffle(List<Long> playList) {
    	int size = playList.size();
    	if (size >= 2) {
    		long seed = System.currentTimeMillis();
    		Random randomGenerator = new Random(seed);
            for (int i = 0; i < size; ++i) {
                int pos = randomGenerator.nextInt(size);
                Long tmp = playList.get(i);
                playList.set(i, playList.get(pos));
                playList.set(pos, tmp);
            }
        }

    }

    /**
     * Replaces both queues with copies of the given ids and selects a start index. It returns
     * false without changing anything for a null or empty list.
     */
    public boolean setPlayList(List<Long> playList, int songIndex) {
        ZimlyLog.v(TAG, "AudioService.prepare() start.");

        if (playList == null)
            return false;

        int size = playList.size();

        if (size == 0)
            return false;

        this.playList.clear();
        this.shuffledPlayList.clear();

        for (int i = 0; i < size; i++) {
        	Long songId = playList.get(i); 
        	this.playList.add(songId);
        	this.shuffledPlayList.add(songId);
        }
        
        // With songIndex 2 on [10, 20, 30, 40], id 30 leaves the shuffled copy, the rest is
        // shuffled, and 30 goes back at position 0. So shuffle mode starts at index 0 on the
        // chosen song.
        if (songIndex > -1) {
            long songid = playList.get(songIndex);
            shuffledPlayList.remove(songIndex);
        	shuffle(shuffledPlayList);
        	shuffledPlayList.add(0, songid);
        }
        else {
        	// No start song given: the whole copy is shuffled and plain mode starts at index 0.
        	shuffle(shuffledPlayList);
        	songIndex = 0;
        }

        // Sent before songIndex and playerState change, so receivers of this event still see the
        // previous values.
        fireEvent(NEW_PLAYLIST_EVENT, -1);

        this.songIndex = isModeOn(SHUFFLE_MODE) ? 0 : songIndex;
        playerState = LOAD;
        ZimlyLog.v(TAG, "AudioService.prepare() end.");
        return true;
    }

    /*
     * Play & all. Before play, you have to prepare first.
     ********************************************************/
    @SuppressLint("NewApi")
	public void play() {
        // A stopped MediaPlayer must be prepared again before it can start, so STOP reloads the
        // track through playInternal.
        if (playerState == STOP && songIndex > -1) {
            playInternal(songIndex);
            return;
        }
        // The focus result is ignored here; playInternal instead gives up when focus is refused.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            // for Froyo or higher
            mAudioFocusGetter.requestAudioFocus();
        }
        mediaPlayer.start();
        playerState = PLAY;

        showNotification();

        fireEvent(RESUME_EVENT, songIndex);
    }

    /**
     * Rejects indices outside the plain list. It also rejects a request for the song already
     * playing, so a repeated tap does not restart it.
     */
    public boolean play(int songIndex) {
        int size = playList.size();

        // if index is in song range
        if (songIndex < 0 || songIndex >= size)
            return false;

        if (songId > -1 && songId == getSongId(songIndex) && isPlaying()) {
            return false;
        }

        return playInternal(songIndex);
    }

    /**
     * Returns true without doing anything if the id is already current. If the id is elsewhere in
     * the list, plays it there; if it is absent, inserts it after the current position.
     */
    public boolean play(long songId) {
        int songIndex = getSongIndex(songId);
        int current = getCurrentSongIndex();

        if (songIndex > -1) { // already in the list
            if (songIndex == current) {
                return true;
            }

            return this.play(songIndex);
        }

        // With no current song (index -1) the new id goes to position 0.
        songIndex = current + 1;
        addSongToPlaylist(songIndex, songId);

        this.play(songIndex);
        // Returns false for a newly inserted song, whatever play(int) reported.
        return false;
    }

    /**
     * Loads the song at an index of the active list. It starts playback unless the player is
     * paused, then updates selection, notification, scrobblers and listeners.
     */
    @SuppressLint("NewApi")
	private boolean playInternal(int songIndex) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            // for Froyo or higher
            if(! mAudioFocusGetter.requestAudioFocus()) {
                return false;
            }
        }

        // getSongId gives -1 for a position out of range when repeat-all is off.
        long songId = getSongId(songIndex);

        if (songId < 0) {
            return false;
        }

        ListManager.Song song = listManager.getSong(songId);

        // prepare() is synchronous, so the file is opened on the calling thread. Any failure
        // returns false before songId and songIndex change.
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(song);
            mediaPlayer.prepare();
            // When paused, the new track is loaded but not started, so skipping while paused stays
            // paused.
            if (playerState != PAUSE) {
                mediaPlayer.start();
                playerState = PLAY;

                // Stored in its own "LastPlay" preference file, and only when playback actually
                // started.
                SharedPreferences prefs = getSharedPreferences("LastPlay", 0);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putLong("SongId", songId);
                ed.commit();

            }
        } catch (Exception e) {
        	e.printStackTrace();
            return false;
        }
        this.songId = songId;
        this.songIndex = songIndex;

        showNotification();

        // A freshly prepared track normally reports position 0 and sends START. RESUME is sent
        // only when the player reports a later position.
        if (getCurrentPosition() == 0) {
            sendScrobbleBroadcast(SCROBBLE_PLAYSTATE_START);
        }
        else {
            sendScrobbleBroadcast(SCROBBLE_PLAYSTATE_RESUME);
        }

        fireEvent(PLAY_EVENT, songIndex);

        return true;
    }

    /**
     * Created in onCreate only from Froyo on.
     */
    AudioFocusGetter mAudioFocusGetter;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    /**
     * Plays the current index again, used by repeat-one. It returns false when nothing is selected
     * or the index is past the end of the queue.
     */
    public boolean repeatNext() {
        if (songIndex < 0)
            return false;

        boolean success = false;
        int size = playList.size();
        int songIndex = this.songIndex;

        if (songIndex < size)
            success = play(songIndex);

        return success;
    }

    /**
     * Advances one position, wrapping with repeat-all. Size 5 at index 4 gives 5 % 5 = 0; without
     * repeat-all, 5 is not below 5 and nothing plays.
     */
    public boolean playNext() {
        if (songIndex < 0)
            return false;

        boolean success = false;
        int size = playList.size();
        int songIndex = this.songIndex + 1;

        if (isModeOn(REPEAT_ALL_MODE)) {
            songIndex %= size;
        }

        if (songIndex < size) {
            success = play(songIndex);
            // On failure the index still moves on, so the next call tries the position after the
            // failed one.
            if (!success)
                this.songIndex++;
        }

        return success;
    }

    /**
     * Goes back one track, wrapping with repeat-all. A normal press on a track more than 5 s in
     * restarts that track instead.
     */
    public boolean playPrev(boolean fromDrag) {
        // getCurrentDuration returns the position in ms. At 7200 ms, 7 > 5 and the track restarts;
        // at 5999 ms, 5 is not > 5 and the previous track plays.
        if (!fromDrag && getCurrentDuration() / 1000 > 5) {
            seekTo(0);
            return true;
        }

        if (songIndex < 0)
            return false;

        boolean success = false;
        int size = playList.size();
        int songIndex = this.songIndex - 1;

        // Index 0 with size 5 gives (-1 + 5) % 5 = 4, the last track.
        if (isModeOn(REPEAT_ALL_MODE)) {
            songIndex = (songIndex + size) % size;
        }

        if (songIndex >= 0) {
            success = play(songIndex);
            if (!success)
                this.songIndex--;
        }

        return success;
    }

    /**
     * Pauses and marks the notification as paused. The scrobble, state change and PAUSE event
     * happen even when already paused.
     */
    public void pause() {
        if (mNotification != null) {
            mNotification.setPlaying(false);
        }
        // Only a real transition reposts the notification. It also restarts the 10 s timer that
        // leaves the foreground state if playback stays paused; removeMessages keeps only one
        // pending.
        if (mediaPlayer.isPlaying()) {
            notificationManager.notify(R.drawable.zim_ic_48, mNotification);
            mHandler.removeMessages(MSG_CANCEL_NOTIFICATION);
            mHandler.sendEmptyMessageDelayed(MSG_CANCEL_NOTIFICATION, 10000);
        }

        sendScrobbleBroadcast(SCROBBLE_PLAYSTATE_PAUSE);

        mediaPlayer.pause();
        playerState = PAUSE;

        fireEvent(PAUSE_EVENT, songIndex);
    }
    
    public void playAndPause() {
        if (isPlaying())
            pause();
        else
        	play();
    }

    /**
     * Stops the player and leaves the foreground state. The STOP state makes the next play()
     * reload the track, since a stopped MediaPlayer cannot simply start.
     */
    public void stop() {
        ZimlyLog.d(TAG, "stop");
        ZimlyLog.d(TAG, "getCurrentSongId():" +getCurrentSongId());
        
        
        mediaPlayer.stop();
        playerState = STOP;
        stopForegroundCompat(R.drawable.zim_ic_48);
        setWidgetViewOne();
        setWidgetViewTwo();

    }

    /**
     * Builds a new notification for the current song and makes the service foreground with it.
     * Without a current song nothing changes.
     */
    private void showNotification() {
        ListManager.Song song = getCurrentSong();

        if (song != null) {
            mNotification = new RichNotification(this);

            mNotification.setSong(song);
            mNotification.setPlaying(true);
            
            startForegroundCompat(R.drawable.zim_ic_48, mNotification);
        }
    }

    /**
     * Calls startForeground through reflection when found. Otherwise it clears any foreground
     * state and posts the notification under the same id.
     */
    private void startForegroundCompat(int id, Notification notification) {
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                ZimlyLog.d(TAG, "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                ZimlyLog.d(TAG, "Unable to invoke startForeground", e);
            }
        }
        else {
            stopForeground(true);
            notificationManager.notify(id, notification);
        }

    }

    /**
     * Leaves the foreground state and removes its notification. The fallback cancels the
     * notification by id, then calls stopForeground without removing it.
     */
    private void stopForegroundCompat(int id) {
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                ZimlyLog.d(TAG, "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                ZimlyLog.d(TAG, "Unable to invoke stopForeground", e);
            }
        }
        else {
            notificationManager.cancel(id);
            stopForeground(false);
        }

    }

    public int getPlayListSize() {
        return playList.size();
    }

    /**
     * Reloads the mode from preferences on every call. With a stored value of 6,
     * isModeOn(REPEAT_ALL_MODE) gives 6 & 2 = 2, true, and isModeOn(REPEAT_ONE_MODE) gives 6 & 1 =
     * 0, false.
     */
    public boolean isModeOn(int mode) {
        playerMode = getPlayerModePreference();

        return ((playerMode & mode) == mode);
    }

    /**
     * Replaces the whole bit set and stores it.
     */
    public void setMode(int mode) {
        playerMode = mode;
        setPlayerModePreference();
    }
    
    /**
     * Sets or clears only the given bits. With 2 stored, setMode(SHUFFLE_MODE, true) gives 6;
     * setMode(ALL_MODE, false) clears every bit.
     */
    public void setMode(int mode, boolean on) {
        if (on) {
        	playerMode |= mode;
        }
        else {
        	playerMode &= ~mode;
        }
        
        setPlayerModePreference();

    }
    
    /**
     * Tests the cached playerMode field, not the stored preference.
     */
    public boolean isShuffleOn() {
    	return ((playerMode & SHUFFLE_MODE) > 0);
    }

    public int getCurrentSongIndex() {
        return songIndex;
    }
    
    public int getSongIndex(long songId) {
        return getSongIndex(songId, isModeOn(SHUFFLE_MODE));
    }
    
    /**
     * Looks the id up in the shuffled or plain list as requested; returns -1 when absent.
     */
    public int getSongIndex(long songId, boolean isShuffled) {
        List<Long> playList;
        if (isShuffled) {
            playList = shuffledPlayList;
        }
        else {
        	playList = this.playList;
        }
        
    	int songIndex = playList.indexOf(songId);
    	
        return songIndex;
    }

    /*
     * Get Current Song.
     ********************************************************/
    public long getCurrentSongId() {
        return songId < 0 ? -1 : songId;
    }

    public ListManager.Song getCurrentSong() {
        return songId < 0 ? null : listManager.getSong(songId);

    }

    /*
     * Song id at the given position of the shuffled or plain list, depending on the mode.
     * Out-of-range positions wrap around only in repeat-all mode, otherwise -1 is returned.
     */
    public long getSongId(int index) {
        // With 5 songs and repeat-all on, index -1 becomes 4 and index 7 becomes 2.
        if (index < 0) {
            if (!isModeOn(REPEAT_ALL_MODE)) {
                return -1;
            }

            index += playList.size();
        }

        List<Long> vec;
        if (isModeOn(SHUFFLE_MODE)) {
            vec = shuffledPlayList;
        }
        else {
            vec = playList;
        }

        if (index >= vec.size()) {
            if (!isModeOn(REPEAT_ALL_MODE)) {
                return -1;
            }

            index %= vec.size();
        }

        return vec.get(index);
    }

    /**
     * Inserts at the same position in both lists, so both keep the same ids.
     */
    private void addSongToPlaylist(int pos, long songId) {

        playList.add(pos, songId);
        shuffledPlayList.add(pos, songId);
    }

    public int getDuration() {
        return mediaPlayer == null ? -1 : mediaPlayer.getDuration();
    }

    /**
     * Returns the playback position in ms, or -1 after the player was released.
     */
    public int getCurrentDuration() {
        return mediaPlayer == null ? -1 : mediaPlayer.getCurrentPosition();
    }

    public void seekTo(int msec) {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(msec);
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Removes an id from both queues and keeps songIndex pointing at the same song. Each list is
     * checked in order, and the method returns at the first list that lacks the id.
     */
    public void removeSong(long songId) {
        int size = playList.size();

        if (size > 0) {

            int[] index = new int[2];
            List[] list = { playList, shuffledPlayList };

            for (int i = 0; i < list.length; i++) {
                index[i] = list[i].indexOf(songId);
                if (index[i] < 0) {
                    ZimlyLog.e("ERROR",
                            "There is an mPlayQueue.indexOf(songId) error in AudioService.deleteSong().");
                    return;
                }
                // The raw List type resolves remove(int) to removal by position, not by value.
                list[i].remove(index[i]);
            }

            int currentIndex;
            if (isShuffleOn()) {
                currentIndex = index[1];
            }
            else {
                currentIndex = index[0];
            }

            // Removing an item before the current song shifts it left. At songIndex 4, removing
            // index 1 makes it 3.
            if (currentIndex < songIndex)
                songIndex--;
        }
    }

    public int getPlayerMode() {
        int tmp = getPlayerModePreference();
        return tmp;
    }


    // Setter
    public void setPlayerModePreference() {
        // Written to its own "playerMode" preference file under "Mode", which
        // getPlayerModePreference reads back with default 0.
        SharedPreferences prefs = getSharedPreferences(PREF_PLAYER_MODE, 0);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("Mode", playerMode);
        ed.commit();
    }

    // Getter
    public int getPlayerModePreference() {
        SharedPreferences prefs = getSharedPreferences(PREF_PLAYER_MODE, 0);
        int PlayMode = prefs.getInt("Mode", 0);
        return PlayMode;
    }

    /**
     * Joins ids with ';' for storage: [3, 7, 9] becomes ";3;7;9", and substring(1) drops the
     * leading separator to store "3;7;9".
     */
    private void saveSerializedList(ArrayList<?> list, String key) {
        // An empty list writes nothing, so the last saved queue stays in preferences.
        if (list.size() == 0)
            return;
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            sb.append(';');
            sb.append(String.valueOf(o));
        }
        prefsManager.set(key, sb.substring(1));
    }

    /**
     * Reacts to screen-off by showing the lock screen while music plays, and to headset plug
     * changes by pausing or resuming when the preferences allow.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();

            if (action == null)
                return;

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                int callState = telephonyManager.getCallState();
                // The lock screen is skipped while a call is ringing or active.
                switch (callState) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        break;
                    default:
                        prefsManager = App.getInstance().getPrefsManager();
                        boolean defaultLockScreenSet = getResources().getBoolean(
                                R.bool.pref_defautl_lockscreen);
                        if (prefsManager.getBoolean(getString(R.string.prefs_key_use_lockscreean),
                                defaultLockScreenSet)
                                && isPlaying()) {
                            Intent i = new Intent(context, LockScreen.class);
                            // A new-task flag is required to start an activity from a context that
                            // is not an activity.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        }
                }
            }
            else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {

                if (prefsManager.getBoolean(getString(R.string.prefs_key_headset_auto_stop), false)) {

                    // The headset broadcast reports state 0 for unplugged and 1 for plugged. Only
                    // playback that was running gets paused and flagged.
                    if (intent.getExtras().getInt("state") == 0) {
                        if (isPlaying()) {
                        	pause();
                            mPausedByHeadsetUnplug = true;
                        }

                    }

                    // Resuming needs both the auto-stop and the auto-resume preferences. The flag
                    // is cleared only when resuming happens.
                    if (intent.getExtras().getInt("state") == 1 && mPausedByHeadsetUnplug) {
                        if (prefsManager.getBoolean(
                                getString(R.string.prefs_key_headset_auto_resume), false)) {
                        	play();
                            mPausedByHeadsetUnplug = false;
                        }
                    }
                }
            }
        }
    };

    // interface of internal service class.
    public void setInterrupted(boolean b) {
        mPausedByHeadsetUnplug = b;
    }

    /**
     * Forwards a play state to the scrobbler chosen in preferences. Unknown states are logged and
     * dropped; the empty default sends nothing.
     */
    private void sendScrobbleBroadcast(int state) {

        if ((state != SCROBBLE_PLAYSTATE_START)
                && (state != SCROBBLE_PLAYSTATE_RESUME)
                && (state != SCROBBLE_PLAYSTATE_PAUSE)
                && (state != SCROBBLE_PLAYSTATE_COMPLETE)
                ) {
            ZimlyLog.e(TAG, "Trying to send scrobble with invalid state: " + state);
            return;
        }

        String mScrobblerName = prefsManager.getString(
                getString(R.string.prefs_other_key_scrobble), "");
        ZimlyLog.d(TAG, "mScrobblerName: " + mScrobblerName);

        if (mScrobblerName.equals(getString(R.string.prefs_other_scrobble_value_simplelastfm)))
            sendScrobbleBroadcastSimpleLastFM(state);
        else if (mScrobblerName.equals(getString(R.string.prefs_other_scrobble_value_scrobbledroid)))
            sendScrobbleBroadcastScrobbleDroid(state);

    }

    /**
     * Sends the full track metadata with the numeric state, but only while a current song exists.
     */
    private void sendScrobbleBroadcastSimpleLastFM(int state) {

        ListManager.Song song = getCurrentSong();
        if (song == null)
            return;

        ZimlyLog.d(TAG, "Sending scrobble broadcast to SimpleLast.fm scrobbler");

        Intent i = new Intent(SCROBBLE_SIMPLE_LASTFM_SCROBBLER_API);

        i.putExtra("app-name", "Zimly");
        i.putExtra("app-package", "nc.zimme");
        i.putExtra("state", state);
        i.putExtra("artist", song.artist);
        i.putExtra("album", song.album);
        i.putExtra("track", song.name);
        i.putExtra("duration", song.duration);

        sendBroadcast(i);

    }

    /**
     * Sends only whether music is playing and the song id. START and RESUME count as playing;
     * PAUSE and COMPLETE do not.
     */
    private void sendScrobbleBroadcastScrobbleDroid(int state) {

        ListManager.Song song = getCurrentSong();
        if (song == null)
            return;

        ZimlyLog.d(TAG, "Sending scrobble broadcast to ScrobbleDroid");

        Intent i = new Intent(SCROBBLE_SCROBBLEDROID_API);

        boolean playing = false;
        if ((state == SCROBBLE_PLAYSTATE_START) || (state == SCROBBLE_PLAYSTATE_RESUME))
            playing = true;
        i.putExtra("playing", playing);
        i.putExtra("id", song.id);

        sendBroadcast(i);

    }

    /**
     * Broadcasts an event with its option, usually the song index or -1. Play, pause, stop and
     * resume also refresh widgets and save the current id (-1 when none).
     */
    private void fireEvent(int type, long option) {
        ZimlyLog.d(TAG, "fireEventStart");

    	Intent intent = new Intent(ACTION_SERVICE_EVENT);
        intent.putExtra(EXTRA_EVENT_TYPE, type);
        intent.putExtra(EXTRA_EVENT_OPTION, option);
        sendBroadcast(intent);

        if (type == PLAY_EVENT || type == PAUSE_EVENT || type == STOP_EVENT || type == RESUME_EVENT) {
            setWidgetViewOne();
            setWidgetViewTwo();

            prefsManager.set("song", getCurrentSongId());
            App.log("prefsManager.set: " + getCurrentSongId());
        }

        // A PLAY with a song also saves both queues. onStartCommand and playAlramMode read them
        // back when the service restarts empty.
        if (type == PLAY_EVENT && getCurrentSongId() != -1) {
            prefsManager.set("song", getCurrentSongId());
            this.saveSerializedList(playList, "playList");
            this.saveSerializedList(shuffledPlayList, "strShuffledPlayList");
        }

    }

    /**
     * Reshuffles the queue with the current song moved to the front, so shuffle mode continues
     * from index 0 without a jump.
     */
    public void setShuffle() {
        long songid = getCurrentSongId();
        int idx = shuffledPlayList.indexOf(songid);
        if (idx > -1)
            shuffledPlayList.remove(idx);
    	shuffle(shuffledPlayList);
    	// If the current id was not in the list, it is only reshuffled and songIndex is left
    	// unchanged.
    	if (idx > -1) {
    		shuffledPlayList.add(0, songid);
    		this.songIndex = 0;
    	}
        setMode(SHUFFLE_MODE, true);
    }

    /**
     * Maps the current song back to its plain-list position; that is -1 if it is absent or nothing
     * is loaded.
     */
    public void unsetShuffle() {
        long songid = getCurrentSongId();
        int idx = playList.indexOf(songid);
        this.songIndex = idx;
        setMode(SHUFFLE_MODE, false);
    }

    /**
     * Returns the id saved by fireEvent, or 0 if none was ever saved.
     */
    public long getLastPlaySongId() {
        return prefsManager.getLong("song", 0);
    }
    
    /**
     * Starts alarm playback from the saved queue and song at the configured volume. It can open a
     * 60 s window in which a shake snoozes it.
     */
    @SuppressWarnings("deprecation")
    private void playAlramMode() {
    	
        if (playList.size() == 0 && shuffledPlayList.size() == 0) {
        	listManager.makeList(true);

            // get last save play list
            String serializedString = prefsManager.getString("playList", "1");
            StringTokenizer st = new StringTokenizer(serializedString, ";");
            while (st.hasMoreTokens())
                playList.add(Long.parseLong(st.nextToken()));

            serializedString = prefsManager.getString("strShuffledPlayList", "1");
            st = new StringTokenizer(serializedString, ";");
            while (st.hasMoreTokens())
                shuffledPlayList.add(Long.parseLong(st.nextToken()));

        }

        long songId = prefsManager.getLong("song",-1);
        if (songId < 1) {
            songId = 1;
        }
        
        
   	 	// The alarm volume is on a 0-15 scale mapped onto the stream maximum. With max 30 and
   	 	// setting 10, 30 * 10 / 15 = 20. The default "-1" leaves the volume untouched.
   	 	AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
	 	int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	 	String val = prefsManager.getString(this.getString(R.string.prefs_alarm_volume), "-1");
	 	int volume = Integer.parseInt(val);
	 	
	 	if (volume != -1) {
	 		am.setStreamVolume(AudioManager.STREAM_MUSIC, max * volume / 15, 0);
	 	}

    	// Set before playing so playInternal starts the track even when the player was paused
    	// before.
    	playerState = PLAY;

        if (getCurrentSongId() == -1)
            this.play(songId);
        else
            this.play(this.getCurrentSongIndex());

        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this, "Musical Alarm is running.", 1).show();

        // Shake detection is registered only with the preference on and an accelerometer present.
        // It is removed after 60 s if no shake snoozes the alarm.
        boolean blShakingMode = prefsManager.getBoolean(getString(R.string.prefs_key_set_shakingsnooze), false);
        if (blShakingMode) {
            if (sensorManager != null && accelerormeterSensor != null)
                sensorManager.registerListener(alarmModeSnooze, accelerormeterSensor, SensorManager.SENSOR_DELAY_GAME);
            
            // not snooze -> off
            mHandler.sendEmptyMessageDelayed(MSG_UNREGISTER_SENSOR_ALARM, 60 * 1000);                
        }
        
    }

    /**
     * Pauses playback. If shake detection is enabled, it opens a 60 s window in which a shake
     * resumes music for another EXTEND_TIME_SEC.
     */
    private void sleepMode() {
        this.pause();

        boolean blShakingMode = prefsManager.getBoolean(getString(R.string.prefs_key_set_shakingsnooze), false);
        if (blShakingMode) {
            if (sensorManager != null && accelerormeterSensor != null)
                sensorManager.registerListener(sleepModeSnooze, accelerormeterSensor, SensorManager.SENSOR_DELAY_GAME);
            
            // not snooze -> off
            mHandler.sendEmptyMessageDelayed(MSG_UNREGISTER_SENSOR_SLEEP, 60 * 1000);                
        }
        
    }

    /**
     * Created on the thread that constructs the service, so its messages run there. It serves the
     * snooze timers and the delayed notification cancel.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            switch (msg.what) {
	            case MSG_UNREGISTER_SENSOR_ALARM:
	                if (sensorManager != null && accelerormeterSensor != null) {
	                    sensorManager.unregisterListener(alarmModeSnooze);
	                }
	            	break;
	            case MSG_UNREGISTER_SENSOR_SLEEP:
	                if (sensorManager != null && accelerormeterSensor != null) {
	                    sensorManager.unregisterListener(sleepModeSnooze);
	                }
	            	break;
	            // Snooze elapsed: plays again and re-arms the shake window for another 60 s.
	            case MSG_EXTEND_ALRAM: {
            		play();
                    
                    boolean blShakingMode = prefsManager.getBoolean(getString(R.string.prefs_key_set_shakingsnooze), false);
                    if (blShakingMode) {
                        if (sensorManager != null && accelerormeterSensor != null)
                            sensorManager.registerListener(alarmModeSnooze, accelerormeterSensor, SensorManager.SENSOR_DELAY_GAME);
                        
                        // not snooze -> off
                        mHandler.sendEmptyMessageDelayed(MSG_UNREGISTER_SENSOR_ALARM, 60 * 1000);                
                    }
	            	break;
	            }
	            // Sleep extension elapsed: pauses again and re-arms the shake window.
	            case MSG_EXTEND_SLEEP:
	            	sleepMode();
	            	break;
	            case MSG_CANCEL_NOTIFICATION:
	            	if (!isPlaying()) {
	            		stopForegroundCompat(R.drawable.zim_ic_48);
	            	}
	            	break;
            }
        }
    };

    /**
     * Active while music is paused by the sleep timer. A shake resumes playback; once music is
     * playing, the listener unregisters itself.
     */
    private SensorEventListener sleepModeSnooze = new SensorEventListener() {
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
                
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!isPlaying()) {
                if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                    return;
                }
                
                long currentTime = System.currentTimeMillis();
                long gabOfTime = (currentTime - lastTime);
                // Samples closer than 100 ms apart are ignored, which also keeps the divisor above
                // 100.
                if (gabOfTime > 100) {
                    lastTime = currentTime;
                x = event.values[DATA_X];
                y = event.values[DATA_Y];
                z = event.values[DATA_Z];
                
                // A change of 10 in the sum of the three axes over 120 ms gives 10 / 120 * 10000 ≈
                // 833, above 800, so it counts as a shake.
                speed = Math.abs(x+y+z - lastX - lastY - lastZ) / gabOfTime * 10000;
                
                if (speed > SHAKE_THRESHOLD) {
                    mHandler.removeMessages(MSG_UNREGISTER_SENSOR_SLEEP);
                    mHandler.sendEmptyMessage(MSG_UNREGISTER_SENSOR_SLEEP);
                    // Schedules the next sleep pause EXTEND_TIME_SEC later and removes this
                    // listener at once.
                    mHandler.sendEmptyMessageDelayed(MSG_EXTEND_SLEEP, EXTEND_TIME_SEC * 1000);
                    play();
                }
                // The baseline updates only on accepted samples, so each speed compares readings
                // at least 100 ms apart.
                lastX = event.values[DATA_X];
                lastY = event.values[DATA_Y];
                lastZ = event.values[DATA_Z];
                }
            } else {
            	mHandler.removeMessages(MSG_UNREGISTER_SENSOR_SLEEP);
                mHandler.sendEmptyMessage(MSG_UNREGISTER_SENSOR_SLEEP);
            }

        }
    };
    
    /**
     * Active while the alarm plays. A shake pauses it and schedules the replay; once playback
     * stops by other means, the listener unregisters itself.
     */
    private SensorEventListener alarmModeSnooze = new SensorEventListener() {
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
                
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (isPlaying()) {
                if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                    return;
                }

                long currentTime = System.currentTimeMillis();
                long gabOfTime = (currentTime - lastTime);
                if (gabOfTime > 100) {
                    lastTime = currentTime;
                x = event.values[DATA_X];
                y = event.values[DATA_Y];
                z = event.values[DATA_Z];
                
                speed = Math.abs(x+y+z - lastX - lastY - lastZ) / gabOfTime * 10000;
                
                if (speed > SHAKE_THRESHOLD) {
                    mHandler.removeMessages(MSG_UNREGISTER_SENSOR_ALARM);
                    mHandler.sendEmptyMessage(MSG_UNREGISTER_SENSOR_ALARM);
                    // The alarm comes back EXTEND_TIME_SEC later through MSG_EXTEND_ALRAM.
                    mHandler.sendEmptyMessageDelayed(MSG_EXTEND_ALRAM, EXTEND_TIME_SEC * 1000);

                	pause();
                }
                lastX = event.values[DATA_X];
                lastY = event.values[DATA_Y];
                lastZ = event.values[DATA_Z];
                }
            } else {
            	mHandler.removeMessages(MSG_UNREGISTER_SENSOR_ALARM);
                mHandler.sendEmptyMessage(MSG_UNREGISTER_SENSOR_ALARM);
            }

        }
    };
    
    /**
     * Removes every notification this app has posted, not just the playback one.
     */
    @SuppressWarnings("deprecation")
    public void clearNotification() {
        notificationManager.cancelAll();
    }
}
