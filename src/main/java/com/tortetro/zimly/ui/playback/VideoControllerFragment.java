/*
 * Drives the on-screen playback controls for the hosting VideoPlayback activity: buttons, the seek
 * bar and the time labels forward user actions to the activity and read its playback, caption, HD
 * and download state back. A self-reposting MSG_TICK_MEDIA message on LocalHandler polls the
 * activity about once a second to move the seek bar and swap the play/pause icon, and seeking,
 * play, refresh and onDestroy each cancel or re-arm that tick. onAttach must store the activity
 * before onCreateView, which reads the video, duration and position from it. Buffering reports
 * arrive through onBufferingUpdate and show as the seek bar's secondary progress.
 */
package com.tortetro.zimly.ui.playback;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.data.remote.RSong;
import com.tortetro.zimly.data.remote.RVideo;

import java.lang.ref.WeakReference;

public class VideoControllerFragment extends Fragment implements View.OnClickListener, MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = VideoControllerFragment.class.getSimpleName();

    /**
     * Set in onAttach by casting the host activity, so hosting this fragment in an activity that
     * does not implement VideoPlayback fails there with a ClassCastException.
     */
    private VideoPlayback mActivity;

    /**
     * The handler holds the fragment only weakly, so a queued tick does not keep a discarded
     * fragment alive.
     */
    private Handler mHandler = new LocalHandler(this);

    private CheckBox mHDButton;
    private CheckBox mCaptionButton;
    private ImageButton mCaptionSizeButton;
    private ImageButton mDownloadButton;
    private ImageButton mPlayPauseButton;
    private TextView mDurationView;
    private TextView mElapsedView;
    private TextView mCastingMessage;
    private SeekBar mSeekBar;

    /**
     * Key of the video whose download this fragment started; setDownloadButton compares against it
     * so the in-progress icon survives a rebuild of the button bar.
     */
    private String mDownloadingKey;

    /**
     * The fields start, progress and max live for one drag: they are filled in
     * onStartTrackingTouch, updated on user moves and consumed in onStopTrackingTouch.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        private int start;
        private int progress;
        private int max;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int tickDelay = 1000;
            int seekTo;
            // While the activity is loading, the drag is discarded and playback is sent back to
            // where the drag began.
            if (mActivity.isLoading()) {
                seekTo = start;
            } else {
                // A drop within the last 3000 ms is pulled back to max; e.g. a duration of 60000
                // gives max 57000, so a drag to 59000 seeks to 57000 and the tick restarts at once
                // instead of after a second.
                if (progress > max) {
                    seekTo = Math.min(progress, max);
                    tickDelay = 0;
                } else
                    seekTo = progress;
            }
            progress = -1;
            // Restarts the polling stopped in onStartTrackingTouch, after 1000 ms, or at once when
            // the drop was clamped.
            mHandler.sendEmptyMessageDelayed(LocalHandler.MSG_TICK_MEDIA, tickDelay);

            Analytics.sendEvent(Category.VIDEO_PLAYBACK, Action.PLAY, "Seek", 0);

            mActivity.onStopSeekingAction(seekTo);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            start = seekBar.getProgress();
            progress = start;
            // Keeps the last 3000 ms of the bar's range out of reach, because onStopTrackingTouch
            // clamps the drop to this value.
            max = seekBar.getMax() - 3000;
            // Stops the tick so that tickMedia does not overwrite the thumb position while the
            // user drags.
            mHandler.removeMessages(LocalHandler.MSG_TICK_MEDIA);
            mActivity.onStartSeekingAction();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are reported; setProgress calls from updateSeekbar also reach this
            // listener and must not count as seeking.
            if (fromUser) {
                this.progress = progress;
                // Passes the absolute position and its offset from the drag start; e.g. a start of
                // 10000 and progress of 14000 report 14000 and 4000.
                mActivity.onSeekingAction(progress, progress - start);
            }
        }
    };

    public VideoControllerFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VideoPlayback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_controller, container, false);
        mPlayPauseButton = (ImageButton) v.findViewById(R.id.play_pause_button);
        mDurationView = (TextView) v.findViewById(R.id.time_duration);
        mElapsedView = (TextView) v.findViewById(R.id.time_elapsed);
        mSeekBar = (SeekBar) v.findViewById(R.id.seekbar);
        mHDButton = (CheckBox) v.findViewById(R.id.hd_button);
        mCaptionSizeButton = (ImageButton) v.findViewById(R.id.caption_size_button);
        mCaptionButton = (CheckBox) v.findViewById(R.id.caption_button);
        mDownloadButton = (ImageButton) v.findViewById(R.id.download_button);
        mCastingMessage = (TextView) v.findViewById(R.id.casting_message);

        mPlayPauseButton.setOnClickListener(this);
        mHDButton.setOnClickListener(this);
        mCaptionSizeButton.setOnClickListener(this);
        mCaptionButton.setOnClickListener(this);
        mDownloadButton.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        final Video video = mActivity.getVideo();
        ActionBar actionBar = mActivity.getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(video.getTitle());
        actionBar.show();

        // Seek bar units are milliseconds, the same units as getCurrentPosition, while the labels
        // show whole seconds (duration / 1000).
        mSeekBar.setMax(mActivity.getDuration());
        mDurationView.setText(RSong.timeToString(mActivity.getDuration() / 1000));
        if (mActivity.isPlaying()) {
            mPlayPauseButton.setImageResource(R.drawable.btn_playback_pause_large);
        } else {
            mPlayPauseButton.setImageResource(R.drawable.btn_playback_play_large);
        }

        // Registers for buffering percentages and schedules the first tick after a second; the
        // updateSeekbar call below fills the bar until that tick arrives.
        mActivity.setOnBufferingUpdateListener(this);
        mHandler.sendEmptyMessageDelayed(LocalHandler.MSG_TICK_MEDIA, 1000);
        updateSeekbar(mActivity.getCurrentPosition());
        initButtonsBar();
        setCastingMessage();
        return v;
    }

    /**
     * Re-syncs the buttons and pushes the next tick out to 3000 ms, cancelling any earlier pending
     * tick so only one stays queued.
     */
    public void refresh() {
        mHandler.removeMessages(LocalHandler.MSG_TICK_MEDIA);
        mHandler.sendEmptyMessageDelayed(LocalHandler.MSG_TICK_MEDIA, 3000);
        initButtonsBar();
    }

    /**
     * A null cast device name hides the message; otherwise the message names the device. tickMedia
     * calls this on every tick, so it follows cast changes while the controller is shown.
     */
    public void setCastingMessage() {
        String castDeviceName = mActivity.getCastDeviceName();
        if (castDeviceName == null) {
            mCastingMessage.setVisibility(View.GONE);
        } else {
            mCastingMessage.setText(getString(R.string.cast_casting_to, castDeviceName));
            mCastingMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setHasOptionsMenu(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending ticks so that no tick reaches tickMedia after destruction.
        mHandler.removeMessages(LocalHandler.MSG_TICK_MEDIA);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_pause_button:
                onPlayPauseButton();
                break;
            case R.id.hd_button:
                changeDefinition();
                break;
            case R.id.caption_size_button:
                setNextCaptionSize();

                Analytics.sendEvent(Category.VIDEO_PLAYBACK, Action.SUBTITLE_SIZE, "Click", 0);

                break;
            case R.id.caption_button:
                setNextCaption();

                Analytics.sendEvent(Category.VIDEO_PLAYBACK, Action.SUBTITLE_SELECT, "Click", 0);

                break;
            case R.id.download_button:
                startDownload();

                Analytics.sendEvent(Category.VIDEO_PLAYBACK, Action.DOWNLOAD, "Click", 0);

                break;
            default:
                break;

        }
    }

    private void onPlayPauseButton() {
        if (mActivity.isPlaying()) {
            mActivity.pause();
            mPlayPauseButton.setImageResource(R.drawable.btn_playback_play_large);

            Analytics.sendEvent(Category.VIDEO_PLAYBACK, Action.PLAY, "Pause", 0);

        } else {
            mActivity.start();
            mPlayPauseButton.setImageResource(R.drawable.btn_playback_pause_large);
            // Sends an immediate tick so the bar and icon update at once after resuming.
            mHandler.sendEmptyMessage(LocalHandler.MSG_TICK_MEDIA);

            Analytics.sendEvent(Category.VIDEO_PLAYBACK, Action.PLAY, "Play", 0);

        }
    }

    private void changeDefinition() {
        // Requests the opposite of the current definition: HD when the activity reports SD, SD
        // when it reports HD. The toast and the analytics label follow the requested value.
        boolean hd = true;
        if (mActivity.isHD()) {
            hd = false;
        }

        mActivity.changeDefinition(hd);

        Toast.makeText(mActivity, hd ? R.string.play_converting_hd : R.string.play_converting_sd, Toast.LENGTH_SHORT)
                .show();

        Analytics.sendEvent(Category.VIDEO_PLAYBACK, Action.MODE, hd ? "HD" : "SD", 0);

    }

    private void setNextCaption() {
        // changeNextCaption returns the new caption's title; a null or empty title means captions
        // are now off, so the toggle is unchecked and the size button disabled.
        String title = mActivity.changeNextCaption();
        boolean checked = false;
        if (title == null || title.length() <= 0) {
            checked = false;
        } else {
            checked = true;
        }
        mCaptionButton.setChecked(checked);
        mCaptionSizeButton.setEnabled(checked);
    }

    /**
     * 자막 크기를 한 단계 줄이며, 가장 작은 크기 다음에는 가장 큰 크기(2)로 돌아간다.
     */
    private void setNextCaptionSize() {
        int size = mActivity.getCaptionSize();
        if (--size < 0) {
            size = 2;
        }
        mActivity.changeCaptionSize(size);
        // The button's image level mirrors the size, so the icon shows the chosen step; e.g. size
        // 0 steps to -1 and wraps to 2.
        mCaptionSizeButton.setImageLevel(size);
    }

    private void startDownload() {
        // Only a successful start switches the button. Level 1 of its LevelListDrawable must be an
        // AnimationDrawable, which is started here as the in-progress animation.
        if (mActivity.startDownload()) {
            mDownloadingKey = mActivity.getVideo().getKey();
            mDownloadButton.setEnabled(false);
            mDownloadButton.setImageLevel(1);

            final LevelListDrawable drawable = (LevelListDrawable) mDownloadButton.getDrawable();
            final AnimationDrawable animationDrawableDrawable = (AnimationDrawable) drawable.getCurrent();
            animationDrawableDrawable.start();
        }
    }

    private void initButtonsBar() {
        // refresh can run before onCreateView has looked up the views; a null HD button means the
        // bar is not built yet.
        if (mHDButton == null)
            return;

        mHDButton.setChecked(mActivity.isHD());
        // getHDButtonEnable always returns false, so the HD button is hidden and disabled.
        boolean hdButtonEnable = getHDButtonEnable();
        mHDButton.setVisibility(hdButtonEnable ? View.VISIBLE : View.GONE);
        mHDButton.setEnabled(hdButtonEnable);
        boolean checked = false;

        if (mActivity.hasCaptions()) {
            mCaptionSizeButton.setImageLevel(mActivity.getCaptionSize());
            if (mActivity.getCaptionTitle() == null || mActivity.getCaptionTitle().length() <= 0) {
                checked = false;
            } else {
                checked = true;
            }
            mCaptionButton.setChecked(checked);
        }

        // This check sets the final checked state of the caption toggle and whether the size
        // button is enabled; both need captions and a non-empty current title.
        if (!mActivity.hasCaptions() || mActivity.getCaptionTitle() == null || mActivity.getCaptionTitle().length() <= 0) {
            checked = false;
        } else {
            checked = true;
        }
        mCaptionButton.setChecked(checked);
        mCaptionSizeButton.setEnabled(checked);

        // The toggle stays tappable whenever captions exist, even when none is selected, so a tap
        // can cycle one on.
        mCaptionButton.setEnabled(mActivity.hasCaptions());
        final Video video = mActivity.getVideo();
        if (video != null) {
            setDownloadButton(video);
        }
    }

    private boolean getHDButtonEnable() {
        return false;
    }

    /**
     * Level 2 and disabled for a video that is not an RVideo or whose getState() is 18; level 1
     * and disabled when the key matches the download this fragment started; level 0 and enabled
     * otherwise.
     */
    private void setDownloadButton(Video video) {
        if (video instanceof RVideo) {
            if (((RVideo) video).getState() == 18) {
                mDownloadButton.setImageLevel(2);
                mDownloadButton.setEnabled(false);
            } else if (video.getKey().equals(mDownloadingKey)) {
                mDownloadButton.setImageLevel(1);
                mDownloadButton.setEnabled(false);
            } else {
                mDownloadButton.setImageLevel(0);
                mDownloadButton.setEnabled(true);
            }
        } else {
            mDownloadButton.setImageLevel(2);
            mDownloadButton.setEnabled(false);
        }
    }

    /**
     * 시간을 변경시 동작한다.
     */
    private void tickMedia() {
        setCastingMessage();
        int position = mActivity.getCurrentPosition();
        boolean isPlaying = mActivity.isPlaying();

        // Removes any other queued tick before posting the next one, so only one tick chain runs
        // even after refresh or play added extra ticks.
        mHandler.removeMessages(LocalHandler.MSG_TICK_MEDIA);
        // Aligns the next tick to the next whole second of playback; e.g. position 12345 gives
        // 1000 - 345 = 655 ms, landing near 13000, where the elapsed label changes.
        mHandler.sendEmptyMessageDelayed(LocalHandler.MSG_TICK_MEDIA, 1000 - position % 1000);

        // A position of 0 leaves the bar and the elapsed label unchanged.
        if (position > 0) {
            updateSeekbar(position);
        }

        if (isPlaying) {
            mPlayPauseButton.setImageResource(R.drawable.btn_playback_pause_large);
        } else {
            mPlayPauseButton.setImageResource(R.drawable.btn_playback_play_large);
        }
    }

    private void updateSeekbar(int progress) {
        // Max and duration text are re-read on every update, so they follow the activity's
        // duration once it becomes known.
        mSeekBar.setMax(mActivity.getDuration());
        mDurationView.setText(RSong.timeToString(mActivity.getDuration() / 1000));
        // A negative progress only refreshes the duration.
        if (progress >= 0) {
            mSeekBar.setProgress(progress);
            mElapsedView.setText(RSong.timeToString(progress / 1000));
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        int duration = mActivity.getDuration();
        // E.g. a duration of 200000 ms at 25 percent marks 50000 ms as buffered. The product is
        // taken in float, so duration * 100 cannot overflow the way an int product could for very
        // long durations.
        int newProgress = (int) ((float) duration * (float) percent / 100);
        mSeekBar.setSecondaryProgress(newProgress);
    }

    private static class LocalHandler extends Handler {
        private static final int MSG_TICK_MEDIA = 0;

        WeakReference<VideoControllerFragment> mFragment;

        LocalHandler(VideoControllerFragment videoPlayback) {
            mFragment = new WeakReference<VideoControllerFragment>(videoPlayback);
        }

        @Override
        public void handleMessage(Message msg) {

            // mFragment.get() returns null once the fragment is collected; the
            // NullPointerException from tickMedia is then caught and the message dropped, which
            // also ends the tick chain.
            try {
                VideoControllerFragment fragment = mFragment.get();
                switch (msg.what) {
                    case MSG_TICK_MEDIA:
                        fragment.tickMedia();
                        break;
                }
            } catch (NullPointerException e) {
            }
        }

    }

}
