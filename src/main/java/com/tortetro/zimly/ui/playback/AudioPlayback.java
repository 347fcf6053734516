/*
 * Shows a playback screen for the audio service's current song. onCreate binds both the data
 * service and the audio service. Once both have connected, it fills in the title, album art,
 * lyrics, download and favorite state, and enables the transport controls if the player is
 * prepared. Local broadcasts about player state, initialisation and download queue changes then
 * enable, disable, complete or finish the screen. A handler runs two repeating ticks, one for the
 * seek bar aligned to whole seconds and one for lyrics every 250 ms; they are restarted or removed
 * whenever playback resumes, pauses, seeks, completes or the screen is destroyed. A background
 * task fetches ad settings and shows the ad view only when the locale's flag is "on".
 */
package com.tortetro.zimly.ui.playback;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nbpcorp.mobilead.sdk.MobileAdListener;
import com.nbpcorp.mobilead.sdk.MobileAdView;
import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.torbezo.zimly.service.audio.AudioServiceState;
import com.torbezo.zimly.service.download.DownloadService;
import com.torbezo.zimly.service.media.RepeatMode;
import com.torbezo.zimly.service.media.ShuffleMode;
import com.tortetro.util.Blur;
import com.tortetro.util.LocalBinder;
import com.tortetro.util.Logger;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.local.LVideo;
import com.tortetro.zimly.data.remote.RSong;
import com.tortetro.zimly.network.AdApiConnector;
import com.tortetro.zimly.ui.HomeActivity;
import com.tortetro.zimly.ui.media.DefaultMediaAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import lib.zimly.cloud.audio.lyric.LyricView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own service connection for both bindings, the click listener for every
 * control and the main frame, and the ad view's listener.
 */
public class AudioPlayback extends ActionBarActivity implements ServiceConnection, View.OnClickListener, MobileAdListener {

    /**
     * Stores the lyric text size mode; onCreate reads it with a default of 0 and
     * setNextCaptionSize writes it.
     */
    private static final String KEY_LYRIC_MODE = "KEY_LYRIC_MODE";

    /**
     * Private preferences file named after this class, so the lyric mode survives across launches.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Null until onServiceConnected receives the audio binder, which is why the song helpers check
     * it before use.
     */
    private AudioService mAudioService;
    private DataService mDataService;

    /**
     * Built only after the data service connects; the download, playlist and favorite actions go
     * through it.
     */
    private DefaultMediaAction mDefaultMediaAction;

    /**
     * Posts the media and lyric tick messages; it holds the activity only weakly, so queued ticks
     * do not keep a destroyed screen alive.
     */
    private Handler mHandler = new LocalHandler(this);

    private ImageView mAlbumartView;
    private TextView mDurationView;
    private TextView mElapsedView;
    private SeekBar mSeekBar;
    private View mProgressView;
    private ImageButton mPrevButton;
    private ImageButton mPlayButton;
    private ImageButton mNextButton;
    private ImageButton mRepeatButton;
    private CheckBox mShuffleButton;
    private LyricView mLyricView;
    private ImageButton mCaptionSizeButton;
    private ImageButton mDownloadButton;
    private ImageButton mPlaylistButton;
    private CheckBox mFavoriteButton;

    /**
     * Assigned on the first service connection, so onDestroy unregisters only if a connection ever
     * arrived.
     */
    private LocalBroadcastManager mLocalBroadcastManager = null;

    private MobileAdView adView = null;
    private MyAsyncTask mAsyncTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be opened before the saved lyric mode is read further down.
        mSharedPreferences = getSharedPreferences(AudioPlayback.class.getName(), MODE_PRIVATE);
        setContentView(R.layout.activity_audio_playback);

