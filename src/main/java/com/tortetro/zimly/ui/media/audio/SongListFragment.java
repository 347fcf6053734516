/*
 * Shows a list of song keys, either every song or only the songs of one album passed as an
 * argument, and lets the user play, shuffle or act on several selected songs. onCreate reads the
 * album key and registers a local broadcast receiver, while the song data waits for
 * onServiceConnected, which creates loader 0. That loader pulls keys from DataService and
 * onLoadFinished hands them to the adapter. Taps play from the tapped position or shuffle from the
 * header row, and long presses open an action mode whose items apply DefaultMediaAction to the
 * checked keys. Broadcasts either redraw rows or force the loader to reload.
 */
package com.tortetro.zimly.ui.media.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.torbezo.zimly.service.audio.AudioServiceContext;
import com.torbezo.zimly.service.download.DownloadService;
import com.torbezo.zimly.service.media.ShuffleMode;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.Album;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.remote.RSong;
import com.tortetro.zimly.list.ListLoader;
import com.tortetro.zimly.ui.AbsListFragment;
import com.tortetro.zimly.ui.ActionModeHelper;
import com.tortetro.zimly.ui.media.DefaultMediaAction;
import com.tortetro.zimly.ui.media.DefaultOverflowMenuHelper;
import com.tortetro.zimly.ui.playback.AudioPlayback;

import java.util.ArrayList;
import java.util.List;

