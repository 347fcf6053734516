package com.torbezo.zimly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LockScreen extends ZimlyActivity implements View.OnClickListener {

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

    setContentView(R.layout.lockscreen);

    // These flags let the activity show over the keyguard and dismiss it, in full screen.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                         | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                         | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    showLockScreen();

    //broadcast receiver
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_DATE_CHANGED.equals(action)) {
          refreshDate();
        }
        else if ("com.torbezo.zimly.action.SERVICE_EVENT".equals(action)) {
          int event = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
          onServiceEventOccured(event);
        }
      }
    };

    //intent filter
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_DATE_CHANGED);
    filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
    registerReceiver(mReceiver, filter);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // If stopped playing, finish.
    if (mAudioService.isPlaying()) {
      // Only refreshes when flag 255 is on. The flag is then set back to true rather than cleared.
      if (contentState.isOn(255)) {
        //play and pause button state
        ListManager.Song song = mAudioService.getCurrentSong();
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
  public void onDestroy() {
    unregisterReceiver(mReceiver);
    super.onDestroy();
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    switch (id) {
    case R.id.btn_playback_prev:
      mAudioService.playPrev(false);
      break;
    case R.id.btn_playback_play_pause:
      mAudioService.playAndPause();
      break;
    case R.id.btn_playback_next:
      mAudioService.playNext();
      break;
    case R.id.btn_playback_replay:
      // Replay current
      if (mAudioService.isPlaying()) {
        int position = mAudioService.getCurrentPosition();
        btnReplay.startAnimation(AnimationUtils.loadAnimation(this,R.anim.rotate_once));
        // Seeks back by REPLAY_TIME_IN_MILLISECONDS. Near the start of a track the target can be
        // negative.
        mAudioService.seekTo(position - UtilsAndConstants.REPLAY_TIME_IN_MILLISECONDS);
      }
      break;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    switch (keyCode) {
    // Back is swallowed, so this screen can only be left through the other exits in this class,
    // such as finish().
    case KeyEvent.KEYCODE_BACK :
      handled = true;
      break;
    default:
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  public void onServiceEventOccured(int event) {
    boolean isOnResume = activityState.isOn(4);

    switch (event) {
    case 1:
      if (isOnResume) {
        ListManager.Song song = mAudioService.getCurrentSong();
        updateSongInfo(song);
      } else {
        contentState.set(255, true);
      }
      // fall through
    case 4:
      btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
      break;
    case 2:
    case 3:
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
    String dateFormatString  = "EEEE, MMMM dd";
    Locale defaultLocale = Locale.getDefault();
    String language = defaultLocale.getLanguage().toUpperCase();

    // Korean dates get the day suffix appended after the pattern. The formatter itself uses the
    // default locale.
    if (language.equals("KO")) {
      dateFormatString  += "일";
    }
    SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
    tvDate.setText(dateFormat.format(now));
  }

  private void updateSongInfo(ListManager.Song song) {
    if (song != null) {
      tvSong.setText(song.name);
      tvArtist.setText(song.artist);
      tvAlbum.setText(song.album);
    }
  }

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

  public void setUnlockSpace(int space) {
    // Only a remaining space of exactly 0 unlocks the screen.
    if (space == 0)
      unlockFromUser();
  }

  public void unlockFromUser() {
    finish();
  }
}
