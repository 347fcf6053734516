/*
 * Plays one Video from the launching intent, either on the phone's VideoView or on a selected cast
 * device, through a WrapperPlayer that reports back via the Player.Callback methods. onCreate sets
 * up the views, the system UI hider and drag-to-seek, then binds DataService and CastService. Once
 * both are connected, onServiceConnected builds the WrapperPlayer, may offer to resume from a
 * bookmark, and calls prepare. prepare requests a stream for remote videos and binds the play URI
 * through MAConnector. onPrepared then starts or seeks, creates the CaptionManager and calls
 * onLoad, while a LocalHandler hides the controls 4 seconds after the last interaction and ticks
 * captions every 300 ms. onPause stores the bookmark and last-played entry, and finish gives back
 * audio focus, receivers, stream and player.
 */
package com.tortetro.zimly.ui.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.cast.CastDevice;
import com.torbezo.mediaadapter.MAConnector;
import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.tortetro.util.LocalBinder;
import com.tortetro.util.Logger;
import com.tortetro.util.SystemUiHider;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.data.local.LVideo;
import com.tortetro.zimly.data.remote.RSong;
import com.tortetro.zimly.data.remote.RVideo;
import com.tortetro.zimly.ui.HomeActivity;
import com.tortetro.zimly.ui.common.CastInstructionDialogFragment;
import com.tortetro.zimly.ui.media.DefaultMediaAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lib.zimly.cloud.audio.MediaButtonReceiver;
import lib.zimly.cloud.nativeclass.IpInfo;
import lib.zimly.cloud.nativeclass.ZCore;
import lib.zimly.cloud.video.caption.CaptionManager;