public class SongListFragment extends AbsListFragment implements AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<List<String>>
        , ActionModeHelper.ActionMenuCallback {

    public final static String CLASS_NAME = SongListFragment.class.getName();
    /**
     * Argument key for an album; when it is absent the fragment lists all songs and adds the
     * shuffle header row.
     */
    public static final String PARAM_ALBUM_KEY = CLASS_NAME + ".PARAM_ALBUM_KEY";

    private ActionBarActivity mActivity;

    private DataService mDataService;

    private SongListAdapter mAdapter;
    private ListView mListView;
    private ActionModeHelper mActionModeHelper;

    /**
     * Stays null until onServiceConnected runs, so reload broadcasts that arrive earlier have
     * nothing to reload.
     */
    private Loader<List<String>> mLoader;

    private String mAlbumKey;

    private LocalBroadcastManager mLocalBroadcastManager = null;
    /**
     * Playback-state and download-queue changes only redraw the existing rows, while a data change
     * reloads the key list. If the loader does not exist yet, forceLoad's NullPointerException is
     * swallowed and that broadcast is dropped.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioService.NOTIFY_STATE_CHANGE.equals(action)) {
                AudioService service = AudioService.getInstance();
                if (service != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if (DataService.ACTION_DATA_CHANGED.equals(action)) {
                try {
                    mLoader.forceLoad();
                } catch(NullPointerException e) {}
            } else if (DownloadService.QUEUE_CHANGE.equals(action)) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private DefaultMediaAction mDefaultMediaAction;

    /**
     * The three actions every song's overflow menu starts with; getMenuItems appends a
     * download-related fourth item for remote songs.
     */
    public static final int[] OVERFLOW_MENUITEMS_BASE = new int[]{
            R.string.overflow_play,
            R.string.overflow_playlist,
            R.string.overflow_favorite
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (ActionBarActivity) activity;
        // The flag passed to the adapter is true exactly when there are no arguments, which is the
        // all-songs mode.
        mAdapter = new SongListAdapter(activity, getArguments()==null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments, args is null, the NullPointerException is caught and mAlbumKey stays
        // null, which every later branch reads as all-songs mode.
        try {
            mAlbumKey = args.getString(PARAM_ALBUM_KEY);
            mActivity.getSupportActionBar().setTitle(Album.getAlbumNameFromKey(mAlbumKey));
        } catch(NullPointerException e) {
            // No argument
        }

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction(AudioService.NOTIFY_STATE_CHANGE);
        itFilter.addAction(DataService.ACTION_DATA_CHANGED);
        itFilter.addAction(DownloadService.QUEUE_CHANGE);

        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment lifetime, not only while the view exists.
        mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, itFilter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources res = getResources();

        int padding = res.getDimensionPixelSize(R.dimen.list_padding);
        ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);

        mListView = getListView();
        mListView.setPadding(padding, padding, 0, padding);
        mListView.setDivider(transparentDrawable);
        mListView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
        mListView.setBackgroundColor(0xfff3f3f3);
        mListView.setSelector(transparentDrawable);
        mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        mListView.setFastScrollEnabled(true);
        mListView.setVerticalScrollBarEnabled(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemLongClickListener(this);
        mListView.setClipToPadding(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mListView.setFastScrollAlwaysVisible(true);
        }

        // The adapter is cleared first so the shuffle header can be added before the adapter is
        // attached, which older ListView versions require; this shifts every adapter position by
        // one.
        if (mAlbumKey == null) {
            setListAdapter(null);
            mListView.addHeaderView(mActivity.getLayoutInflater().inflate(R.layout.list_row_shuffle, mListView, false));
        }
        
        setListAdapter(mAdapter);
        setEmptyText(res.getString(R.string.libListNoItemMessageAudio));

        // Hides the list until onLoadFinished delivers the first result.
        setListShown(false);

        mActionModeHelper = new ActionModeHelper(mActivity, mListView, mAdapter, R.menu.actionbar_mode_all, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.sendPageView(Screen.MEDIA_SONG);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onServiceConnected(DataService dataService) {
        mDataService = dataService;
        mDefaultMediaAction = new DefaultMediaAction(getChildFragmentManager(), mDataService);

        mAdapter.setDataService(dataService);
        // Loader id 0 is created only once the data service is available; onServiceDisconnected
        // destroys the same id.
        mLoader = getLoaderManager().initLoader(0, null, this);

        final Action action = (mAlbumKey == null) ? Action.SONG : Action.ALBUM_DETAIL;
        mAdapter.setOverflowMenuHelper(new DefaultOverflowMenuHelper(mActivity, mAdapter, mDefaultMediaAction, Category.MEDIA, action) {

            @Override
            public int[] getMenuItems(Object tag) {
                String key = (String) tag;
                Song song = (Song) mDataService.getMedia(key);
                int[] overflowMenuItems;
                if (song == null) {
                    overflowMenuItems = null;
                } else {
                    overflowMenuItems = new int[OVERFLOW_MENUITEMS_BASE.length + 1];
                    System.arraycopy(OVERFLOW_MENUITEMS_BASE, 0, overflowMenuItems, 0, OVERFLOW_MENUITEMS_BASE.length);
                    if (song instanceof RSong) {
                        RSong rsong = (RSong) song;
                        if (rsong.getState() == 18) {
                            overflowMenuItems[OVERFLOW_MENUITEMS_BASE.length] = R.string.overflow_undo_download;
                        } else {
                            DownloadService downloadService = DownloadService.get();
                            if (downloadService != null && downloadService.contains(rsong.getKey())) {
                                overflowMenuItems[OVERFLOW_MENUITEMS_BASE.length] = R.string.overflow_undo_download;
                            } else {
                                overflowMenuItems[OVERFLOW_MENUITEMS_BASE.length] = R.string.overflow_download;
                            }
                        }
                    } else {
                        overflowMenuItems = OVERFLOW_MENUITEMS_BASE;
                    }
                }
                return overflowMenuItems;
            }

            @Override
            protected ArrayList<String> getMediaKeys(Object tag) {
                ArrayList<String> keyList = new ArrayList<String>();
                keyList.add((String)tag);
                return keyList;
            }
        });
    }

    @Override
    public void onServiceDisconnected() {
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends any multi-select mode so checked rows do not persist.
        mActionModeHelper.finishActionMode();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
    }

    @Override
    public Loader<List<String>> onCreateLoader(int id, Bundle args) {
        return new ListLoader<>(mActivity, new ListLoader.LoadDelegate<String>() {
            @Override
            public List<String> load() {
                // Falls back to getDataService() when the load runs before onServiceConnected has
                // set the field.
                if (mDataService == null) {
                    mDataService = getDataService();
                }

                List<String> keys;
                if(mAlbumKey != null) {
                    // The album's songs are copied into a new list, and a missing album yields an
                    // empty list so the empty text is shown instead of failing.
                    Album album = mDataService.getAlbum(mAlbumKey);
                    if (album != null) {
                        keys = new ArrayList<>(album.getSongs());
                    } else {
                        keys = new ArrayList<>();
                    }
                } else {
                    keys = mDataService.getSongKeys();
                }
                return keys;
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
        // The adapter takes an array, so the loaded list is copied into one of the same size.
        String[] list = new String[data.size()];
        data.toArray(list);
        mAdapter.setList(list);

        // Animates the list in only while the fragment is resumed; otherwise it appears without
        // animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<String>> loader) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adtView, View v, int position, long id) {
        // Header rows return false, so a long press on the shuffle row never starts action mode.
        return position >= mListView.getHeaderViewsCount() && mActionModeHelper.startActionMode(position);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Converts a list position to an adapter position. With the shuffle header, row 0 becomes
        // -1 (the header) and row 3 becomes adapter item 2.
        position -= mListView.getHeaderViewsCount();
        if (position < 0) {
            // Multiple choice mode would otherwise leave the header row checked after a tap.
            mListView.setItemChecked(position + mListView.getHeaderViewsCount(), false);
        }

        // Only when setActionModeCount returns false is a tap treated as playback; otherwise the
        // tap only changes the selection.
        if (!mActionModeHelper.setActionModeCount()) {
            if (position < 0) {
                playShuffle();
            } else {
                playAudio(position);
                Analytics.sendEvent(Category.MEDIA, Action.SONG, "List/Play", 0L);
            }
            mListView.clearChoices();
            mAdapter.notifyDataSetChanged();

            CastService castService = CastService.get();
            // Opens the playback screen unless a prepared cast session exists.
            if (castService == null || !castService.isPrepared()) {
                Intent intent = new Intent(mActivity, AudioPlayback.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onActionItemClick(int itemId) {
        // Analytics distinguishes the all-songs list from an album's detail list.
        Action action = (mAlbumKey == null) ? Action.SONG : Action.ALBUM_DETAIL;
        switch (itemId) {
            // Download, undo download and play refresh rows because they change the download marks
            // or the playing state that rows display; playlist and favorite do not redraw.
            case R.id.actionbar_mode_download:
                mDefaultMediaAction.addToDownload(getCheckedSongKeys());
                mAdapter.notifyDataSetChanged();
                Analytics.sendEvent(Category.MEDIA, action, "LongClick/Download", 0L);
                break;
            case R.id.actionbar_mode_undo_download:
                mDefaultMediaAction.removeDownload(getCheckedSongKeys());
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.actionbar_mode_play:
                mDefaultMediaAction.playSongs(getCheckedSongKeys(), 0);
                mAdapter.notifyDataSetChanged();
                Analytics.sendEvent(Category.MEDIA, action, "LongClick/Play", 0L);
                break;
            case R.id.actionbar_mode_playlist:
                mDefaultMediaAction.addToPlaylist(getCheckedSongKeys());
                Analytics.sendEvent(Category.MEDIA, action, "LongClick/Playlist", 0L);
                break;
            case R.id.actionbar_mode_favorite:
                mDefaultMediaAction.addToFavorite(getCheckedSongKeys());
                Analytics.sendEvent(Category.MEDIA, action, "LongClick/Favorite", 0L);
                break;
        }
    }

    public void playShuffle() {
        // Queues every listed key with shuffle on and starts at a random index in the range 0 to
        // count-1. For example, with 10 songs and Math.random() returning 0.47 the start index is
        // 4; with an empty list it is 0.
        AudioServiceContext asc = new AudioServiceContext();
        asc.setQueue(mAdapter.getList())
                .setShuffleMode(ShuffleMode.ON)
                .setCurrentIndex((int)(Math.random() * mAdapter.getCount()));
        // Nothing is played while no AudioService instance exists, as in the broadcast handler.
        AudioService service = AudioService.getInstance();
        if (service != null) {
            service.playAudio(asc);
        }
    }

    /**
     * Restarts playback only when the tapped key differs from the current song, so tapping the
     * playing song just reopens the player. Any exception from the lookup, such as no service
     * instance or no current song, falls back to starting playback.
     */
    protected void playAudio(int position) {
        try {
            String key = mAdapter.getItem(position);
            if (!key.equals(AudioService.getInstance().getCurrentSong().getKey())) {
                startService(position);
            }
        } catch (Exception e) {
            /**
             * AudioService 에서 예외가 나올 수 있음
             * 1. AudioService 가 내려간 경우 AudioService 메시지를 던지는데 이때 getCurrentSong() 을 사용중
             */
            startService(position);
        }
    }

    /**
     * Builds the queue from every adapter item in order, so playback continues through the whole
     * list from the tapped position.
     */
    private void startService(int position) {
        int count = mAdapter.getCount();
        ArrayList<String> keys = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            keys.add(mAdapter.getItem(i));
        }

        mDefaultMediaAction.playSongs(keys, position);
    }

    /**
     * Collects the keys of rows still marked checked. The sparse array can also hold positions
     * that were unchecked, which the get test skips. Positions include the header, so the header
     * count is subtracted before reading the adapter.
     */
    private ArrayList<String> getCheckedSongKeys() {
        ArrayList<String> keys = new ArrayList<String>();

        SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();

        assert checkedItemPositions != null;
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            int position = checkedItemPositions.keyAt(i);
            if (checkedItemPositions.get(position)) {
                position -= mListView.getHeaderViewsCount();
                String key = mAdapter.getItem(position);
                keys.add(key);
            }
        }

        return keys;
    }
}
