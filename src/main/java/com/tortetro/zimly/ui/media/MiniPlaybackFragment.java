/*
 * Shows a compact now-playing bar that mirrors either a cast session or local audio, and uses the
 * cast session whenever the cast service reports it is prepared. The fragment binds three services
 * on attach. Only once all three are connected does it fill in the text, enable the controls and
 * start a progress refresh that runs once per second through a handler. Later changes arrive as
 * local broadcasts from the audio, data and cast services, and each one is routed to the same set,
 * enable, update and finish steps. Button taps go to whichever service is active, and tapping the
 * text opens a full playback screen.
 */
package com.tortetro.zimly.ui.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;
import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.torbezo.zimly.service.audio.AudioServiceState;
import com.tortetro.util.LocalBinder;
import com.tortetro.util.Logger;
import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.ui.playback.AudioPlayback;
import com.tortetro.zimly.ui.playback.VideoPlayback;

import java.lang.ref.WeakReference;

/**
 * Acts as the single ServiceConnection for all three bindings, so onServiceConnected tells them
 * apart by the component's class name.
 */
public class MiniPlaybackFragment extends Fragment implements ServiceConnection,
        View.OnClickListener {

    private ActionBarActivity mActivity;
    private DataService mDataService;
    private AudioService mAudioService;
    private CastService mCastService;
    private View mLoading;

    private TextView mTitle;
    private TextView mSubtitle;
    private View mPrevButton;
    private View mPlayButton;
    private View mNextButton;
    private ProgressBar mProgress;

    /**
     * Message what 0 is the progress tick; each tick calls setProgressBar, which posts the next
     * one, so the loop keeps running until removeMessages(0) is called.
     */
    private Handler mHandler = new LocalHandler(this);

    private LocalBroadcastManager mLocalBroadcastManager = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast fails with ClassCastException unless the host is an ActionBarActivity; that
        // type is what provides supportInvalidateOptionsMenu.
        mActivity = (ActionBarActivity) activity;
        // Each service is bound with auto-create, so it is started if it is not already running.
        mActivity.bindService(new Intent(mActivity, DataService.class), this, Context.BIND_AUTO_CREATE);
        mActivity.bindService(new Intent(mActivity, AudioService.class), this, Context.BIND_AUTO_CREATE);
        mActivity.bindService(new Intent(mActivity, CastService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_mini_playback, container, false);

        v.findViewById(R.id.mini_playback_texts).setOnClickListener(this);

        mTitle = (TextView) v.findViewById(R.id.mini_playback_title);
        mSubtitle = (TextView) v.findViewById(R.id.mini_playback_subtitle);

        mPrevButton = v.findViewById(R.id.prev_button);
        // Controls start disabled and the loading indicator starts visible until a service reports
        // prepared content.
        mPrevButton.setEnabled(false);
        mPrevButton.setOnClickListener(this);
        mPlayButton = v.findViewById(R.id.play_button);
        mPlayButton.setEnabled(false);
        mPlayButton.setOnClickListener(this);
        mNextButton = v.findViewById(R.id.next_button);
        mNextButton.setEnabled(false);
        mNextButton.setOnClickListener(this);

        mLoading = v.findViewById(R.id.mini_loading);
        mLoading.setVisibility(View.VISIBLE);

        mProgress = (ProgressBar) v.findViewById(R.id.mini_progress);

        return v;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // The services may connect in any order, so each callback stores just one service and the
        // checks below wait until all three are set.
        if (name.getClassName().equals(DataService.class.getName())) {
            mDataService = ((DataService.LocalBinder) service).getService();
        } else if (name.getClassName().equals(AudioService.class.getName())) {
            mAudioService = ((LocalBinder<AudioService>) service).getService();
        } else if (name.getClassName().equals(CastService.class.getName())) {
            mCastService = ((LocalBinder<CastService>)service).getService();
        }

        // This runs only on the callback that completes the set; if neither source is prepared,
        // the text is set but the controls stay disabled.
        if ((mDataService != null) && (mAudioService != null) && (mCastService != null)) {

            mActivity.supportInvalidateOptionsMenu();

            setMiniPlaybackViews();

            if (mCastService.isPrepared()) {
                enableMiniPlaybackViews();
                updateMiniPlaybackViews();
            } else if (mAudioService.isPrepared()) {
                enableMiniPlaybackViews();
                updateMiniPlaybackViews();
            }
        }

        // The manager is still null here the first time all three services are present, so that
        // callback is the one that registers.
        if ((mLocalBroadcastManager != null) || (mDataService == null) || (mAudioService == null)
                || (mCastService == null)) {
            return;
        }

        // The receiver is registered once, after all three services are bound; onDetach
        // unregisters it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction(AudioService.NOTIFY_STATE_CHANGE);
        itFilter.addAction(DataService.ACTION_DATA_LOADED);
        itFilter.addAction(CastService.ACTION_CAST_PLAY);
        itFilter.addAction(CastService.ACTION_CAST_PAUSE);
        itFilter.addAction(CastService.ACTION_CAST_STOP);
        mLocalBroadcastManager.registerReceiver(mReceiver, itFilter);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the connect-time refresh so the bar matches the current service state when the
        // fragment resumes, and does nothing until all three services are bound.
        if ((mDataService != null) && (mAudioService != null) && (mCastService != null)) {

            mActivity.supportInvalidateOptionsMenu();

            setMiniPlaybackViews();

            if (mCastService.isPrepared()) {

                enableMiniPlaybackViews();
                updateMiniPlaybackViews();
            }  else if (mAudioService.isPrepared()) {

                enableMiniPlaybackViews();
                updateMiniPlaybackViews();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the pending progress tick so the handler stops redrawing views that are being
        // released.
        mHandler.removeMessages(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The manager is only set once all three services have connected, so otherwise there is no
        // receiver to unregister.
        if (mLocalBroadcastManager != null) {

            mLocalBroadcastManager.unregisterReceiver(mReceiver);
            mLocalBroadcastManager = null;
        }

        mActivity.unbindService(this);
    }

    /**
     * Loads the title and subtitle from the active source and resets the controls to the disabled
     * loading state; enableMiniPlaybackViews must follow once the content is prepared.
     */
    private void setMiniPlaybackViews() {

        try {
            // The subtitle starts empty, so a cast session with no selected device shows a blank
            // subtitle.
            String title, subtitle = "";

            if (mCastService.isPrepared()) {

                title = mCastService.getTitle();

                CastDevice selectedDevice = mCastService.getSelectedDevice();
                if (selectedDevice != null) {

                    subtitle = selectedDevice.getFriendlyName();
                    subtitle = getString(R.string.cast_casting_to, subtitle);
                }

                // Casting has no previous or next track, so those buttons are hidden.
                mPrevButton.setVisibility(View.GONE);
                mNextButton.setVisibility(View.GONE);

            } else {

                // A NullPointerException anywhere in this block, for example from having no
                // current song or no view yet, is caught below and hides the whole bar instead.
                Song song = mAudioService.getCurrentSong();

                title = song.getTitle();
                subtitle = song.getArtist();

                mPrevButton.setVisibility(View.VISIBLE);
                mNextButton.setVisibility(View.VISIBLE);
            }

            mPrevButton.setEnabled(false);
            mPlayButton.setEnabled(false);
            mNextButton.setEnabled(false);
            mLoading.setVisibility(View.VISIBLE);

            mTitle.setText(title);
            mSubtitle.setText(subtitle);

            mProgress.setProgress(0);

            // Cancels any queued tick so that an old position is not drawn over the reset bar.
            mHandler.removeMessages(0);

            getView().setVisibility(View.VISIBLE);

        } catch(NullPointerException e) {

            final View v = getView();
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enables the controls and sets the progress maximum to the duration of the active source; the
     * positions that setProgressBar passes later must be in the same units.
     */
    private void enableMiniPlaybackViews() {

        mPrevButton.setEnabled(true);
        mPlayButton.setEnabled(true);
        mNextButton.setEnabled(true);
        mLoading.setVisibility(View.GONE);

        int duration;
        if (mCastService.isPrepared()) {
            duration = mCastService.getDuration();
        } else {
            duration = mAudioService.getDuration();
        }
        mProgress.setMax(duration);
    }

    /**
     * Sets the play or pause icon from the active source, then restarts the progress loop with an
     * immediate tick; removing first keeps a single tick queued.
     */
    private void updateMiniPlaybackViews() {

        mHandler.removeMessages(0);

        boolean playing;
        if (mCastService.isPrepared()) {
            playing = mCastService.isPlaying();
        } else {
            playing = mAudioService.isPlaying();
        }
        if (playing) {
            mPlayButton.setBackgroundResource(R.drawable.btn_miniplayback_pause);
        } else {
            mPlayButton.setBackgroundResource(R.drawable.btn_miniplayback_play);
        }

        mHandler.sendEmptyMessage(0);
    }

    /**
     * Stops the progress loop and shows the play icon with an empty bar, leaving the text and the
     * button enablement unchanged.
     */
    private void finishMiniPlaybackViews() {

        mHandler.removeMessages(0);

        mPlayButton.setBackgroundResource(R.drawable.btn_miniplayback_play);
        mProgress.setProgress(0);
    }

    /**
     * Runs on each handler tick: it reads the position and playing state of the active source,
     * redraws the icon and the bar, and queues the next tick 1000 ms later. For example, a maximum
     * of 200 and a position of 50 fill a quarter of the bar.
     */
    private void setProgressBar() {

        int playPosition;
        boolean playing;
        if (mCastService.isPrepared()) {
            playPosition = mCastService.getCurrentPosition();
            playing = mCastService.isPlaying();
        } else {
            playPosition = mAudioService.getPlayPosition();
            playing = mAudioService.isPlaying();
        }

        if (playing) {
            mPlayButton.setBackgroundResource(R.drawable.btn_miniplayback_pause);
        } else {
            mPlayButton.setBackgroundResource(R.drawable.btn_miniplayback_play);
        }

        mProgress.setProgress(playPosition);

        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Previous and next always go to the audio service, since both buttons are hidden
            // while casting.
            case R.id.prev_button:
                mAudioService.playPrevAudio();
                break;

            case R.id.play_button:
                if (mCastService.isPrepared()) {
                    if (mCastService.isPlaying()) {
                        mCastService.pause();
                    } else {
                        mCastService.play();
                    }
                } else {

                    if (mAudioService.isPlaying()) {
                        mAudioService.pauseAudio();
                    } else {
                        mAudioService.resumeAudio();
                    }
                }
                break;

            case R.id.next_button:
                mAudioService.playNextAudio();
                break;

            case R.id.mini_playback_texts:
                // While casting, this opens the video screen and passes the current video in an
                // extra keyed by the Video class name; otherwise it opens the audio screen.
                if ((mCastService != null) && mCastService.isPrepared()) {
                    Intent intent = new Intent(mActivity, VideoPlayback.class);
                    intent.putExtra(Video.class.getName(), mCastService.getCurrentVideo());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(mActivity, AudioPlayback.class));
                }
                break;
        }
    }



    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (AudioService.NOTIFY_STATE_CHANGE.equals(action)) {

                // The state arrives as a serializable enum extra.
                AudioServiceState event = (AudioServiceState) intent.getSerializableExtra(AudioService.EXTRA_STATE);
                Logger.d("AudioService", "event:"+event);

                switch (event) {

                    case PREPARING:
                        setMiniPlaybackViews();
                        break;

                    case PREPARED:
                        // PREPARED only enables the controls and sets the maximum; the icon and
                        // the progress loop wait for STARTED.
                        enableMiniPlaybackViews();
                        break;

                    case STARTED:
                    case PAUSED:
                        updateMiniPlaybackViews();
                        break;

                    case STOPPED:
                        finishMiniPlaybackViews();
                        break;

                    case PLAYBACKCOMPLETED:
                        finishMiniPlaybackViews();
                        break;
                }

            } else if (DataService.ACTION_DATA_LOADED.equals(action)) {

                // After a data reload the text is refreshed, and the controls are enabled again if
                // either source is prepared.
                setMiniPlaybackViews();

                if (mCastService.isPrepared() || mAudioService.isPrepared()) {
                    enableMiniPlaybackViews();
                    updateMiniPlaybackViews();
                }
            } else if (CastService.ACTION_CAST_PLAY.equals(action)) {
                setMiniPlaybackViews();
                enableMiniPlaybackViews();
                updateMiniPlaybackViews();
            } else if (CastService.ACTION_CAST_PAUSE.equals(action)) {
                setMiniPlaybackViews();
                enableMiniPlaybackViews();
                updateMiniPlaybackViews();
            } else if (CastService.ACTION_CAST_STOP.equals(action)) {
                // Stop runs the full refresh and then finish, so the bar ends up with the current
                // source's text, enabled controls, the play icon and an empty progress bar.
                setMiniPlaybackViews();
                enableMiniPlaybackViews();
                updateMiniPlaybackViews();
                finishMiniPlaybackViews();
            }
        }
    };

    /**
     * Holds the fragment weakly so a queued tick does not keep a detached fragment in memory. If
     * the reference has been cleared or the views are gone, setProgressBar throws and the catch
     * drops that tick. No next tick is posted then, so the loop ends.
     */
    private static class LocalHandler extends Handler {

        WeakReference<MiniPlaybackFragment> mFragment;

        LocalHandler(MiniPlaybackFragment activity) {
            super();
            mFragment = new WeakReference<MiniPlaybackFragment>(activity);
        }
        @Override
        public void handleMessage(Message msg) {

            try {

                MiniPlaybackFragment fragment = mFragment.get();
                fragment.setProgressBar();

            } catch (NullPointerException e) {
            }
        }
    }
}
