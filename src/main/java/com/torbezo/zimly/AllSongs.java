/*
 * Shows every song known to `listManager` in a `SongListFragment` hosted in
 * `R.id.song_list_frame`, with header buttons that open the main screen or the player. `onCreate`
 * fills `mSongIdList` from `listManager.songKeys` and registers `mReceiver` for the service and
 * list-manager event actions. `onServiceEventOccured` and `onListEventOccured` read
 * `activityState` flag 4 to choose between updating the now-playing indicator at once and setting
 * `contentState` flags. `onResume` later reads those flags to reload the ids or refresh the
 * indicator. `mVolumeEventHandler` turns messages into next and previous skips on `mAudioService`.
 */
package com.torbezo.zimly;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torbezo.zimly.app.SongListFragment;

import java.util.ArrayList;

/**
 * Lint is silenced because `mVolumeEventHandler` is an anonymous `Handler` subclass, which keeps
 * an implicit reference to this activity.
 */
@SuppressLint("HandlerLeak") 
public class AllSongs extends SongSelectorActivity {
    protected static final String TAG = "AllSongs";
    private ImageButton btnHome;
    private RelativeLayout btnHeaderNowPlaying; 
    private ViewFlipper wrapperNowPlaying;
    private TextView listHeader;
    private boolean wasResumed;
    private int oldVisibleCell = -1;
    
    /**
     * This instance is only used when no fragment tagged "list" survives recreation; otherwise
     * `onCreate` swaps in the restored one, so event calls reach the fragment that is actually
     * attached.
     */
    SongListFragment mSongSelectorFragment = new SongListFragment();

    private long mLastClickTime = 0L;
    private boolean mDown = false;
    private boolean isFirstVolumeLongPress = true;
    private boolean handledVolumeEvent = false;

    // what: 0 clears the handled flag, 1 skips to the next song, 2 to the previous one
    private Handler mVolumeEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                handledVolumeEvent = false;
                break;
            case 1:
                handledVolumeEvent = true;
                // This class only ever clears `isFirstVolumeLongPress`, so the first skip, in
                // either direction, switches it off for the life of the activity.
                if (isFirstVolumeLongPress) {
                    isFirstVolumeLongPress = false;
                }
                playNext();
                break;
            case 2:
                handledVolumeEvent = true;
                if (isFirstVolumeLongPress) {
                    isFirstVolumeLongPress = false;
                }
                playPrev();
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZimlyLog.d(TAG,"create");
        
        setContentView(R.layout.song_list_activity);

