/*
 * Runs a lock-screen player that mirrors AudioService: it shows the current song, the date and
 * playback buttons. It finishes itself when nothing is playing on resume or when the user unlocks.
 * One receiver is registered twice, with the system for date changes and with
 * LocalBroadcastManager for service state changes, and onDestroy unregisters both. activityState
 * records whether the activity is resumed, and contentState carries a pending refresh that
 * onResume applies when a song started while the screen was paused.
 */
package lib.zimly.cloud.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torbezo.utils.State;
import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.torbezo.zimly.service.audio.AudioServiceState;
import com.tortetro.zimly.data.Song;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shown over the keyguard on screen-off while AudioService plays: song info, date, prev/replay/
 * play-pause/next, and UnlockSliderView to unlock.
 */
public class LockScreen extends Activity implements View.OnClickListener {

  /**
   * Replay seeks back by this much, so from 25000 ms playback jumps to 15000 ms.
   */
  private static final int  REPLAY_TIME_IN_MILLISECONDS = 10*1000;
  private AudioService       mAudioService;
  private final State        activityState = new State(1);
  private final State        contentState = new State(1023);

  private TextView           tvSong;
  private TextView           tvArtist;
  private TextView           tvAlbum;
  private TextView           tvDate;
  private ImageButton        btnPrev;
  private ImageButton        btnPlayPause;
  private ImageButton        btnNext;
  private ImageButton        btnReplay;

  private BroadcastReceiver  mReceiver;

  private boolean            mIsLocking = true;

  public boolean isLocking() {
    return mIsLocking;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mAudioService = AudioService.getInstance();

    setContentView(R.layout.lockscreen);

    // Lets this window appear full screen above the keyguard and asks the system to dismiss a
    // non-secure keyguard.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                         | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                         | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    // Views are bound before the receiver is registered because its handlers write to the
    // TextViews and the play/pause button.
    showLockScreen();

    //broadcast receiver
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_DATE_CHANGED.equals(action)) {
          refreshDate();
        }
        else if (AudioService.NOTIFY_STATE_CHANGE.equals(action)) {
          AudioServiceState event = (AudioServiceState) intent.getSerializableExtra(AudioService.EXTRA_STATE);
          onServiceEventOccured(event);
        }
      }
    };

    //intent filter
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_DATE_CHANGED);
    registerReceiver(mReceiver, filter);
    // Broadcasts sent through LocalBroadcastManager reach only receivers registered with it, so
    // the service's state changes need this second registration.
    LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(AudioService.NOTIFY_STATE_CHANGE));
  }

  @Override
  protected void onResume() {
    super.onResume();
    activityState.set(4, true);

    // If stopped playing, finish.
    if (mAudioService.isPlaying()) {
      // When the pending contentState flag is on, the song text, button icon and date are
      // refreshed from the service.
      if (contentState.isOn(255)) {
        //play and pause button state
        Song song = mAudioService.getCurrentSong();
        updateSongInfo(song);
        setPlayButtonIcon();
        refreshDate();
        contentState.set(255, true);
      }
    } else {
      finish();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    activityState.set(4, false);
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(mReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    super.onDestroy();
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    switch (id) {
    case R.id.btn_playback_prev:
      mAudioService.playPrevAudio();
      break;
    case R.id.btn_playback_play_pause:
      if (mAudioService.isPlaying()) {
        mAudioService.pauseAudio();
      } else {
        mAudioService.resumeAudio();
      }
      break;
    case R.id.btn_playback_next:
      mAudioService.playNextAudio();
      break;
    case R.id.btn_playback_replay:
      // Replay current
      if (mAudioService.isPlaying()) {
        // Replay acts only while playing: it spins the button once and seeks back
        // REPLAY_TIME_IN_MILLISECONDS from the current position.
        int position = mAudioService.getPlayPosition();
        btnReplay.startAnimation(AnimationUtils.loadAnimation(this,R.anim.rotate_once));
        mAudioService.seekTo(position - REPLAY_TIME_IN_MILLISECONDS);
      }
      break;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is consumed so it cannot close the lock screen; all other keys get the default
    // handling.
    boolean handled = false;
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK :
      handled = true;
      break;
    default:
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  public void onServiceEventOccured(AudioServiceState event) {
    // STARTED refreshes the song text at once only while resumed and otherwise marks contentState
    // for onResume. The play/pause icon is updated in both cases, and PAUSED and STOPPED switch it
    // to play.
    boolean isOnResume = activityState.isOn(4);

    switch (event) {
    case STARTED:
      if (isOnResume) {
        Song song = mAudioService.getCurrentSong();
        updateSongInfo(song);
      } else {
        contentState.set(255, true);
      }
      btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
      break;
    case PAUSED:
    case STOPPED:
      btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
      break;
    }
  }

  public void showLockScreen() {
    tvSong = (TextView) findViewById(R.id.lock_song);
    tvArtist = (TextView) findViewById(R.id.lock_artist);
    tvAlbum = (TextView) findViewById(R.id.lock_album);
    tvDate = (TextView) findViewById(R.id.tv_date);

    btnPrev = (ImageButton) findViewById(R.id.btn_playback_prev);
    btnReplay = (ImageButton) findViewById(R.id.btn_playback_replay);
    btnPlayPause = (ImageButton) findViewById(R.id.btn_playback_play_pause);
    btnNext = (ImageButton) findViewById(R.id.btn_playback_next);

    btnPrev.setOnClickListener(this);
    btnPlayPause.setOnClickListener(this);
    btnNext.setOnClickListener(this);
    btnReplay.setOnClickListener(this);
  }

  private void refreshDate() {
    Date now  = new Date();
    // SimpleDateFormat reads only ASCII letters as pattern letters and formats with the default
    // locale, so the Korean day-unit character appended below is printed literally after the day
    // number.
    String dateFormatString  = "EEEE, MMMM dd";
    Locale defaultLocale = Locale.getDefault();
    String language = defaultLocale.getLanguage().toUpperCase();

    if (language.equals("KO")) {
      dateFormatString  += "일";
    }
    SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
    tvDate.setText(dateFormat.format(now));
  }

  /**
   * A null song leaves the previous text in place.
   */
  private void updateSongInfo(Song song) {
    if (song != null) {
      tvSong.setText(song.getTitle());
      tvArtist.setText(song.getArtist());
      tvAlbum.setText(song.getAlbum());
    }
  }

  /**
   * Reads playback state directly from the service, so the icon matches the service at the moment
   * onResume calls this.
   */
  private void setPlayButtonIcon() {
    //set appropriate image to btnPlayPause
    int buttonImageId;
    if (mAudioService.isPlaying()) {
      buttonImageId = R.drawable.selector_ic_playback_pause;

    } else {
      buttonImageId = R.drawable.selector_ic_playback_play;
    }
    btnPlayPause.setImageResource(buttonImageId);
  }

  /**
   * Only a space of exactly zero unlocks; any other value is ignored.
   */
  public void setUnlockSpace(int space) {
    if (space == 0)
      unlockFromUser();
  }

  /**
   * Unlocking only finishes this activity; nothing else is changed here.
   */
  public void unlockFromUser() {
    finish();
  }
}