        mAlbumartView = (ImageView) findViewById(R.id.albumart);
        mDurationView = (TextView) findViewById(R.id.time_duration);
        mElapsedView = (TextView) findViewById(R.id.time_elapsed);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mProgressView = findViewById(R.id.progress_view);
        mPrevButton = (ImageButton) findViewById(R.id.prev_button);
        mPlayButton = (ImageButton) findViewById(R.id.play_button);
        mNextButton = (ImageButton) findViewById(R.id.next_button);
        mRepeatButton = (ImageButton) findViewById(R.id.repeat_button);
        mShuffleButton = (CheckBox) findViewById(R.id.shuffle_button);
        mLyricView = (LyricView) findViewById(R.id.lyric_view);
        mCaptionSizeButton = (ImageButton) findViewById(R.id.caption_size_button);
        mDownloadButton = (ImageButton) findViewById(R.id.download_button);
        mPlaylistButton = (ImageButton) findViewById(R.id.playlist_button);
        mFavoriteButton = (CheckBox) findViewById(R.id.favorite_button);
        adView = (MobileAdView) findViewById(R.id.adview1);

        findViewById(R.id.main_frame).setOnClickListener(this);
        mPrevButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mRepeatButton.setOnClickListener(this);
        mShuffleButton.setOnClickListener(this);
        mCaptionSizeButton.setOnClickListener(this);
        mDownloadButton.setOnClickListener(this);
        mPlaylistButton.setOnClickListener(this);
        mFavoriteButton.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        adView.setListener(this);

        // Transport controls start disabled; enablePlayViews turns them on once the audio service
        // reports a prepared player.
        mSeekBar.setEnabled(false);
        mPrevButton.setEnabled(false);
        mPlayButton.setEnabled(false);
        mNextButton.setEnabled(false);
        mRepeatButton.setEnabled(false);
        mShuffleButton.setEnabled(false);