        btnHome = (ImageButton) findViewById(R.id.btn_header_home);
        btnHeaderNowPlaying = (RelativeLayout) findViewById(R.id.btn_header_now_playing);
        wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);

        listHeader = (TextView)findViewById(R.id.tv_browse_header);
        listHeader.setText(R.string.header_all_songs);

        btnHome.setOnClickListener(this);
        btnHeaderNowPlaying.setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
        filter.addAction("com.torbezo.zimly.action.LIST_MANAGER_EVENT");
        // Paired with the `unregisterReceiver` in `onDestroy`; unregistering a receiver that was
        // never registered throws `IllegalArgumentException`.
        registerReceiver(mReceiver, filter);

        // `onResume` passes this same list object back to `songKeys` when flag 1 is set, rather
        // than creating a new list.
        mSongIdList = new ArrayList<Long>();
        listManager.songKeys(mSongIdList);
        
        FragmentManager fman = getSupportFragmentManager();
        // The fragment is added under the tag "list" unless one was restored after recreation.
        SongListFragment restored = (SongListFragment) fman.findFragmentByTag("list");
        if (restored != null) {
            mSongSelectorFragment = restored;
        } else {
            FragmentTransaction frgTransaction = fman.beginTransaction();
            frgTransaction.add(R.id.song_list_frame, mSongSelectorFragment, "list");
            frgTransaction.commit();
        }
    } 

    @Override 
    public void onDetachedFromWindow() {
        // If the superclass throws `IllegalArgumentException` while detaching, the exception is
        // swallowed and the now-playing flipper is looked up again and stopped.
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e){
           wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
           if (wrapperNowPlaying != null) {
               wrapperNowPlaying.stopFlipping();
           }
        }
    } 

    @Override 
    protected void onStart() { 
        super.onStart(); 
    } 

    @Override 
    protected void onResume() { 
        // Flag 256 is only cleared here, with no refresh; flag 1 reloads the song ids when this
        // screen resumes.
        if (contentState.isOn(256)) {
            contentState.set(256, false);
        }
     
        // Flag 1 is set by list event 6 when it arrives while the screen is not resumed.
        if (contentState.isOn(1)) {
            listManager.songKeys(mSongIdList);
            // The fragment may not have created its adapter yet, and the cast assumes that any
            // adapter it has is a `SongAdapter`.
            if (mSongSelectorFragment.getListAdapter() != null) {
                ((SongAdapter) mSongSelectorFragment.getListAdapter()).notifyDataSetChanged();
            }
            contentState.set(1, false);
        }
        
        // Flag 2 is set by service event 1 every time, and by events 2 to 4 only when they arrive
        // while the screen is not resumed.
        if (contentState.isOn(2)) {
            UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
            contentState.set(2, false);
        }
        super.onResume(); 
    } 

    @Override
    protected void onDestroy(){
        // The receiver is removed before `super.onDestroy`, so no event handler runs on a
        // destroyed activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override 
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_header_home:
            UtilsAndConstants.startMainFromHeaderHomeButton(this);
            break;
        case R.id.btn_header_now_playing:
            UtilsAndConstants.startAudioPlayerFromHeaderNowPlayingButton(this);
            break;
        // From this screen the row's now-playing icon only pauses; it does not toggle.
        case R.id.btn_row_now_playing_ic:
            mAudioService.pause();
            break;
        }
    } 

    private void initWindow() {
        Window window = this.getWindow();
        UtilsAndConstants.reduceBanding(window);
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_browse_search_list, menu);
        return true;
    } 

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
        switch (item.getItemId()) {
        case R.id.search:
            onSearchRequested();
            return true;
        case R.id.quit:
            // `finish()` follows the start of `Finalizing`, so this screen is not left on the back
            // stack.
            final Intent intent = new Intent(this, Finalizing.class);
            startActivity(intent);
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    } 

    @Override
    protected Dialog onCreateDialog(int id) { 
        AlertDialog dialog = null;
        String negativeButtonText = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        DialogInterface.OnClickListener negativeButtonListener = 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };

        // Ids 2 and 3 build warning dialogs whose button does nothing beyond the dismissal that
        // `AlertDialog` applies on any button press; `builder` and the cancel listener are used
        // only by the default branch.
        switch(id) {
        case 2:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.alert_playlist_warning_empty)
            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();

            break;
        case 3:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.alert_playlist_warning_duplicate)
            .setPositiveButton(R.string.dialog_delete_confirm_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();

            break;
        default:

            builder.setNegativeButton(negativeButtonText, 
                    negativeButtonListener);

            dialog =  builder.create();

            break;
        }
        return dialog;
    } 

    /**
     * Called from `mVolumeEventHandler` for message 1; `playPrev` below serves message 2.
     */
    private void playNext() {
        mAudioService.playNext();
    }
    private void playPrev()  {
        mAudioService.playPrev(false);
    }
    
    @Override
    public void onServiceEventOccured(int event, long option) {
        
        // Flag 4 of `activityState` is taken as "screen resumed" by both event methods.
        boolean isOnResume = activityState.isOn(4);
        switch (event) {
            // Play always updates the indicator now and also sets flag 2, so the next `onResume`
            // sets it again; the fragment is told with null keys and position 0.
            case 1: {
                UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
                contentState.set(2, true);
                mSongSelectorFragment.onAudioServicePlay(null, 0);
                break;
            }
            // Events 2 and 3 get identical handling and both notify the fragment of a pause; event
            // 4 below follows the same pattern but reports play.
            case 2: {
                if (isOnResume) {
                    UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);                
                } else {
                    contentState.set(255, true);
                    contentState.set(2, true);
                }
                mSongSelectorFragment.onAudioServicePause(null, 0);
                break;
            }
            case 3: {
                if (isOnResume) {
                    UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);                
                } else {
                    contentState.set(255, true);
                    contentState.set(2, true);
                }
                mSongSelectorFragment.onAudioServicePause(null, 0);
                break;
            }
            case 4: {
                if (isOnResume)  {
                    UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);                
                } else {
                    contentState.set(255, true);
                    contentState.set(2, true);
                }
                mSongSelectorFragment.onAudioServicePlay(null, 0);
                break;
            }
            // Event 5 only leaves flag 512 behind when it arrives while the screen is not resumed;
            // nothing is updated at once.
            case 5: {
                if (!isOnResume) {
                    contentState.set(512, true);
                }
                break;
            }
        }
    }
    
    @Override
    public void onListEventOccured(int event, long[] option) {
        
        boolean isOnResume = activityState.isOn(4);
        switch (event) {
            // A list event that arrives while resumed changes nothing; event 6 then leaves flag 1,
            // which makes `onResume` reload the ids.
            case 5: {
                if (!isOnResume) {
                    contentState.set(255, true);
                }
                break;
            }
            case 6: {
                if (!isOnResume) {
                    contentState.set(1, true);
                }
                break;
            }
        }
    }
    
    /**
     * Callbacks that carry a song-key list and a position; the fragment methods of the same names
     * are called with null and 0 from `onServiceEventOccured`.
     */
    public static interface AudioServiceEventListener {
        public void onAudioServicePlay(ArrayList<Long> contextSongKeys, int pos);
        public void onAudioServicePause(ArrayList<Long> contextSongKeys, int pos);
    }
}