/**
 * Full-screen video playback activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class VideoPlayback extends ActionBarActivity
        implements View.OnClickListener, Player.Callback, ServiceConnection {

    /**
     * Written in onPause into this activity's private preferences file, which is named after the
     * class; the key is the Video key and the position is stored in seconds.
     */
    public static final String KEY_LAST_PLAYED_KEY = "KEY_LAST_PLAYED_KEY";
    public static final String KEY_LAST_PLAYED_POSITION = "KEY_LAST_PLAYED_POSITION";

    /**
     * KEY_TEXT_SIZE holds an index into TEXT_SIZE_MODES and is read back in onCreate; KEY_QUALITY
     * holds the 0 or 1 chosen in changeDefinition.
     */
    private static final String KEY_TEXT_SIZE = "KEY_TEXT_SIZE";
    private static final String KEY_QUALITY = "KEY_QUALITY";

    private static final String TAG = VideoPlayback.class.getSimpleName();

    /**
     * Indexed by mTextSizeMode: 0 is medium and the default, 1 is small, 2 is large;
     * changeCaptionSize converts this index before sending it to the cast side.
     */
    private static final int[] TEXT_SIZE_MODES
        = {R.dimen.video_subtitle_textsize_medium,
            R.dimen.video_subtitle_textsize_small,
            R.dimen.video_subtitle_textsize_large};

    /**
     * Holds the activity only weakly, so delayed messages still pending do not keep a finished
     * activity in memory.
     */
    private static class LocalHandler extends Handler {

        /**
         * MSG_FULLSCREEN hides the controller and system UI; MSG_TICK_CAPTION refreshes the
         * subtitle, and setCaption reposts it.
         */
        public static final int MSG_FULLSCREEN = 1;
        public static final int MSG_TICK_CAPTION = 2;

        WeakReference<VideoPlayback> mActivity;

        LocalHandler(VideoPlayback activity) {
            mActivity = new WeakReference<VideoPlayback>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // If the activity is gone, or mWrapperPlayer is not built yet, the dereferences
                // below throw and the catch swallows it, so the message is simply dropped.
                VideoPlayback activity = mActivity.get();
                switch (msg.what) {
                    case MSG_FULLSCREEN:
                        // While casting, the controller stays on screen, so the auto-hide message
                        // does nothing.
                        if (!activity.mWrapperPlayer.isRemoteDisplay()) {
                            activity.dismissController();
                            activity.mSystemUiHider.hide();
                        }

                        break;
                    case MSG_TICK_CAPTION:
                        activity.setCaption();
                        break;
                }
            } catch (NullPointerException e) {
                // do nothing!!
            }
        }
    }

    private LocalHandler mHandler;

    /**
     * Set by onPrepared and cleared by loadVideo's onBind and by onDestroy; start, pause, seekTo,
     * setCaption, onPause and getCurrentPosition all check it first.
     */
    private boolean isPrepared;
    private Video mVideo;
    /**
     * Resume position in milliseconds, restored from saved state and set by the bookmark dialog,
     * by cast selection changes and by changeDefinition; prepare and the transcoding retry read
     * it.
     */
    private int mCurrentPosition;
    private SystemUiHider mSystemUiHider;
    private WrapperPlayer mWrapperPlayer;
    private DataService mDataService;
    private SharedPreferences mSharedPreferences;
    /**
     * True when CastService is already prepared with this same video; then no bookmark dialog is
     * offered and onPrepared neither starts nor seeks.
     */
    private boolean mShouldNotAutoPlay;
    /**
     * isHD treats 1 as HD; prepare puts it back to 1 for every remote video.
     */
    private int mQuality = 1;
    private CaptionManager mCaptionManager;
    private int mTextSizeMode;
    private ArrayList<String> mCaptions;
    /**
     * True between onResume and onPause; controller fragment changes and the bookmark dialog only
     * happen while it is set.
     */
    private boolean isResumed;
    /**
     * One instance per activity; its shown flag keeps the dialog from being offered twice, since
     * onServiceConnected runs once per service.
     */
    private BookmarkDialog mBookmarkDialog = new BookmarkDialog();
    private TextView mSubtitle;
    private View mProgressSmall;
    private View mProgressLarge;
    private TextView mProgressTitle;
    private View mProgressView;
    private CastService mCastService;
    private android.media.AudioManager mAudioManager;
    /**
     * Fed both by the player's buffering callback and by the RVideo buffer ratio computed inside
     * getCurrentPosition.
     */
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private ImageView mPreview;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent focus loss pauses; transient losses and cast playback are left as
            // they are.
            if (AudioManager.AUDIOFOCUS_LOSS == focusChange && !mWrapperPlayer.isRemoteDisplay()) {
                VideoPlayback.this.pause();
            }
        }
    };

    private ZCore.EventListener mEventListener = new ZCore.EventListener() {

        // Counts transcoding errors for the life of the activity; it is never reset.
        private int transcodingRetryCount;

        @Override
        public void onEvent(int what, String extra) {
            Logger.d("EventListener", "onEvent VideoPlayback " + what + ", " + extra);

            // 6: transcoding rejected
            if (what == 6) {
                // onError reads this flag to choose the transcoding toast over the generic one.
                isTranscodingRejected = true;
                if (mWrapperPlayer.isRemoteDisplay()) {
                    mWrapperPlayer.stop();
                }
                // Posting through a view runs the toast and finish on the UI thread, 2 seconds
                // later.
                mProgressView.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        Toast.makeText(VideoPlayback.this, R.string.transcoding_error,
                               Toast.LENGTH_SHORT).show();
                        VideoPlayback.this.finish();
                    }
                }, 2000);

            } else if (what == 2) {
                Logger.d("EventListener", "onEvent EVENT_TRANCODING_ERROR");
                transcodingRetryCount++;
                // The first three errors each retry the stream 2 seconds later; the fourth shows a
                // toast and finishes.
                if (transcodingRetryCount > 3) {
                    if (mWrapperPlayer.isRemoteDisplay()) {
                        mWrapperPlayer.stop();
                    }
                    mProgressView.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            Toast.makeText(VideoPlayback.this, R.string.cast_not_allowed_network,
                                   Toast.LENGTH_SHORT).show();
                            VideoPlayback.this.finish();
                        }
                    }, 2000);

                    Logger.d("EventListener", "onEvent finish");
                } else {
                    mProgressView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Retries from the stored mCurrentPosition, not the live position;
                            // requestStream also backs it off by 5 seconds.
                            requestStream(mCurrentPosition);
                        }
                    }, 2000);
                }
            }
        }
    };

    private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // While casting, media buttons are not consumed and pass on to other receivers.
            if (mWrapperPlayer.isRemoteDisplay()) {
                return;
            }

            // Stops lower-priority receivers of this ordered broadcast from handling the same key.
            abortBroadcast();

            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assert event != null;
            int keyCode = event.getKeyCode();

            // A press comes as a down and an up event; it toggles once, on the up.
            if (event.getAction() == KeyEvent.ACTION_UP
                    && (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY == keyCode)) {
                // Example: an up event while playing pauses; while paused it starts only once
                // prepared. KEYCODE_MEDIA_PLAY takes the same branch, so it also pauses a playing
                // video.
                if (VideoPlayback.this.isPlaying()) {
                    pause();
                } else if (isPrepared) {
                    VideoPlayback.this.start();
                }
            }
        }
    };

    private boolean isHeadsetReceiverRegistered;

    /** Media buttons reach mHeadsetReceiver ahead of the app-wide MediaButtonReceiver, which it aborts. */
    private void registerHeadsetReceiver() {
        // Both onServiceConnected and start call this; the flag keeps a single registration and
        // lets finish unregister only once.
        if (!isHeadsetReceiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
            filter.setPriority(999);
            registerReceiver(mHeadsetReceiver, filter);
            isHeadsetReceiverRegistered = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate");

        // The position saved by onSaveInstanceState becomes the resume point once prepare runs
        // after recreation.
        if (null != savedInstanceState) {
            mCurrentPosition = savedInstanceState.getInt("mCurrentPosition", 0);
        }

        setContentView(R.layout.activity_video_playback);
        // Stops AudioService playback through its live instance; when there is none, the service
        // is stopped by intent instead.
        AudioService audioService = AudioService.getInstance();
        if (audioService != null) {
            audioService.stopAudio();
        } else {
            stopService(new Intent(VideoPlayback.this, AudioService.class));
        }
        mHandler = new LocalHandler(this);
        mSharedPreferences = getSharedPreferences(VideoPlayback.class.getName(), MODE_PRIVATE);
        mTextSizeMode = mSharedPreferences.getInt(KEY_TEXT_SIZE, 0);

        mVideo = (Video) getIntent().getParcelableExtra(Video.class.getName());
        mProgressView = (View) findViewById(R.id.progress_view);
        mProgressTitle = (TextView) findViewById(R.id.progress_title);
        mProgressSmall = (View) findViewById(R.id.progress_small);
        mProgressLarge = (View) findViewById(R.id.progress_large);
        mPreview = (ImageView) findViewById(R.id.preview);
        VideoView videoView = (VideoView) findViewById(R.id.display_view);

        mSubtitle = (TextView) findViewById(R.id.subtitle);
        // The stored mode is used directly as an array index, so it must stay in 0..2.
        int dimen = TEXT_SIZE_MODES[mTextSizeMode];
        int size = getResources().getDimensionPixelSize(dimen);
        mSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        // The mode handed to SystemUiHider depends only on the SDK level; below HONEYCOMB this
        // call also sets the window fullscreen flag.
        int uiMode = setProperUIMode();

        mSystemUiHider = SystemUiHider.getInstance(this, videoView, uiMode);
        mSystemUiHider.setup();
        // Starts hidden; the visibility listener below then shows or hides the controller together
        // with the system UI.
        mSystemUiHider.hide();

        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {

            @Override
            public void onVisibilityChange(boolean visible) {

                Logger.d(TAG, "onVisibilityChange visible:" + visible + " isPrepared:" + isPrepared);
                // Until the video is prepared, any visibility change only hides the controller.
                if (visible && isPrepared) {
                    resetControllerTimer();
                    showController();
                    Analytics.sendEvent(Category.VIDEO_PLAYBACK, Action.SCREEN, "ClickForControlShow", 0);
                } else {
                    dismissController();
                    Analytics.sendEvent(Category.VIDEO_PLAYBACK, Action.SCREEN, "ClickForControlHide", 0);
                }
            }
        });

        // Both bindings report to this activity's onServiceConnected, which waits for both before
        // playing; onDestroy's unbindService(this) releases both.
        bindService(new Intent(this, DataService.class), this, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, CastService.class), this, Context.BIND_AUTO_CREATE);

        // A horizontal drag seeks one second per 10 pixels. Example: starting at 60 000 ms and
        // dragging 255 px right gives (int)25.5 = 25, so +25 000 ms and a target of 85 000 ms.
        final VideoControllerGestureDetector detector = new VideoControllerGestureDetector(new VideoControllerGestureDetector.VideoControllerGestureListener() {
            public int mFirstPosition;

            @Override
            public void onDrag(PointF startPoint, MotionEvent currEvent) {
                float differenceX = currEvent.getX() - startPoint.x;
                int differenceTime = ((int) (differenceX / 10)) * 1000;
                int desiredTime = (int) (mFirstPosition + differenceTime);

                // Clamps the target to [0, duration - 5000] and fixes the shown difference to
                // match. Example: duration 120 000, start 110 000, drag +20 000 gives a target
                // capped at 115 000 and a difference of 5 000.
                if (desiredTime < 0) {
                    differenceTime = mFirstPosition * -1 ;
                    desiredTime = 0;
                } else if (desiredTime > (getDuration()-5000)) {
                    differenceTime = (getDuration() - 5000 - mFirstPosition);
                    desiredTime = (getDuration() - 5000);
                }

                onSeekingAction(desiredTime, differenceTime);

            }

            @Override
            public void onEndDrag(PointF startPoint, MotionEvent endEvent) {
                float differenceX = endEvent.getX() - startPoint.x;
                int differenceTime = ((int) (differenceX / 10)) * 1000;
                int seekPosition = mFirstPosition + differenceTime;
                // Same clamp as onDrag, applied with min then max, so a video shorter than 5
                // seconds always seeks to 0.
                seekPosition = Math.min(seekPosition, getDuration()-5000);
                seekPosition = Math.max(seekPosition, 0);

                onStopSeekingAction(seekPosition);

            }

            @Override
            public void onStartDrag(MotionEvent ev) {
                onStartSeekingAction();
                // Fixes the drag origin once per gesture; getCurrentPosition gives 0 before the
                // video is prepared, and negative values are raised to 0.
                mFirstPosition = getCurrentPosition();
                mFirstPosition = Math.max(0, mFirstPosition);
            }

            @Override
            public void onSingleTapUp() {
                // While casting, a tap never hides the controls; it can only show them.
                if (mSystemUiHider.isVisible()) {
                    if (!mWrapperPlayer.isRemoteDisplay()) {
                        dismissController();
                        mSystemUiHider.hide();
                    }
                } else {
                    mSystemUiHider.show();
                }
            }
        });

        findViewById(R.id.controller_frame).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true for every event so the detector receives the whole gesture, from
                // down to up.
                detector.analysis(event);
                return true;
            }
        });

        ZCore.registerListener(mEventListener);

        showProgress(true);
    }

    /**
     * Called when a drag starts; it shows the seek overlay and restarts the 4-second hide timer so
     * the controls stay up while seeking.
     */
    public void onStartSeekingAction() {
        // On screen display of seek (for visual feedback)

        final TextView tv = (TextView) findViewById(R.id.gesture_seek_display);
        tv.setVisibility(View.VISIBLE);
        String text = "Slide to seek";

        tv.setText(text);
        resetControllerTimer();
    }

    public void onSeekingAction(int desiredPosition, int differencePosition) {

        // Both values are turned into whole seconds. The sign is added separately because abs
        // drops it; for example, a difference of -25 000 ms gives the prefix "-" and 25 seconds.
        String desiredString = RSong.timeToString(desiredPosition / 1000);
        String differenceString = RSong.timeToString(Math.abs(differencePosition / 1000));

        String differencePrefix = "";

        if (differencePosition > 0)
            differencePrefix = "+";
        else if (differencePosition < 0 )
            differencePrefix = "-";

        String text = String.format("%s [%s%s]", desiredString, differencePrefix, differenceString);

        final TextView tv = (TextView) findViewById(R.id.gesture_seek_display);
        tv.setText(text);

        resetControllerTimer();
    }

    /**
     * Hides the overlay and seeks with force false; seekTo ignores the request while the progress
     * view is showing.
     */
    public void onStopSeekingAction(int seekToPosition) {

        final TextView tv = (TextView) findViewById(R.id.gesture_seek_display);
        tv.setVisibility(View.GONE);

        resetControllerTimer();
        seekTo(seekToPosition, false);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.d(TAG, "onServiceConnected");
        // The two services are told apart by component class name, and each connection fills its
        // own field.
        if (DataService.class.getName().equals(name.getClassName())) {
            DataService.LocalBinder localBinder = (DataService.LocalBinder) service;
            mDataService = (DataService) localBinder.getService();

        }else if (CastService.class.getName().equals(name.getClassName())) {
            LocalBinder binder = (LocalBinder) service;
            mCastService = (CastService) binder.getService();
            // When a cast route appears while the activity is resumed, the UI and the cast
            // instruction dialog are shown.
            mCastService.setRouteAddListener(new CastService.RouteAddListener() {

                @Override
                public void onAdded() {

                    if (isResumed) {
                        mSystemUiHider.show();
                        CastInstructionDialogFragment dialog = CastInstructionDialogFragment.newInstance(VideoPlayback.this);
                        dialog.show(getSupportFragmentManager(), CastInstructionDialogFragment.class.getName());
                    }
                }
            });
            mCastService.setConnectionListener(new CastService.ConnectionListener() {

                @Override
                public void onSelected() {
                    // The device is selected already, so the phone's place is read from its own view.
                    if (mWrapperPlayer.isRemoteDisplay()) {
                        VideoView videoView = (VideoView) findViewById(R.id.display_view);
                        // prepare(true) then reloads on the cast device from this position.
                        mCurrentPosition = videoView.getCurrentPosition();
                        videoView.pause();
                        prepare(true);
                    }
                }

                @Override
                public void onUnselected(boolean reconnecting) {
                    // Only a real disconnect, not a reconnect, moves playback back; the position
                    // is read before the post, while it still comes from the cast side.
                    if (!reconnecting && mWrapperPlayer.isRemoteDisplay()) {
                        mCurrentPosition = getCurrentPosition();
                        // Posted, so the video loads on the phone once CastService has let the device go.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                prepare(true);
                            }
                        });
                    }
                }
            });
        }

        Logger.d(TAG, "onServiceConnected mDataService:" + mDataService + " mCastService:" + mCastService);

        // Both fields are set only once both connections exist, so this block runs from whichever
        // callback arrives second.
        if (mDataService != null && mCastService != null) {

            boolean isDevice = true;

            if (mVideo != null) {
                // Bookmarks are in milliseconds, as written in onPause; the test comes down to
                // bookmark > 5000. Example: 3 000 gives no dialog, while 30 000 offers one, unless
                // cast already holds this video.
                int bookmark = mDataService.getBookmark(mVideo.getKey());
                Logger.d(TAG, "onServiceConnected " + mBookmarkDialog.shown + " " + bookmark);
                mShouldNotAutoPlay = mCastService.isPrepared()
                                        && mVideo.equals(mCastService.getCurrentVideo());
                if (!mBookmarkDialog.shown &&
                        (0 < bookmark && bookmark > 5000)
                        && !mShouldNotAutoPlay) {
                    mBookmarkDialog.mBookmark = bookmark;
                    // When the activity is not resumed the dialog is not shown, but isDevice still
                    // becomes false.
                    if (isResumed) {
                        mBookmarkDialog.show(getSupportFragmentManager(), BookmarkDialog.class.getName());
                    }

                    isDevice = false;
                }

                // The thumbnail stays as a preview until onLoad hides it for local playback.
                Bitmap bitmap = mDataService.getThumbnailFromFile(mVideo.getKey(), 400);
                mPreview.setImageBitmap(bitmap);
            }

            VideoView videoView = (VideoView) findViewById(R.id.display_view);
            // mWrapperPlayer stays null until both services connect; onStop and finish may come first.
            mWrapperPlayer = new WrapperPlayer(mCastService, videoView, this);

            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Local playback only: takes audio focus and media buttons, and finish gives both
            // back.
            if (!mWrapperPlayer.isRemoteDisplay()) {
                Logger.d(TAG, "requestAudioFocus ");
                mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                       AudioManager.AUDIOFOCUS_GAIN);
                registerHeadsetReceiver();
            }

            Logger.d(TAG, "mVideo " + mVideo);

            if (mVideo != null) {
                // The flag is passed on to WrapperPlayer.load; it is false when a bookmark dialog
                // was offered.
                prepare(isDevice);
            }
        }
    }

    @Override
    public void onLoad () {

        if (mWrapperPlayer.isRemoteDisplay()) {
            mSystemUiHider.show();
            showController();
            resetControllerTimer();
            mSubtitle.setVisibility(View.GONE);
        } else {
            mSubtitle.setVisibility(View.VISIBLE);
            mPreview.setVisibility(View.GONE);
        }

        // With a cast device selected, local videos only get a toast. For remote videos the result
        // code of the local IP lookup picks the message, and only a null result finishes the
        // activity.
        if (mCastService.getSelectedDevice() != null) {

            if (mVideo instanceof LVideo) {
                Toast.makeText(this, R.string.cast_not_allowed, Toast.LENGTH_LONG ).show();
            } else {
                IpInfo ipInfo = DataService.getLocalIp();

                if (ipInfo == null) {
                    Toast.makeText(this, R.string.cast_not_allowed_retrieving, Toast.LENGTH_LONG).show();
                    finish();
                } else if (ipInfo.resultCode == -1
                        || ipInfo.resultCode == -2
                        || ipInfo.resultCode == -4
                        || ipInfo.resultCode == -6
                        || ipInfo.resultCode == -100) {
                    Toast.makeText(this, R.string.cast_not_allowed_network, Toast.LENGTH_LONG).show();
                } else if (ipInfo.resultCode == -3
                            || ipInfo.resultCode == -5) {
                    Toast.makeText(this, R.string.cast_not_allowed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.d(TAG, "onServiceDisconnected");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the last stored mCurrentPosition, not a live reading from the player.
        outState.putInt("mCurrentPosition", mCurrentPosition);
        Logger.d(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Logger.d(TAG, "onRestoreInstanceState");
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        Logger.d(TAG, "onRestart");
    }

    @Override
    protected void onStart() {
        Logger.d(TAG, "onStart");
        // Paired with CastService.unbindUi in onStop.
        CastService.bindUi();
        super.onStart();
        Analytics.sendPageView(Screen.VIDEO_PLAYBACK);
    }

    @Override
    protected void onStop() {

        super.onStop();

        Logger.d(TAG, "onStop");

        CastService.unbindUi();

        // Local playback pauses when the activity is no longer visible; cast playback keeps going.
        if (mWrapperPlayer != null && !mWrapperPlayer.isRemoteDisplay()) {
            mWrapperPlayer.pause();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        Logger.d(TAG, "onResume");

        isResumed = true;

        // The controls are shown on return only once a video is prepared.
        if (isPrepared) {
            resetControllerTimer();
            mSystemUiHider.show();
            showController();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");

        isResumed = false;

        if (isPrepared) {

            // Example: duration 600 000 ms and position 597 000 gives 602 000 > 600 000, so the
            // bookmark is reset to 0; position 300 000 is saved as 300 000 ms here and 300 s in
            // preferences.
            int currentPosition = getCurrentPosition();
            currentPosition = Math.max(0, currentPosition);
            //over duration-5000, reset to zero
            if (currentPosition + 5000 > getDuration()) {
                currentPosition = 0;
            }

            Logger.d(TAG, "onPause, setBookmark:" + mVideo.getKey() + ", " + currentPosition);
            // onServiceConnected reads this bookmark back in milliseconds.
            mDataService.setBookmark(mVideo.getKey(), currentPosition);


            SharedPreferences.Editor edit = mSharedPreferences.edit();
            edit.putString(KEY_LAST_PLAYED_KEY, mVideo.getKey());
            // Stored in seconds, unlike the bookmark, which is in milliseconds.
            edit.putInt(KEY_LAST_PLAYED_POSITION, currentPosition / 1000);
            edit.commit();
        }
    }

    /**
     * Tears down playback here rather than in onDestroy. Each step checks for state that exists
     * only after both services connected, because finish can run earlier.
     */
    @Override
    public void finish() {
        Logger.d(TAG, "finish 1");
        super.finish();
        Logger.d(TAG, "finish 2");
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
            // Hands media buttons back to the app-wide MediaButtonReceiver.
            mAudioManager.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
        }
        if (isHeadsetReceiverRegistered) {
            unregisterReceiver(mHeadsetReceiver);
            isHeadsetReceiverRegistered = false;
        }

        Logger.d(TAG, "finish 3");
        // Cancels a remote video's stream unless it is playing on a cast device, which still reads
        // it.
        if (mVideo instanceof RVideo && (mWrapperPlayer == null || !mWrapperPlayer.isRemoteDisplay())) {
            ((RVideo) mVideo).cancelStream();
        }
        Logger.d(TAG, "finish 4");
        if (mWrapperPlayer != null) {
            mWrapperPlayer.release();
            // Clearing the listener stops later cast selection changes from calling prepare on a
            // finished activity.
            mCastService.setConnectionListener(null);
        }
        Logger.d(TAG, "finish 5");
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy 1");
        super.onDestroy();
        ZCore.unregisterListener(mEventListener);
        Logger.d(TAG, "onDestroy 2");
        if (mCaptionManager != null) {
            mCaptionManager.finish();
        }

        // Drops pending hide and caption ticks so that LocalHandler does not run them after
        // destruction.
        mHandler.removeMessages(LocalHandler.MSG_FULLSCREEN);
        mHandler.removeMessages(LocalHandler.MSG_TICK_CAPTION);
        isPrepared = false;


        Logger.d(TAG, "onDestroy 3");
        MAConnector.release();
        Logger.d(TAG, "onDestroy 4");
        unbindService(this);
        Logger.d(TAG, "onDestroy 5");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mCastService == null || !DataService.canStreamToCast() || mVideo instanceof LVideo) {
            // Adds the cast menu only when CastService is bound, streaming to cast is allowed, and
            // the video is not local; this method can run before the service binds.
            return super.onCreateOptionsMenu(menu);
        }

        super.onCreateOptionsMenu(menu);
        return mCastService.onCreateOptionsMenu(getMenuInflater(), menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                backNavigation();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        backNavigation();
    }
    
    public void backNavigation () {
        String action = getIntent().getAction();
        // A non-null action other than MAIN opens the parent activity, or HomeActivity, before
        // finishing; a null or MAIN action just finishes.
        if (action != null && !action.equals(Intent.ACTION_MAIN)) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent == null) { // parent activity is given from configuration, thus it may be null
                upIntent = new Intent(this, HomeActivity.class);
            }
            startActivity(upIntent);
        }
        finish();
    }

    /**
     * Returns 1 below ICE_CREAM_SANDWICH and 2 otherwise; below HONEYCOMB it also sets the window
     * to fullscreen.
     */
    private int setProperUIMode() {
        int uiMode = 2;
        if (Build.VERSION_CODES.HONEYCOMB <= android.os.Build.VERSION.SDK_INT && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiMode = 1;
        }

        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > android.os.Build.VERSION.SDK_INT) {
            uiMode = 1;

            if (Build.VERSION_CODES.HONEYCOMB > android.os.Build.VERSION.SDK_INT) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        return uiMode;
    }

    private void prepare(boolean isDevice) {
        // Only an RVideo requests a stream before loading; every other video is logged as local.
        if (mVideo instanceof RVideo) {
            // state 18: already downloaded
            if (((RVideo) mVideo).getState() == 18) {
                Analytics.sendEvent(Category.VIDEO_PLAYBACK, Action.VIDEO_SOURCE, "Downloaded", 0);
            } else {
                Analytics.sendEvent(Category.VIDEO_PLAYBACK, Action.VIDEO_SOURCE, "streaming", 0);
            }
            
            // Each prepare of a remote video starts at quality 1, whatever changeDefinition saved.
            mQuality  = 1;
           
            requestStream(mCurrentPosition);
        } else {
            Analytics.sendEvent(Category.VIDEO_PLAYBACK, Action.VIDEO_SOURCE, "Local", 0);
        }

        loadVideo(isDevice, mCurrentPosition);
    }

    /**
     * Shows the large progress view with the title, then binds the play URI through MAConnector;
     * onBind loads the player and any error finishes the activity.
     */
    private void loadVideo(final boolean isDevice, final int position) {
        Logger.d(TAG, "loadVideo " + mVideo );
        mProgressTitle.setText(mVideo.getTitle());
        showProgress(true);

        String playUrl = mVideo.getPlayUri();
        // The last argument is true only for remote videos on SDK levels below HONEYCOMB.
        MAConnector.bind(playUrl, new MAConnector.Callback() {

            @Override
            public void onError(int what) {
                finish();
            }

            @Override
            public void onBind(String playUrl) {
                // Cleared so the next onPrepared counts as the first one for this load and may
                // start or seek.
                isPrepared = false;
                Logger.d(TAG, "playUrl:" + playUrl);
                mWrapperPlayer.load(mVideo, isDevice, position);
            }
        }, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mVideo instanceof RVideo);
    }

    private void dismissController() {
        // Fragment transactions run only while resumed, which avoids committing after the state
        // has been saved.
        if (isResumed) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Detaching keeps the fragment in the manager, so showController reattaches the same
            // instance.
            Fragment fragment = fm.findFragmentByTag(VideoControllerFragment.class.getName());
            if (fragment != null) {
                ft.detach(fragment);
            }
            ft.commit();
            ActionBar actionBar = getSupportActionBar();
            actionBar.hide();
        }
    }

    private void showController() {

        Logger.d("EventListener", "showController isResumed " + isResumed);

        if (isResumed) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            String name = VideoControllerFragment.class.getName();
            Fragment fragment = fm.findFragmentByTag(name);
            // The first show adds the fragment to controller_frame; later shows reattach it.
            if (fragment == null) {
                fragment = VideoControllerFragment.instantiate(this, name);
                ft.add(R.id.controller_frame, fragment, name);
            } else {
                ft.attach(fragment);
            }
            ft.commit();
            ((VideoControllerFragment) fragment).refresh();
        }
    }

    /**
     * Returns the device's friendly name only while casting with a selected device; otherwise it
     * returns null.
     */
    public String getCastDeviceName() {
        if (mCastService == null)
            return null;
        CastDevice selectedDevice = mCastService.getSelectedDevice();
        if (mWrapperPlayer.isRemoteDisplay() && selectedDevice != null) {
            return selectedDevice.getFriendlyName();
        }
        return null;
    }

    public void setCaption() {
        // Removing first keeps at most one tick pending.
        mHandler.removeMessages(LocalHandler.MSG_TICK_CAPTION);

        if (!isPrepared) {
            return;
        }

        // A null or empty type means captions are off: the subtitle is cleared and no further tick
        // is posted.
        String type = mCaptionManager.getCaptionType();
        if (type == null || type.length() == 0) {
            mSubtitle.setText("");
            return;
        }

        int duration = getDuration();
        int currTime = getCurrentPosition();
        currTime = Math.max(0, currTime);
        String caption = mCaptionManager.searchCaption(currTime, duration);
        mSubtitle.setText(Html.fromHtml(caption));
        // Reposts itself every 300 ms while prepared with a caption type set.
        mHandler.sendEmptyMessageDelayed(LocalHandler.MSG_TICK_CAPTION, 300);
    }

    @Override
    public void onPrepared() {
        // Auto start or seek happens only on the first onPrepared after loadVideo cleared
        // isPrepared, and only while no bookmark dialog is open and cast is not already playing
        // this video.
        boolean wasPrepared = isPrepared;
        isPrepared = true;

        dismissProgress();

        if (!mBookmarkDialog.isShowing && !wasPrepared && !mShouldNotAutoPlay) {
            if (mCurrentPosition > 0) {
                seekTo(mCurrentPosition, true);
            } else {
                start();
            }
        }

        // Created once per activity; onParsed moves to the UI thread before it touches fields and
        // views.
        if (mCaptionManager == null) {
            mCaptionManager = new CaptionManager(mVideo, new CaptionManager.CaptionListener() {

                @Override
                public void onParsed(final ArrayList<String> captionList) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mCaptions = captionList;
                            if (mCaptions.size() > 0) {
                                // The first caption type becomes active, and ticking starts right
                                // away.
                                mCaptionManager.setCaptionType(mCaptions.get(0));
                                //start caption
                                mHandler.sendEmptyMessage(LocalHandler.MSG_TICK_CAPTION);
                            }
                            mSystemUiHider.show();
                            showController();
                            resetControllerTimer();
                        }
                    });
                }
            });
        }
        onLoad();
    }

    public void resetControllerTimer() {
        mHandler.removeMessages(LocalHandler.MSG_FULLSCREEN);
        // Any pending hide is replaced, so the controls hide 4000 ms after the latest interaction.
        mHandler.sendEmptyMessageDelayed(LocalHandler.MSG_FULLSCREEN, 4000);
    }

    @Override
    public void onBufferingUpdate(int percent) {

        if (mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(null, percent);
        }
    }

    @Override
    public void onSeekComplete() {
        Logger.d(TAG, "onSeekComplete ");

        // Reads the position right after the seek; the polling below waits for playback to move
        // past it.
        final int start = Math.max(0, getCurrentPosition());

        // Polls every 150 ms on a worker thread until the position passes start, playback stops or
        // the thread is interrupted, then hides the progress view.
        Runnable loopingRunnable = new Runnable() {
            public void run() {

                int current;
                while (true) {
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        break;
                    }
                    current = getCurrentPosition();
                    current = Math.max(0, current);
                    if (start < current || !isPlaying()) {
                        break;
                    }
                }

                dismissProgress();
            }
        };

        new Thread(loopingRunnable).start();
    }

    /**
     * The activity sets mBookmark and reads isShowing and shown; activity is filled in onAttach.
     */
    public static class BookmarkDialog extends DialogFragment implements DialogInterface.OnClickListener {

        int mBookmark;
        VideoPlayback activity;
        boolean isShowing;
        boolean shown;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = (VideoPlayback) activity;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.libVideoBookmarkTitle);
            builder.setMessage(R.string.libVideoBookmarkMessage);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);

            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // OK resumes at the bookmark; Cancel plays from 0. Before the video is prepared, the
            // choice goes into mCurrentPosition and start does nothing. Example: bookmark 30 000
            // chosen early means onPrepared later seeks to 30 000.
            int seekPosition = 0;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                seekPosition = mBookmark;
            }

            if (activity.isPrepared) {
                if (seekPosition > 0) {
                    activity.seekTo(seekPosition, true);
                } else {
                    activity.start();
                }
            } else {
                activity.mCurrentPosition = seekPosition;
                activity.start();
            }
            shown = true;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // A back press or outside touch counts as seen and starts playback from wherever the
            // player is.
            isShowing = false;
            shown = true;
            if (activity.isPrepared) {
                activity.start();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            isShowing = false;
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            super.show(manager, tag);
            // shown is set here too, so onServiceConnected does not offer the dialog again.
            isShowing = true;
            shown = true;
        }
    }

    @Override
    public void onError(int what) {

        Logger.d(TAG, "onError " + what, new Exception());

        // For any code other than 3, a toast picks between transcoding rejection and a generic
        // error; every code finishes 2 seconds later.
        if (what != 3) {
            if (isTranscodingRejected) {
                Toast.makeText(this, R.string.transcoding_error,
                        Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(this, android.R.string.VideoView_error_text_unknown,
                        Toast.LENGTH_SHORT).show();
            }
        }

        mProgressView.postDelayed(new Runnable() {

            @Override
            public void run() {

                finish();
            }
        }, 2000);
    }

    @Override
    public void onCompletion() {
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.controller_frame:
                if (mSystemUiHider.isVisible()) {
                    if (!mWrapperPlayer.isRemoteDisplay()) {
                        dismissController();
                        mSystemUiHider.hide();
                    }
                } else {
                    mSystemUiHider.show();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys change the cast volume in steps of 0.05, capped to [0, 1], only while
        // casting and while CastService.isPlaying() is false. Example: 0.98 up gives min(1, 1.03)
        // = 1.
        if (mCastService == null) {
            return super.onKeyDown(keyCode, event);
        }

        if (!mWrapperPlayer.isRemoteDisplay() || mCastService.isPlaying()) {
            return super.onKeyDown(keyCode, event);
        }

        double volume;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volume = mCastService.getVolume();
            mCastService.setVolume(Math.min(1d, volume + 0.05f));

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volume = mCastService.getVolume();
            mCastService.setVolume(Math.max(volume - 0.05f, 0d));
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    Video getVideo() {
        return mVideo;
    }

    boolean isPlaying  () {
        // False until onServiceConnected has built the WrapperPlayer.
        return mWrapperPlayer != null && mWrapperPlayer.isPlaying();
    }

    void start  () {
        // Each local start requests focus again and registers the receiver; the registration flag
        // keeps that receiver single.
        if (isPrepared) {
            if (!mWrapperPlayer.isRemoteDisplay()) {
                mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                       AudioManager.AUDIOFOCUS_GAIN);
                registerHeadsetReceiver();
            }

            mWrapperPlayer.play();

            // With the UI already visible this refreshes the controller and the timer; otherwise
            // showing the UI fires the listener, which shows the controller.
            if (mSystemUiHider.isVisible()) {
                showController();
                resetControllerTimer();
            } else {
                mSystemUiHider.show();
            }
        }
    }

    void pause() {

        if (isPrepared) {
            mWrapperPlayer.pause();
            // Cancelling the auto-hide keeps the controls on screen while paused.
            mHandler.removeMessages(LocalHandler.MSG_FULLSCREEN);
        }
    }

    void seekTo(int msec, boolean force) {

        // Ignored while the progress view is showing, that is during a load or an earlier seek
        // until onSeekComplete hides it.
        if (isPrepared && !isLoading()) {
            showProgress(false);
            mWrapperPlayer.seekTo(msec, force);
            // Remote videos also request a stream, starting 5 seconds before the target.
            requestStream(msec);
        }
    }

    public boolean isLoading() {
        return mProgressView.getVisibility() == View.VISIBLE;
    }

    /**
     * true shows the large spinner and title, as for a load; false shows only the small spinner,
     * as for a seek.
     */
    void showProgress(boolean montageInTitle) {
        mProgressView.setVisibility(View.VISIBLE);
        mProgressTitle.setVisibility(montageInTitle ? View.VISIBLE : View.GONE);
        mProgressLarge.setVisibility(montageInTitle ? View.VISIBLE : View.GONE);
        mProgressSmall.setVisibility(montageInTitle ? View.GONE : View.VISIBLE);
    }

    void dismissProgress() {
        // Posted to the UI thread so the worker thread in onSeekComplete can call it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mProgressView.setVisibility(View.GONE);
            }
        });

    }

    private void requestStream(int msec) {
        if (mVideo instanceof RVideo) {
            // Example: 3 000 ms becomes 0, and 60 000 ms becomes 55 000 ms.
            msec = Math.max(msec - 5000, 0);
            Logger.d(TAG, "requestStream:" + msec + ", " + mQuality);
            ((RVideo) mVideo).requestStream(mQuality, msec);
        }
    }

    int getCurrentPosition() {

        if (!isPrepared) {
            // Returns 0 before the video is prepared; callers also clamp negative readings to 0.
            return 0;
        }

        int currentPosition = mWrapperPlayer.getCurrentPosition();

        // Every call also reports the remote buffer ratio as a percentage, so 0.42 reaches the
        // listener as 42.
        if (mVideo instanceof RVideo) {
            float bufferRatio = ((RVideo) mVideo).getBufferRatio(currentPosition);
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(null, (int) (100 * bufferRatio));
            }
        }

        return currentPosition;
    }

    int getDuration() {
        // The video's duration is in seconds and is returned in milliseconds; without a video it
        // is 0.
        return mVideo == null ? 0 : mVideo.getDuration() * 1000;
    }

    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    boolean isHD() {
        return mQuality == 1;
    }

    /**
     * Saves the choice and requests the stream again from the live position at the new quality;
     * the player itself is not reloaded here.
     */
    void changeDefinition(boolean hd) {
        if (hd) {
            mQuality = 1;
        } else {
            mQuality = 0;
        }
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_QUALITY, mQuality);
        edit.commit();

        mCurrentPosition = getCurrentPosition();
        mCurrentPosition = Math.max(0, mCurrentPosition);
        requestStream(mCurrentPosition);
    }

    String getCaptionTitle() {
        return mCaptionManager.getCaptionType();
    }

    String changeNextCaption() {
        // A null next type becomes "", meaning captions off. Restarting the tick updates the
        // subtitle at once, the cast caption visibility follows, and when captions are on the size
        // is sent again.
        String type = mCaptionManager.getNextCaptionType();
        if (type == null) type = "";
        mCaptionManager.setCaptionType(type);

        mHandler.removeMessages(LocalHandler.MSG_TICK_CAPTION);
        mHandler.sendEmptyMessage(LocalHandler.MSG_TICK_CAPTION);
        boolean isCaptionOn = type.length() > 0;
        mCastService.setCaptionVisibility(isCaptionOn);
        if (isCaptionOn) {
            changeCaptionSize(mTextSizeMode);
        }
        
        return type;
    }

    int getCaptionSize() {
        return mTextSizeMode;
    }

    boolean hasCaptions () {
        return mCaptions != null && mCaptions.size() > 0;
    }

    /**
     * The phone size comes from TEXT_SIZE_MODES. The cast side gets the index with 0 and 1
     * swapped: medium 0 goes as 1, small 1 goes as 0, and large 2 stays 2.
     */
    int changeCaptionSize(int sizeMode) {
        mTextSizeMode = sizeMode;
        int dimen = TEXT_SIZE_MODES[mTextSizeMode];
        int size = getResources().getDimensionPixelSize(dimen);
        mSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_TEXT_SIZE, mTextSizeMode);
        edit.commit();

        int captionSize = mTextSizeMode;
        if (mTextSizeMode == 1) {
            captionSize = 0;
        } else if (mTextSizeMode == 0) {
            captionSize = 1;
        }

        mCastService.setCaptionSize(captionSize);

        return mTextSizeMode;
    }

    /**
     * Only a remote video is queued, by its key through DefaultMediaAction, and true is returned;
     * any other video returns false.
     */
    boolean startDownload() {
        boolean downloadStarted = false;
        if (mVideo != null && mVideo instanceof RVideo) {
            ArrayList<String> keys = new ArrayList<String>();
            keys.add(mVideo.getKey());

            DefaultMediaAction action = new DefaultMediaAction(getSupportFragmentManager(), mDataService);
            action.addToDownload(keys);
            downloadStarted = true;
        }
        return downloadStarted;
    }

    /**
     * Set by the ZCore event listener and read in onError; never cleared.
     */
    private boolean isTranscodingRejected;
}
