/*
 * Album tab list showing either every album key or, when an artist name is passed in the
 * arguments, only that artist's albums. The adapter exists from attach, but loading starts only
 * once onServiceConnected supplies the DataService, which also builds the media action and the
 * overflow menu the rows use. A data-changed local broadcast forces a reload, and results reach
 * the adapter in onLoadFinished. Long press starts multi-select action mode, whose items expand
 * the checked albums into song keys; a plain tap opens the album's song screen in MediaActivity.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torbezo.zimly.R;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.data.Album;
import com.tortetro.zimly.data.Artist;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.list.ListLoader;
import com.tortetro.zimly.ui.AbsListFragment;
import com.tortetro.zimly.ui.ActionModeHelper;
import com.tortetro.zimly.ui.media.DefaultMediaAction;
import com.tortetro.zimly.ui.media.DefaultOverflowMenuHelper;
import com.tortetro.zimly.ui.media.MediaActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 음악 탭 카테고리 - 앨범 탭 Tab Fragment
 */
public class AlbumListFragment extends AbsListFragment implements
        AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<List<String>>,
        ActionModeHelper.ActionMenuCallback {

    public static final String CLASS_NAME = AlbumListFragment.class.getName();
    /**
     * Argument key for the artist name; when present the list is limited to that artist and the
     * name becomes the action bar title.
     */
    public static final String PARAM_ARTIST_NAME = CLASS_NAME + ".KEY_EXTRA";

    /**
     * String resource ids of the overflow entries, returned for every row whatever its tag.
     */
    public static final int[] OVERFLOW_MENUITEMS = new int[] {
        R.string.overflow_play,
        R.string.overflow_playlist, R.string.overflow_favorite,
        R.string.overflow_download, R.string.overflow_undo_download
    };

    private ActionBarActivity mActivity;
    private AlbumListAdapter mAdapter;
    private DataService mDataService;
    private Loader<List<String>> mLoader;
    private ListView mListView;
    private ActionModeHelper mActionModeHelper;
    /**
     * Null means all albums; it also selects which analytics screen and actions are reported.
     */
    private String mArtistName = null;
    private DefaultMediaAction mDefaultMediaAction;

    private LocalBroadcastManager mLocalBroadcastManager = null;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ActionBarActivity)activity;
        mAdapter = new AlbumListAdapter(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null) {
            mArtistName = arguments.getString(PARAM_ARTIST_NAME);
            if (mArtistName != null) {
                ActionBar actionBar = mActivity.getSupportActionBar();
                actionBar.setTitle(mArtistName);
            }
        }

        // Registered here and unregistered in onDestroy, so the receiver outlives view recreation;
        // a broadcast before the service connects finds mLoader null and is ignored.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction(DataService.ACTION_DATA_CHANGED);
        mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, itFilter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources res = getResources();
        int pad = res.getDimensionPixelSize(R.dimen.list_padding);
        ColorDrawable d = new ColorDrawable(Color.TRANSPARENT);

        mListView = getListView();
        mListView.setPadding(pad, pad, 0, pad);
        mListView.setDivider(d);
        mListView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
        mListView.setBackgroundColor(Color.rgb(0xF3, 0xF3, 0xF3));
        mListView.setSelector(d);
        mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        mListView.setFastScrollEnabled(true);
        mListView.setVerticalScrollBarEnabled(true);
        // Multiple choice lets ActionModeHelper keep checked rows, which getCheckedSongKeys reads
        // back from the ListView.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemLongClickListener(this);
        mListView.setClipToPadding(false);
        // setFastScrollAlwaysVisible exists only from API 11, hence the version check.
        if (Build.VERSION.SDK_INT >= 11) {
            mListView.setFastScrollAlwaysVisible(true);
        }

        setListAdapter(mAdapter);
        setEmptyText(res.getString(R.string.libListNoItemMessageAudio));
        // The list stays hidden behind the progress indicator until onLoadFinished shows it.
        setListShown(false);

        mActionModeHelper = new ActionModeHelper(mActivity, mListView,
                mAdapter, R.menu.actionbar_mode_all, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mArtistName != null) {
            Analytics.sendPageView(Screen.MEDIA_ARTIST_ALBUM);
        } else {
            Analytics.sendPageView(Screen.MEDIA_ALBUM);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onServiceConnected(DataService service) {
        mDataService = service;
        mAdapter.setDataService(service);
        // Loader id 0 is the one onServiceDisconnected destroys; initLoader reuses an existing
        // loader with that id instead of making a new one.
        mLoader = getLoaderManager().initLoader(0, null, this);
        mDefaultMediaAction = new DefaultMediaAction(getChildFragmentManager(), mDataService);

        // Overflow clicks are reported as SONG for the full album list and ALBUM_DETAIL for one
        // artist's albums.
        Action action = mArtistName == null ? Action.SONG : Action.ALBUM_DETAIL;
        mAdapter.setOverflowMenuHelper(new DefaultOverflowMenuHelper(
                mActivity, mAdapter, mDefaultMediaAction, Category.MEDIA, action) {

            @Override
            public int[] getMenuItems(Object tag) {
                return OVERFLOW_MENUITEMS;
            }

            @Override
            protected ArrayList<String> getMediaKeys(Object tag) {
                ArrayList<String> keyList = new ArrayList<String>();
                Album info = mDataService.getAlbum((String)tag);
                try {
                    keyList.addAll(info.getSongs());
                } catch (NullPointerException e) {
                    keyList = null;
                }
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
        // load() reads mArtistName and mDataService when the loader runs, so the service must be
        // connected first; onServiceConnected sets it before calling initLoader.
        return new ListLoader<String>(mActivity, new ListLoader.LoadDelegate<String>() {

            @Override
            public List<String> load() {
                List<String> list;
                if (mArtistName != null) {
                    Artist information = mDataService.getArtist(mArtistName);
                    list = information.getAlbums();
                } else {
                    list = mDataService.getAlbumKeys();
                }
                return list;
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader, List<String> list) {
        // The adapter takes an array, so the loaded list is copied; the list appears with
        // animation only when the fragment is resumed, otherwise without one.
        String[] items = new String[list.size()];
        list.toArray(items);
        mAdapter.setList(items);
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<String>> loader) {
        // Only notifies; the adapter keeps the array it last received.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adtView, View v, int position, long id) {
        // The helper's return value decides whether the long click is consumed.
        return mActionModeHelper.startActionMode(position);
    }

    private LocalBroadcastReceiver mLocalBroadcastReceiver = new LocalBroadcastReceiver();

    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // forceLoad reruns load() for fresh keys; before onServiceConnected mLoader is null
            // and the swallowed exception makes the broadcast a no-op.
            if (DataService.ACTION_DATA_CHANGED.equals(action)) {
                try {
                    mLoader.forceLoad();
                } catch (NullPointerException e) {
                }
            }
        }
    }

    @Override
    public void onActionItemClick(int itemId) {
        // Action-mode events use ALBUM for all albums and ARTIST_ALBUM when filtered by artist,
        // unlike the overflow actions chosen in onServiceConnected.
        Action action = mArtistName == null ? Action.ALBUM : Action.ARTIST_ALBUM;

        switch (itemId) {
            case R.id.actionbar_mode_play:
                mDefaultMediaAction.playSongs(getCheckedSongKeys(), 0);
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
            case R.id.actionbar_mode_download:
                mDefaultMediaAction.addToDownload(getCheckedSongKeys());
                Analytics.sendEvent(Category.MEDIA, action, "LongClick/Download", 0L);
                break;
            case R.id.actionbar_mode_undo_download:
                // Undo download sends no analytics event, unlike the other four items.
                mDefaultMediaAction.removeDownload(getCheckedSongKeys());
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // When setActionModeCount returns false the tap is a plain open: the check the tap toggled
        // in multiple-choice mode is cleared and rows are redrawn before launching.
        if (!mActionModeHelper.setActionModeCount()) {
            mListView.clearChoices();
            mAdapter.notifyDataSetChanged();

            // 앨범수록곡 화면
            Bundle args = new Bundle();
            // The key goes under SongListFragment's name because AlbumSongFragment reads it there
            // and passes the same bundle on to its SongListFragment child.
            args.putString(SongListFragment.PARAM_ALBUM_KEY, mAdapter.getItem(position));

            Intent intent = new Intent(getActivity(), MediaActivity.class);
            intent.putExtra(MediaActivity.KEY_FRAGMENT_NAME, AlbumSongFragment.class.getName());
            intent.putExtra(MediaActivity.KEY_ARGUMENT, args);
            startActivity(intent);
        }
    }

    /**
     * Collects song keys of every checked album in ascending row order; for example, checked rows
     * 0 and 2 holding 3 and 5 songs give 8 keys, row 0's first.
     */
    private ArrayList<String> getCheckedSongKeys() {
        ArrayList<String> songs = new ArrayList<String>();
        SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
        assert checkedItems != null;
        for (int i = 0; i < checkedItems.size(); i++) {
            int position = checkedItems.keyAt(i);
            // The array can keep positions that were unchecked again with a false value, so each
            // entry's value is tested, not only its key.
            if (checkedItems.get(position)) {
                String albumKey = mAdapter.getItem(position);
                Album album = mDataService.getAlbum(albumKey);
                List<String> songKeys = album.getSongs();
                songs.addAll(songKeys);
            }
        }
        return songs;
    }
}
