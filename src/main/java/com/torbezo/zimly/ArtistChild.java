/*
 * Shows one artist, taken from the "artistkey" intent extra, as a two-page `ViewPager`: songs on
 * page 0 and albums on page 1. Two radio toggles stay in step with the pager, and play/pause,
 * previous and next buttons drive playback through `UtilsAndConstants`. `initContentView` builds
 * the layout and a fresh pager adapter with new fragments; it runs on creation and again on every
 * configuration change. `makeList` copies the artist's song ids into `mSongIdList`, which backs
 * `mSongAdapter`. Service and list events either refresh the adapter, indicator and play icon at
 * once or set `contentState` flags, which `resume()` consumes.
 */
package com.torbezo.zimly;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tortetro.view.SpacesLayout;
import com.torbezo.utils.State;
import com.torbezo.zimly.app.AlbumListFragment;
import com.torbezo.zimly.app.SongListFragment;
import com.torbezo.zimly.service.AudioService;

import java.util.ArrayList;

/**
 * Lint is silenced because `pausePlayIconHandler` is an anonymous `Handler` subclass holding an
 * implicit reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class ArtistChild extends SongSelectorActivity implements CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
    protected static final String TAG = "ArtistChild";
    
    private String mArtistKey;
    
    /**
     * Fetched when the activity is built; if the service has no instance yet this stays null
     * until a play event fetches it again.
     */
    private AudioService audioService = AudioService.getInstance();
    private ImageButton btnPlayPause;
    private CustomRadioButton btnToggleSongs;
    private CustomRadioButton btnToggleAlbums;
    
    private ArtistFragmentPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    
    private ImageButton btnHome;
    private RelativeLayout btnNowPlaying; 
    private ViewFlipper wrapperNowPlaying;
    private TextView listHeader;
    private EditText etListName;
    
    private AlbumListFragment mAlbumListFragment;
    private SongListFragment mSongListFragment;
    
    private SpacesLayout mNavSpaces;

    /**
     * Any message, whatever its contents, sets the play/pause icon from the global
     * `App.isAudioPlaying` flag rather than from `audioService`.
     */
    final Handler pausePlayIconHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (App.isAudioPlaying) {
                btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
            } else {
                btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
            }
        }
    };
    
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DEBUG","ArtistChild onCreate");
        // The key is read before `initContentView`, because the pager adapter built there copies
        // it into the album fragment's arguments; a missing extra gives null.
        mArtistKey = getIntent().getStringExtra("artistkey");
        
        getString(R.string.prefs_browsing_key_artist);
        ((App) getApplication()).getPrefsManager();
        
        initContentView();
        
        mSongIdList = new ArrayList<Long>();
        // `makeList` clears and refills this same list object in place, so the list given to the
        // adapter here is the one that changes later.
        mSongAdapter = new SongAdapter(this, R.layout.row_song, mSongIdList);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
        filter.addAction("com.torbezo.zimly.action.LIST_MANAGER_EVENT");
        registerReceiver(mReceiver, filter);
        
    }
    
    /**
     * The whole layout, pager adapter and fragments are rebuilt here, and `contentState` is
     * replaced by a new `State(1023)`. `resume()` then runs its flag checks against that new state
     * at once, without waiting for a lifecycle callback.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initContentView();
        contentState = new State(1023);
        resume();
    }
    
    /**
     * Views must be looked up again after each `setContentView`, so this method reassigns every
     * view field and listener each time it runs.
     */
    private void initContentView() {
        setContentView(R.layout.listactivity_artist_child);
        
        mNavSpaces = (SpacesLayout) findViewById(R.id.wrapper_nav_spaces);
        mNavSpaces.setCurrent(1);
        // Player controls
        btnPlayPause = (ImageButton) findViewById(R.id.btn_playback_play_pause);
        // With no service instance the icon stays as the layout defines it until a play event
        // arrives.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
            } else {
                btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
            }
        }
        btnPlayPause.setOnClickListener(this);
        findViewById(R.id.btn_playback_prev).setOnClickListener(this);
        findViewById(R.id.btn_playback_next).setOnClickListener(this);
        btnToggleSongs = (CustomRadioButton) findViewById(R.id.btn_toggle_artist_songs);
        btnToggleAlbums = (CustomRadioButton) findViewById(R.id.btn_toggle_artist_albums);
        mViewPager = (ViewPager) findViewById(R.id.vg_artist_list_switcher);
        
        
        btnToggleSongs.setOnCheckedChangeListener(this);
        btnToggleAlbums.setOnCheckedChangeListener(this);
        btnHome = (ImageButton)findViewById(R.id.btn_header_home);
        btnNowPlaying = (RelativeLayout) findViewById(R.id.btn_header_now_playing);
        wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
        listHeader = (TextView)findViewById(R.id.tv_browse_header);
        
        listHeader.setOnClickListener(this);
        btnHome.setOnClickListener(this);
        btnNowPlaying.setOnClickListener(this);
        // A new adapter means new `SongListFragment` and `AlbumListFragment` instances, and the
        // fragment fields are replaced.
        mPagerAdapter = new ArtistFragmentPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.invalidate();
        // The listeners are attached before this call, so a change in checked state goes through
        // `onCheckedChanged`, which selects page 0 and sets the songs header.
        btnToggleSongs.setChecked(true);
    }
    
    @Override
    public void onDetachedFromWindow() {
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
    protected void onResume() {
        super.onResume();
        resume();
    }
    
    /**
     * Called from `onResume` and after a configuration change; each flag is cleared only after its
     * work is done.
     */
    private void resume(){
        if (contentState.isOn(256)) {
            // The list is refilled first, so the indexer is rebuilt from the current song ids.
            makeList();
            mSongAdapter.makeIndexer();
            contentState.set(256, false);
        }
     
        if (contentState.isOn(255)) {
            ZimlyLog.d(TAG, "onStart, refresh-ui");
            mSongAdapter.notifyDataSetChanged();
            UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
            contentState.set(255, false);
        }
    }
    
    @Override
    protected void onStop(){
        ZimlyLog.v(TAG, "ArtistChild.onStop() start.");
        super.onStop();
    }
    @Override
    protected void onDestroy(){
        ZimlyLog.v(TAG, "ArtistChild.onDestroy() start.");
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
    @Override
    protected void onPause(){
        ZimlyLog.v(TAG, "ArtistChild.onPause() start.");
        super.onPause();
    }
    
    /**
     * `clear` runs before the artist lookup, so when the lookup throws, no songs from an earlier
     * build remain.
     */
    private void makeList() {
        try{
            mSongIdList.clear();
            ListManager.Artist artist = listManager.getArtist(mArtistKey);
            ArrayList<Long> artistSongs = artist.getSongs();
        
            // Each boxed `Long` from the artist's list is unboxed into `songID` and boxed again on
            // `add`.
            for (long songID : artistSongs) {
                mSongIdList.add(songID);
            }
        } catch (NullPointerException ex) {
            // Unknown artist: the list stays empty
        }
    }
    
    /**
     * Only a button becoming checked acts here: songs selects page 0, albums selects page 1, and
     * each sets its header. Unchecking events are ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if ((buttonView == btnToggleSongs) && isChecked) {
        	mViewPager.setCurrentItem(0);
        	updateHeader(R.string.header_artist_songs);
        } else if ((buttonView == btnToggleAlbums) && isChecked) {
        	mViewPager.setCurrentItem(1);
        	updateHeader(R.string.header_artist_albums);
        }
    }
    
    private void updateHeader(int res) {
    	listHeader.setText(res);
    }
    
    /**
     * The toolbar play/pause button and the row's now-playing icon share the same toggle.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_header_home:
            UtilsAndConstants.startMainFromHeaderHomeButton(this);
            break;
        case R.id.btn_header_now_playing:
            UtilsAndConstants.startAudioPlayerFromHeaderNowPlayingButton(this);
            break;
        case R.id.btn_playback_play_pause:
        case R.id.btn_row_now_playing_ic:
            UtilsAndConstants.playPause();
            break;
        case R.id.btn_playback_prev:
            UtilsAndConstants.playPrev();
            break;
        case R.id.btn_playback_next:
            UtilsAndConstants.playNext();
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_browse_list, menu);
        return true;
    } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        switch (item.getItemId()) {
        case R.id.quit:
            final Intent intent = new Intent(this, Finalizing.class);
            startActivity(intent);
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    } 

    /**
     * Ids 2 and 3 build warning dialogs whose OK button does nothing beyond the default dismissal;
     * any other id falls through to `builder` with the cancel listener.
     */
    @Override
    protected Dialog onCreateDialog(int id) { 
        AlertDialog dialog = null;
        String positiveButtonText = null;
        String negativeButtonText = null;
        boolean hasPositiveButton = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        DialogInterface.OnClickListener positiveButtonListener = null;
        DialogInterface.OnClickListener negativeButtonListener = 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
        switch(id) {
        case 2:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.alert_playlist_warning_empty)
            .setPositiveButton(R.string.dialog_delete_confirm_ok, new DialogInterface.OnClickListener() {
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

            if (hasPositiveButton) {
                builder.setPositiveButton(positiveButtonText, 
                        positiveButtonListener);
            }
            builder.setNegativeButton(negativeButtonText, 
                    negativeButtonListener);

            dialog =  builder.create();
            break;
        }
        return dialog;
    }
    

    @Override
    public void onServiceEventOccured(int event, long option) {
        ZimlyLog.d(TAG, "audioService_onEventOccured");
        // Flag 4 of `activityState` is read as "screen visible" to decide between refreshing now
        // and deferring with flag 255.
        boolean isVisible = activityState.isOn(4);
        switch (event) {
            // Pause sets the play icon whether or not the screen is visible; only the list and
            // indicator refresh is deferred.
            case 2: {
                if (isVisible) {
                    mSongAdapter.notifyDataSetChanged();
                    UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
                } else {
                    contentState.set(255, true);
                }
                btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
                break;
            }
            // Play always refreshes immediately and still sets flag 255, so the next resume
            // refreshes again; audioService is fetched here if it was missing at creation.
            case 1: {
                mSongAdapter.notifyDataSetChanged();
                if (audioService == null) {
                    audioService = AudioService.getInstance();
                }
                UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
                contentState.set(255, true);
                if (audioService != null && audioService.isPlaying()) {
                    btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
                } else {
                    btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
                }
                break;
            }
            // Stop is handled like pause: an immediate or deferred refresh, and the play icon
            // always.
            case 3: {
                ZimlyLog.d(TAG, "AudioService.STOP_EVENT");
                if (isVisible) {
                    mSongAdapter.notifyDataSetChanged();
                    UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
                } else {
                    contentState.set(255, true);
                }
                btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
                break;
            }
            // Resume mirrors pause, except that it always shows the pause icon.
            case 4: { 
                ZimlyLog.d(TAG, "AudioService.RESUME_EVENT");
                if (isVisible) {
                    mSongAdapter.notifyDataSetChanged();
                    UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
                } else {
                    contentState.set(255, true);
                }
                btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
                break;
            }
            // Event 5 only leaves flag 512 behind when the screen is hidden; `resume()` reads
            // flags 256 and 255.
            case 5: {
                ZimlyLog.d(TAG, "AudioService.NEW_PLAYLIST_EVENT");
                if (!isVisible) {
                    contentState.set(512, true);
                }
                break;
            }
        }
    }
    
    /**
     * Every list event sets flag 255, visible or not, so the next `resume()` refreshes the adapter
     * and the indicator. The cases for 5 and 6 set the same flag again, and the `isOn(4)` result
     * is discarded.
     */
    @Override
    public void onListEventOccured(int event, long[] option) {
        ZimlyLog.d(TAG, "listManager_onEventOccured");
        activityState.isOn(4);
        contentState.set(255, true);
        switch (event) {
            case 5: {
                contentState.set(255, true);
                break;
            }
            case 6: {
                contentState.set(255, true);
                break;
            }
        }
    }
    @Override
    public void onPageScrollStateChanged(int state) {
    }
    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }
    /**
     * The toggle listeners are removed while the toggles are checked, so `setChecked` cannot call
     * back into `onCheckedChanged` and move the pager again. `onCheckedChanged` is then called
     * once directly, to update the header, and the listeners are restored. For example, swiping to
     * page 1 checks albums and shows the albums header.
     */
    @Override
    public void onPageSelected(int which) {
        btnToggleSongs.setOnCheckedChangeListener(null);
        btnToggleAlbums.setOnCheckedChangeListener(null);
        switch (which) {
        case 0:
            btnToggleSongs.setChecked(true);
            onCheckedChanged(btnToggleSongs, true);
            break;
        case 1:
            btnToggleAlbums.setChecked(true);
            onCheckedChanged(btnToggleAlbums, true);
            break;
        }
        
        btnToggleSongs.setOnCheckedChangeListener(this);
        btnToggleAlbums.setOnCheckedChangeListener(this);
    }
    
    /**
     * Holds a fixed array of two fragments built in the constructor, so positions are 0 for songs
     * and 1 for albums.
     */
    private  final class ArtistFragmentPagerAdapter extends FragmentPagerAdapter {
        Fragment[] mFragments = null;
        public ArtistFragmentPagerAdapter() {
            super(getSupportFragmentManager());
            
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // `mFragments` is read here after its field initializer has run, which happens before
            // the rest of the constructor body.
            if(mFragments != null ) {
                for(Fragment frg : mFragments) {
                    if (frg != null) {
                        ft.remove(frg);
                    }
                        
                   }
            }
            ft.commit();
            
            mSongListFragment = new SongListFragment();
            mAlbumListFragment = new AlbumListFragment();
            // The album fragment gets the artist under the same "artistkey" name that the intent
            // extra uses; the song fragment gets no arguments.
            Bundle args = new Bundle();
            args.putString("artistkey", mArtistKey);
            mAlbumListFragment.setArguments(args);
            mFragments = new Fragment[]{mSongListFragment, mAlbumListFragment};
        }
        
        @Override
        public Fragment getItem(int position) {
            Log.d("ArtistFragmentPagerAdapter", "getItem called");
            
            return mFragments[position];
        }
        
        @Override
        public int getCount() {
            // Gives 2 after construction, since the constructor always assigns the two-element
            // array.
            return mFragments == null ? 0 : mFragments.length;
        }
        
    }

}