        adView.start();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Both bindings share this connection, so onServiceConnected tells them apart by component
        // class name.
        bindService(new Intent(this, DataService.class), this, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioService.class), this, Context.BIND_AUTO_CREATE);

        // The same mode sets both the lyric text size and the caption button's image level, so the
        // icon matches the size; with nothing saved both use 0.
        int lyricMode = mSharedPreferences.getInt(KEY_LYRIC_MODE, 0);
        mLyricView.setTextSize(lyricMode);
        // Album art is blurred while lyrics are visible, so it is redrawn every time the lyric
        // view is shown or hidden.
        mLyricView.setOnVisibilityChangeListener(new LyricView.OnVisibilityChangeListener() {
            @Override
            public void onChange(boolean visibility) {
                setAlbumart();
            }
        });
        mCaptionSizeButton.setImageLevel(lyricMode);

        // The task gets the ad view so that onPostExecute can reveal it when the fetched flag is
        // on.
        mAsyncTask = new MyAsyncTask(adView);
        mAsyncTask.execute();
    }

    /**
     * Runs once per bound service. Each call stores its own service, and because the two may
     * connect in either order, only the call that finds both set fills and enables the views.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (name.getClassName().equals(DataService.class.getName())) {
            mDataService = ((DataService.LocalBinder) service).getService();
            // The media action wraps the data service, so it can only be created here.
            mDefaultMediaAction = new DefaultMediaAction(getSupportFragmentManager(), mDataService);
        } else if (name.getClassName().equals(AudioService.class.getName())) {
            mAudioService = (AudioService) ((LocalBinder) service).getService();
        }

        if (mDataService != null && mAudioService != null) {
            setPlayViews();

            if (mAudioService.isPrepared()) {
                enablePlayViews();
            } else {
                disablePlayViews();
            }
        }

        // Registers for player state changes, init completion and download queue changes, all
        // handled by mLocalBroadcastReceiver.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioService.NOTIFY_STATE_CHANGE);
        filter.addAction(AudioService.NOTIFY_INIT_COMPLETE);
        filter.addAction(DownloadService.QUEUE_CHANGE);
        mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, filter);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.sendPageView(Screen.AUDIO_PLAYBACK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ( adView != null) {
            adView.destroy();
            adView = null;
        }

        // Removing pending ticks stops the handler from rescheduling itself after the screen is
        // gone.
        mHandler.removeMessages(MSG_TICK_MEDIA);
        mHandler.removeMessages(MSG_TICK_LYRIC);

        unbindService(this);
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                backNavigation();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        backNavigation();

        super.onBackPressed();
    }

    /**
     * Finishes the screen. If it was started with an action other than ACTION_MAIN, it also opens
     * the declared parent, or HomeActivity when none is declared. A null action or ACTION_MAIN
     * only finishes.
     */
    private void backNavigation() {
        String action = getIntent().getAction();

        finish();

        if (action != null && action.equals(Intent.ACTION_MAIN) == false) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent == null) {
                upIntent = new Intent(this, HomeActivity.class);
            }
            startActivity(upIntent);
        }
    }

    /**
     * Routes clicks from every registered view. The transport cases call mAudioService directly
     * and depend on those buttons staying disabled until the service is bound and prepared. The
     * repeat and shuffle toggles return the new mode, which then updates the icons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prev_button:
                mAudioService.playPrevAudio();
                Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.PLAY, "Previous", 0);
                break;

            case R.id.play_button:
                onPlayButtonClick();
                break;

            case R.id.next_button:
                mAudioService.playNextAudio();
                Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.PLAY, "Next", 0);
                break;

            case R.id.repeat_button:
                setRepeatButton(mAudioService.toggleRepeatMode());
                break;

            case R.id.shuffle_button:
                setShuffleButton(mAudioService.toggleShuffleMode());
                break;

            case R.id.main_frame:
                // A tap anywhere on the main frame shows or hides the lyrics, which also triggers
                // the album art redraw set up in onCreate.
                mLyricView.toogleLyric();
                break;

            case R.id.caption_size_button:
                setNextCaptionSize();
                Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.LYRIC_BUTTON, "Click", 0);
                break;

            case R.id.download_button:
                startDownload();
                Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.DOWNLOAD, "On", 0);
                break;

            case R.id.playlist_button:
                addToPlaylist();
                Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.PLAYLIST, "Click", 0);
                break;

            case R.id.favorite_button:
                toggleFavoriteButton();
                Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.FAVORITE, "Click", 0);
                break;

            default:
                break;
        }
    }

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // State changes are ignored while either the service's static instance or the bound
            // reference is missing.
            if (AudioService.NOTIFY_STATE_CHANGE.equals(action)) {
                if (AudioService.getInstance() == null || mAudioService == null) {
                    return;
                }

                AudioServiceState state = (AudioServiceState) intent.getSerializableExtra(AudioService.EXTRA_STATE);

                mAudioService.getNextSong();

                // PREPARED logs the duration and falls through to the STARTED/PAUSED branch.
                // STOPPED and END close the screen, and IDLE greys the controls out.
                switch (state) {
                    case INITIALIZED:
                    case PREPARING:
                        setPlayViews();
                        break;

                    case PREPARED:
                        Logger.d("audioplayer", "mAudioService:" + mAudioService.getDuration());
                    case STARTED:
                    case PAUSED:
                        enablePlayViews();
                        break;

                    case PLAYBACKCOMPLETED:
                        onPlaybackCompleted();
                        break;

                    case STOPPED:
                    case END:
                        finish();
                        break;

                    case IDLE:
                        disablePlayViews();
                        break;

                    default:
                        break;
                }
            } else if (AudioService.NOTIFY_INIT_COMPLETE.equals(action)) {
                setPlayViews();
            } else if (DownloadService.QUEUE_CHANGE.equals(action)) {
                Song song = mAudioService.getCurrentSong();
                if (song != null) {
                    setDownloadButton(song);
                }

            }

        }
    };

    /**
     * Loads art for the current song's album and artist from the data service at size 1024,
     * falling back to a bundled image. While the lyric view overlays it, the art is blurred with
     * radius 12.5 before the scale type is chosen.
     */
    private void setAlbumart() {
        Logger.d("AudioPlayback", "setAlbumart");

        // Nothing is drawn until both services are bound and a current song exists.
        Song song = mAudioService == null ? null : mAudioService.getCurrentSong();
        if (song == null || mDataService == null) {
            return;
        }
        Bitmap bm = mDataService.getAlbumartFromFile(song.getAlbum(), song.getArtist(), 1024);
        if (bm == null) {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.img_alternative_640);
        }

        if (mLyricView.isVisible()) {
            final float radius = 12.5f;
            bm = Blur.createBlurredBitmap(this, bm, radius);
        }

        float bw = bm.getWidth();
        float bh = bm.getHeight();
        // Example: a 640x640 bitmap gives a ratio of 1.0 and a 1080x1500 view gives 0.72. Since
        // 1.0 > 0.72, CENTER_CROP fills the view and crops the sides. A zero height, as before
        // layout, counts as ratio 1.
        float bRatio = bh == 0 ? 1 : (bw / bh);

        bw = mAlbumartView.getWidth();
        bh = mAlbumartView.getHeight();
        float viewRatio = bh == 0 ? 1 : (bw / bh);

        if(bRatio > viewRatio) {
            mAlbumartView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            mAlbumartView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        mAlbumartView.setImageBitmap(bm);
    }

    /**
     * Only remote songs can be downloaded. The button is tagged with the song key so that
     * setDownloadButton keeps showing progress for that same song, and it is disabled to stop
     * repeat requests.
     */
    private void startDownload() {
        Song song = mAudioService == null ? null : mAudioService.getCurrentSong();
        if (song == null || song instanceof RSong == false) {
            return;
        }

        ArrayList<String> keyList = new ArrayList<String>();
        keyList.add(song.getKey());
        mDefaultMediaAction.addToDownload(keyList);

        mDownloadButton.setTag(song.getKey());
        mDownloadButton.setEnabled(false);

        // Level 1 is the progress level; the casts require its current drawable to be an
        // AnimationDrawable, which is then started.
        mDownloadButton.setImageLevel(1);
        LevelListDrawable drawable = (LevelListDrawable) mDownloadButton.getDrawable();
        AnimationDrawable animationDrawableDrawable = (AnimationDrawable) drawable.getCurrent();
        animationDrawableDrawable.start();
    }

    /**
     * Queues the current song's key as a one-element list for the playlist action; it does nothing
     * when no song is current.
     */
    private void addToPlaylist() {
        Song song = mAudioService == null ? null : mAudioService.getCurrentSong();
        if (song == null) {
            return;
        }

        ArrayList<String> keyList = new ArrayList<String>();
        keyList.add(song.getKey());

        mDefaultMediaAction.addToPlaylist(keyList);
    }

    /**
     * A CheckBox has already flipped before onClick runs, so isChecked gives the new wanted state.
     * Adding goes through the media action, while removal goes straight to the data service.
     */
    private void toggleFavoriteButton() {
        Song song = mAudioService == null ? null : mAudioService.getCurrentSong();
        if (song == null) {
            return;
        }

        ArrayList<String> keyList = new ArrayList<String>();
        keyList.add(song.getKey());
        boolean checked = mFavoriteButton.isChecked();
        if(checked) {
            mDefaultMediaAction.addToFavorite(keyList);
        } else {
            mDataService.removeFromFavorite(keyList);
        }
    }

    //-----------------------------------------------------------------------------------------
    // SCREEN CHANGED

    private void setNextCaptionSize() {
        // Cycles the mode downward: 0 goes to 2, then 1, then back to 0. The result is applied,
        // committed synchronously and mirrored in the button's image level.
        int mode = mLyricView.getTextSizeMode();
        if (--mode < 0) {
            mode = 2;
        }
        mLyricView.setTextSize(mode);

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_LYRIC_MODE, mode);
        editor.commit();

        mCaptionSizeButton.setImageLevel(mode);
    }

    //-----------------------------------------------------------------------------------------
    // PLAY CONTROL

    private void onPlayButtonClick() {
        // Pausing removes both ticks. Resuming restarts them at once so the seek bar and lyrics
        // resume without waiting.
        if (mAudioService.isPlaying()) {
            mAudioService.pauseAudio();
            mHandler.removeMessages(MSG_TICK_MEDIA);
            mHandler.removeMessages(MSG_TICK_LYRIC);

            Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.PLAY, "Pause", 0);
        } else {
            mAudioService.resumeAudio();
            startMediaTick(0);

            Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.PLAY, "Play", 0);
        }

        // The icon is chosen from the state after the call rather than from the branch taken, so a
        // resume that does not start playback still shows play.
        if (mAudioService.isPlaying()) {
            mPlayButton.setImageLevel(0); // PAUSE
        } else {
            mPlayButton.setImageLevel(1); // PLAY
        }
    }

    /**
     * Maps NONE to level 0, REPEAT_ONE to 1 and any other mode to 2. It also sends an analytics
     * event on each call, including calls from enablePlayViews, not just clicks.
     */
    public void setRepeatButton(RepeatMode repeatMode) {
        int lvl;

        if (repeatMode == RepeatMode.NONE) {
            lvl = 0;
            Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.REPEAT, "Off", 0);
        } else if (repeatMode == RepeatMode.REPEAT_ONE) {
            lvl = 1;
            Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.REPEAT, "One", 0);
        } else {
            lvl = 2;
            Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.REPEAT, "all", 0);
        }

        mRepeatButton.setImageLevel(lvl);
    }

    /**
     * Checks the box only for ShuffleMode.ON and sends an On or Off event each time it is called.
     */
    private void setShuffleButton(ShuffleMode shuffleMode) {
        boolean checked = shuffleMode == ShuffleMode.ON;
        mShuffleButton.setChecked(checked);

        if(checked) {
            Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.SHUFFLE, "On", 0);
        } else{
            Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.SHUFFLE, "Off", 0);
        }
    }

    /**
     * Expects both services to be bound, since it reads mAudioService and mDataService without
     * checks. It runs on INITIALIZED, PREPARING and init complete; with no current song only the
     * title display flag changes.
     */
    private void setPlayViews() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);

        Song song = mAudioService.getCurrentSong();
        if (song != null) {
            mLyricView.setSong(song);
            actionBar.setTitle(song.getTitle());
            actionBar.setSubtitle(song.getArtist());

            setAlbumart();
            setDownloadButton(song);
            mFavoriteButton.setChecked( mDataService.hasFavorite(song.getKey()) );
        }
    }

    /**
     * Image levels of the download button's level list: normal, in progress, and not downloadable.
     */
    private static final int ICON_STAE_NORMAL = 0;
    private static final int ICON_STAE_PROGRESS = 1;
    private static final int ICON_STAE_NONE = 2;
    /**
     * For a remote song, the button shows progress and stays disabled when its tag equals the song
     * key, meaning a download was requested from this screen. Otherwise it shows normal and is
     * enabled; a null tag never matches. Any other song gets the disabled "none" level.
     */
    private void setDownloadButton(Song song) {
        // state 18: the remote song needs no download
        if (song instanceof RSong && ((RSong) song).getState() != 18) {
            String key = (String) mDownloadButton.getTag();
            if (song.getKey().equals(key)) {
                mDownloadButton.setImageLevel(ICON_STAE_PROGRESS);
                mDownloadButton.setEnabled(false);
            } else {
                mDownloadButton.setImageLevel(ICON_STAE_NORMAL);
                mDownloadButton.setEnabled(true);
            }
        } else {
            mDownloadButton.setImageLevel(ICON_STAE_NONE);
            mDownloadButton.setEnabled(false);
        }
    }

    /**
     * Durations from the service are in milliseconds: the text shows seconds, while the seek bar
     * max keeps milliseconds. If the player is playing, ticks start immediately; otherwise the
     * current position is drawn once and ticks are cleared.
     */
    private void enablePlayViews() {
        mSeekBar.setEnabled(true);
        mPrevButton.setEnabled(true);
        mPlayButton.setEnabled(true);
        mNextButton.setEnabled(true);
        mRepeatButton.setEnabled(true);
        mShuffleButton.setEnabled(true);

        mProgressView.setVisibility(View.GONE);
        mDurationView.setText(LVideo.timeToString( mAudioService.getDuration() / 1000 ));
        mSeekBar.setMax( mAudioService.getDuration() );

        setRepeatButton( mAudioService.getRepeatMode() );
        setShuffleButton( mAudioService.getShuffleMode() );

        if (mAudioService.isPlaying()) {
            mPlayButton.setImageLevel(0);
            startMediaTick(0);
        } else {
            updateSeekBar( mAudioService.getPlayPosition() );
            mPlayButton.setImageLevel(1);

            mHandler.removeMessages(MSG_TICK_MEDIA);
            mHandler.removeMessages(MSG_TICK_LYRIC);
        }
    }

    /**
     * Stops ticks, disables every transport control, shows the progress view and resets both time
     * labels and the seek bar range to zero.
     */
    private void disablePlayViews() {
        mHandler.removeMessages(MSG_TICK_MEDIA);
        mHandler.removeMessages(MSG_TICK_LYRIC);

        mSeekBar.setEnabled(false);
        mPrevButton.setEnabled(false);
        mPlayButton.setEnabled(false);
        mNextButton.setEnabled(false);
        mRepeatButton.setEnabled(false);
        mShuffleButton.setEnabled(false);

        mProgressView.setVisibility(View.VISIBLE);
        mDurationView.setText( LVideo.timeToString(0) );
        mElapsedView.setText( LVideo.timeToString(0) );
        mSeekBar.setMax(0);
    }

    /**
     * Stops ticks, disables seeking and shows the play icon; the other transport buttons stay
     * enabled so playback can be restarted or skipped.
     */
    private void onPlaybackCompleted() {
        mHandler.removeMessages(MSG_TICK_MEDIA);
        mHandler.removeMessages(MSG_TICK_LYRIC);

        mSeekBar.setEnabled(false);
        mPlayButton.setImageLevel(1);
    }

    //-----------------------------------------------------------------------------------------
    // MEDIA TICK

    private static final int MSG_TICK_MEDIA = 0;
    /**
     * Message codes: MSG_TICK_MEDIA drives the seek bar and elapsed time, MSG_TICK_LYRIC drives
     * the lyric highlight.
     */
    private static final int MSG_TICK_LYRIC = 1;

    /**
     * Static so that queued messages hold no strong reference to the activity. If the activity has
     * been collected or its service is null, the NullPointerException is caught and the message is
     * dropped without rescheduling, which ends that tick loop.
     */
    private static class LocalHandler extends Handler {
        WeakReference<AudioPlayback> mActivity;

        LocalHandler(AudioPlayback activity) {
            mActivity = new WeakReference<AudioPlayback>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                AudioPlayback activity = mActivity.get();
                AudioService audioService = activity.mAudioService;
                // The position is read once per message and shared by both branches; a negative
                // value means none is available.
                int position = audioService.getPlayPosition();

                switch (msg.what) {
                    case MSG_TICK_MEDIA:
                        if (audioService.isPlayRequested()) {
                            // Reschedules only while playback is requested, timed to the next
                            // whole second. For example, position 3400 gives 1000 - 400 = 600 ms,
                            // so the next tick lands near 4000.
                            sendEmptyMessageDelayed(MSG_TICK_MEDIA, 1000 - (position % 1000));
                        }

                        if (position > -1) {
                            activity.updateSeekBar(position);
                        }
                        break;

                    // The lyric tick reschedules every 250 ms whether or not playing; only
                    // removeMessages stops it. A zero duration skips the update to avoid an
                    // invalid range.
                    case MSG_TICK_LYRIC:
                        int duration = audioService.getDuration();
                        if (duration > 0) {
                            activity.mLyricView.updateCurrent(position, duration);
                        }
                        sendEmptyMessageDelayed(MSG_TICK_LYRIC, 250);
                        break;

                    default:
                        break;
                }
            } catch (NullPointerException e) {
                // Activity destroyed
            }
        }
    };

    /**
     * Clears existing ticks first so repeated calls never run two loops at once, then starts both
     * after the same delay.
     */
    private void startMediaTick(long delay) {
        mHandler.removeMessages(MSG_TICK_MEDIA);
        mHandler.removeMessages(MSG_TICK_LYRIC);

        mHandler.sendEmptyMessageDelayed(MSG_TICK_MEDIA, delay);
        mHandler.sendEmptyMessageDelayed(MSG_TICK_LYRIC, delay);
    }

    /**
     * Negative positions are ignored. When buffering is known, the secondary progress marks the
     * buffered point and the thumb is clamped to it: duration 200000 with ratio 0.5 buffers
     * 100000, so position 120000 is shown as 100000.
     */
    private void updateSeekBar(int position) {
        if (position < 0) {
            return;
        }

        float bufferRatio = mAudioService.getBufferRatio();
        int duration = mAudioService.getDuration();

        if (bufferRatio > 0) {
            int secondPosition = (int) (duration * bufferRatio);

            mSeekBar.setSecondaryProgress(secondPosition);
            position = Math.min(position, secondPosition);
        }
        mSeekBar.setProgress(position);

        mElapsedView.setText(RSong.timeToString(position / 1000));
    }

    //-----------------------------------------------------------------------------------------
    // MOVE POSITION

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private int progress;
        private int secondaryProgress;
        private int max;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Without a prepared player the drag is dropped; the media tick removed at touch start
            // is not restarted here.
            if (mAudioService == null || mAudioService.isPrepared() == false) {
                return;
            }

            int delay = 0;

            // A seek happens only when the target is within the buffered range. With max 200000
            // the limit is 197000: dragging to 199000 seeks to 197000 and restarts ticks at once,
            // while dragging to 50000 seeks there and resumes ticks after 1000 ms. A target beyond
            // the buffer skips the seek and ticks redraw the real position.
            if (progress <= secondaryProgress) {
                if (progress > max) {
                    progress = Math.min(progress, max);
                    mAudioService.seekTo(progress);
                } else {
                    delay = 1000;
                    mAudioService.seekTo(progress);
                }
            }
            // Resets the recorded target so a stale value is not reused.
            progress = -1;

            startMediaTick(delay);

            Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.PLAY, "Seek", 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            progress = seekBar.getProgress();
            secondaryProgress = seekBar.getSecondaryProgress();
            // The usable limit is 3000 ms before the end of the track.
            max = seekBar.getMax() - 3000;

            // Only the media tick stops during the drag, so the ticks cannot move the thumb under
            // the user's finger while lyrics keep updating.
            mHandler.removeMessages(MSG_TICK_MEDIA);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are recorded, so programmatic setProgress calls do not change the
            // seek target.
            if (fromUser) {
                this.progress = progress;
            }
        }
    };

    /**
     * The ad view reports a refresh code; only code 0 is logged as an ad refresh event.
     */
    @Override
    public void onReceive(int refresh) {
        if ( refresh == 0 ) {
            Analytics.sendEvent(Category.AD, Action.AD_REFRESH, "AD_Refresh", 0);
        }
    }

    // AsyncTask
    public static class MyAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The view to reveal when the fetched ad flag is on.
         */
        private View mAdView;

        public MyAsyncTask(View adView) {
            mAdView = adView;
        }

        @Override
        protected Boolean doInBackground(Void... parms) {

            // Runs off the main thread; a null response from the ad connector is treated as
            // failure.
            String result = AdApiConnector.getAdInfo();
            if (result == null) {

                // return failure if we couldn't get the ad info
                return false;
            }

            String key = null;

            try {
                JSONObject jRoot = new JSONObject(result);
                // A Korean default locale reads one key and every other locale reads the other.
                // Malformed JSON or a missing key leaves key null, so only an exact "on" returns
                // true.
                if ("ko".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                    key = jRoot.getString("naver_ko");
                } else {
                    key = jRoot.getString("naver_en");
                }
            } catch (JSONException e) {
            }
            return key != null && key.equals("on");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure or after cancellation the ad view's visibility is left as it was.
            if (result && !isCancelled()) {
                mAdView.setVisibility(View.VISIBLE);

                Analytics.sendEvent(Category.AD, Action.AD_DISPLAY, "AD_Display", 0);
            }
        }

    }


}
