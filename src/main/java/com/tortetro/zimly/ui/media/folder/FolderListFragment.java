/*
 * Shows a folder tree from the DataService as a list, with a tappable path bar above it. A
 * ListLoader rebuilds the entries of currentDir when the service connects, when a folder is
 * entered, and when a data-change broadcast arrives; changeDir, the path spans and the back key
 * all change currentDir and force that reload. Each load also picks the root: "Storage" when no
 * RemoteDataConnector exists, otherwise the default root that rootDir starts with. A tap enters a
 * directory, queues every audio entry of the folder, or opens a video. A long press starts a
 * multi-select action mode whose actions apply to the media keys of the checked entries.
 */
package com.tortetro.zimly.ui.media.folder;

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
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.File;
import com.tortetro.zimly.data.Media;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.data.local.LFile;
import com.tortetro.zimly.data.local.LSong;
import com.tortetro.zimly.data.local.LVideo;
import com.tortetro.zimly.data.remote.RSong;
import com.tortetro.zimly.data.remote.RVideo;
import com.tortetro.zimly.data.remote.RemoteDataConnector;
import com.tortetro.zimly.list.ListLoader;
import com.tortetro.zimly.ui.AbsListFragment;
import com.tortetro.zimly.ui.ActionModeHelper;
import com.tortetro.zimly.ui.BackKeyCallback;
import com.tortetro.zimly.ui.FolderActionModeHelper;
import com.tortetro.zimly.ui.media.DefaultMediaAction;
import com.tortetro.zimly.ui.media.DefaultOverflowMenuHelper;
import com.tortetro.zimly.ui.playback.AudioPlayback;
import com.tortetro.zimly.ui.playback.VideoPlayback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * mDataService, mLoader and mDefaultMediaAction stay null until onServiceConnected runs, and the
 * click and menu handlers below use them without checks, so they assume the service is already
 * connected.
 */
public class FolderListFragment extends AbsListFragment implements LoaderManager.LoaderCallbacks<List<File>>,
        AdapterView.OnItemLongClickListener, BackKeyCallback, ActionModeHelper.ActionMenuCallback {

    public static final int TITLE = R.string.title_folder;

    /**
     * Overflow items for songs; remote songs get one more item appended after these in
     * getMenuItems.
     */
    public static final int[] OVERFLOW_MENUITEMS_PPF = {
            R.string.overflow_play,
            R.string.overflow_playlist,
            R.string.overflow_favorite
    };

    /**
     * Overflow items for entries that are not of type 2 or 3 and are not an LFile.
     */
    public static final int[] OVERFLOW_MENUITEMS_DU = {
            R.string.overflow_download,
            R.string.overflow_undo_download
    };

    private LocalBroadcastManager mLocalBroadcastManager = null;

    private ActionBarActivity mActivity;
    private FolderActionModeHelper mActionModeHelper;

    private ListView mListView;
    private FolderListAdapter mAdapter;
    private DefaultMediaAction mDefaultMediaAction;
    private DataService mDataService;
    private Loader<List<File>> mLoader;

    private HorizontalScrollView fullPathSrcoll;
    private TextView fullPathView;

    /**
     * ListView state for each directory path. changeDir writes the state of the folder being left,
     * onLoadFinished reads it back for the new currentDir, onBackPressed drops the popped folder,
     * and a disconnect clears all of it.
     */
    private HashMap<String, Parcelable> mScrollPositions = new HashMap<>();

    /**
     * Each load rewrites rootDir from whether a remote connector exists; currentDir is the only
     * input the loader reads.
     */
    String rootDir = "Zimly";
    String currentDir = rootDir;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an ActionBarActivity, or this cast throws; onCreateView needs its
        // support action bar.
        mActivity = (ActionBarActivity)activity;
        // The adapter is built on attach, before any view exists, so onViewCreated and the service
        // callback can both use it.
        mAdapter = new FolderListAdapter(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered here and unregistered in onDestroy, so broadcasts still
        // arrive while the fragment is stopped or has no view.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction(DataService.ACTION_DATA_CHANGED);
        itFilter.addAction(DataService.ACTION_DISCONNECTED);
        itFilter.addAction(CastService.ACTION_SELECT_CHANGE);

        mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, itFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout v = (LinearLayout)inflater.inflate(R.layout.fragment_folder, container, false);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        assert v != null;
        // The superclass's list view is placed in the inflated layout below the path bar and fills
        // the remaining space.
        v.addView(super.onCreateView(inflater, container, savedInstanceState), layoutParams);

        fullPathView = (TextView)v.findViewById(R.id.full_path);
        fullPathSrcoll = (HorizontalScrollView)v.findViewById(R.id.full_path_scroll);

        // Without LinkMovementMethod the ClickableSpans set by setFullPathText would not receive
        // taps.
        fullPathView.setMovementMethod(LinkMovementMethod.getInstance());
        // fullPathView has just been assigned, so this is the first call that can draw the path.
        setFullPathText(currentDir);

        ActionBar actionBar = mActivity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.ic_drw_fold_sel);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.title_folder);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources res = getResources();
        int padding = res.getDimensionPixelSize(R.dimen.list_padding);
        ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);

        mListView = getListView();
        // Right padding is zero while left, top and bottom get list_padding; with
        // setClipToPadding(false) rows scroll into the padding instead of being clipped.
        mListView.setPadding(padding, padding, 0, padding);
        mListView.setDivider(transparentDrawable);
        mListView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
        mListView.setBackgroundColor(0xfff3f3f3);
        mListView.setSelector(transparentDrawable);
        mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
        mListView.setFastScrollEnabled(true);
        mListView.setVerticalScrollBarEnabled(true);
        // Multiple choice mode makes the list track checked rows, which getCheckedFiles and the
        // action mode read.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemLongClickListener(this);
        mListView.setClipToPadding(false);
        // setFastScrollAlwaysVisible is only available from Honeycomb on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mListView.setFastScrollAlwaysVisible(true);
        }

        setListAdapter(mAdapter);
        // The list stays hidden until the first onLoadFinished shows it.
        setListShown(false);

        // The helper is created after the adapter is set, so it works on the same list and adapter
        // that the clicks use.
        mActionModeHelper = new FolderActionModeHelper(mActivity, mListView, mAdapter, R.menu.actionbar_mode_all, this);
    }

    @Override
    public void onServiceConnected(DataService dataService) {
        mDataService = dataService;
        mAdapter.setDataService(dataService);
        // Loader id 0 is the same id that onServiceDisconnected destroys; initLoader leads to
        // onCreateLoader and then to onLoadFinished.
        mLoader = getLoaderManager().initLoader(0, null, this);
        mDefaultMediaAction = new DefaultMediaAction(getChildFragmentManager(), mDataService);

        // Each row's tag is its File, so every override below casts the tag back to File.
        mAdapter.setOverflowMenuHelper(new DefaultOverflowMenuHelper(
                mActivity, mAdapter, mDefaultMediaAction, Category.MEDIA, null) {

            @Override
            public int[] getMenuItems(Object tag) {
                File file = (File)tag;
                int[] menuItems = null;

                // Choice by type and origin: a local song gets the three shared items; a remote
                // song whose state is 18 gets {play, playlist, favorite, undo_download}, or
                // download in the last slot otherwise; null is returned when the media key is
                // unknown to the service.
                if (file.getType() == 2) {
                    Song song = (Song) mDataService.getMedia(file.getKey());
                    if (song == null) {
                        menuItems = null;
                    } else if (song instanceof LSong) {
                        menuItems = OVERFLOW_MENUITEMS_PPF;
                    } else {
                        // The new array is one slot longer than the shared items, so the download
                        // or undo item always goes at index 3.
                        menuItems = new int[OVERFLOW_MENUITEMS_PPF.length + 1];
                        System.arraycopy(OVERFLOW_MENUITEMS_PPF, 0, menuItems, 0, OVERFLOW_MENUITEMS_PPF.length);
                        if (((RSong) song).getState() == 18) {
                            menuItems[OVERFLOW_MENUITEMS_PPF.length] = R.string.overflow_undo_download;
                        } else {
                            menuItems[OVERFLOW_MENUITEMS_PPF.length] = R.string.overflow_download;
                        }
                    }
                } else if (file.getType() == 3) {
                    Video video = (Video) mDataService.getMedia(file.getKey());
                    if (video == null) {
                        menuItems = null;
                    } else if (video instanceof LVideo) {
                        // A local video offers only play; a remote video also gets download or
                        // undo download, chosen by the same state check as songs.
                        menuItems = new int[]{ R.string.overflow_play };
                    } else {
                        menuItems = new int[2];
                        menuItems[0] = R.string.overflow_play;
                        if (((RVideo)video).getState() == 18) {
                            menuItems[1] = R.string.overflow_undo_download;
                        } else {
                            menuItems[1] = R.string.overflow_download;
                        }
                    }
                } else if (file instanceof LFile) {
                    // An LFile that is neither type 2 nor type 3 gets an empty menu rather than
                    // the download items.
                    menuItems = new int[0];
                } else {
                    menuItems = OVERFLOW_MENUITEMS_DU;
                }

                return menuItems;
            }

            @Override
            protected ArrayList<String> getMediaKeys(Object tag) {
                File file = (File)tag;
                // Delegates to the outer getMediaKeys, so a directory tag expands into the keys of
                // its direct non-directory children.
                return FolderListFragment.this.getMediaKeys(file);
            }

            @Override
            public void onMenuItemClick(int id, Object tag) {
                File file = (File)tag;

                switch (id) {
                    case R.string.overflow_play: {
                        // Type 3 opens the video player directly; any other type plays its media
                        // keys through the shared helper.
                        if(file.getType() == 3) {
                            playVideo(file);
                            sendAnalyticEvent("Overflow/Play");
                        } else {
                            onClickPlay(getMediaKeys(file));
                        }
                        break;
                    }
                    default:
                        // All items except play, such as the download ones, use the superclass
                        // handling.
                        super.onMenuItemClick(id, tag);
                }
            }
        });
    }

    @Override
    public void onServiceDisconnected() {
        // Only loader 0 is destroyed; the mLoader field still holds its reference.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendPageView(Screen.FOLDER);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ending the action mode on pause keeps a selection from carrying over when the fragment
        // returns.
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
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        return new ListLoader<File>(mActivity, new ListLoader.LoadDelegate<File>() {
            @Override
            public List<File> load() {
                RemoteDataConnector rdc = (RemoteDataConnector)mDataService.getDataConnector(
                        RemoteDataConnector.class.getName());
                if (rdc == null) {
                    // With no remote connector the root becomes "Storage". If currentDir still
                    // holds the default root, it moves to "Storage" so this same load lists local
                    // storage.
                    rootDir = "Storage";
                    if("Zimly".equals(currentDir)) currentDir = rootDir;
                } else {
                    rootDir = "Zimly";
                }

                List<File> list;
                try {
                    List<File> files = mDataService.getFiles(currentDir);

                    // The TreeMap keys are type + title, so entries sort by type first and then by
                    // title; e.g. directory "Music" (key "1Music") comes before song "Alpha" (key
                    // "2Alpha"). Two entries with the same type and title collapse into the last
                    // one put.
                    TreeMap<String, File> map = new TreeMap<>();
                    for (File file : files) {
                        int type = file.getType();
                        String name = file.getTitle();
                        String key = file.getKey();

                        // directories are always listed, other entries only when their media is known
                        if(type == 1 || mDataService.getMedia(key) != null) {
                            map.put(type + name, file);
                        }
                    }

                    list = new ArrayList<>(map.values());

                } catch (Exception e) {
                    e.printStackTrace();
                    list = new ArrayList<>();
                }

                return list;
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> data) {
        File[] list = new File[data.size()];
        data.toArray(list);

        mAdapter.setList(list);

        // Animate the list in only when the fragment is resumed; otherwise show it at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        // This restores the position saved when the user last left this folder. Nothing is
        // restored on a first visit or after back removed the entry.
        Parcelable parcelable = mScrollPositions.get(currentDir);
        if(parcelable != null) {
            mListView.onRestoreInstanceState(parcelable);
        }

        // The empty text depends on whether a remote connector exists, using the same check as the
        // loader.
        RemoteDataConnector rdc = (RemoteDataConnector)mDataService.getDataConnector(
                RemoteDataConnector.class.getName());
        if(rdc == null) {
            setEmptyText(getString(R.string.list_empty_folder_not_connected));
        } else {
            setEmptyText(getString(R.string.list_empty_folder));
        }

        // The path is redrawn because the load may have changed currentDir to "Storage".
        setFullPathText(currentDir);
    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader) {
        // The adapter keeps its last array; this only asks the list to redraw.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The helper decides whether a long press starts the action mode. The long press is
        // consumed only when it does, and then the pressed row's type and checked state are passed
        // on.
        boolean enabled = mActionModeHelper.startActionMode(position);

        if(enabled) {
            File file = mAdapter.getItem(position);
            mActionModeHelper.onListItemClick(file.getType(), mListView.isItemChecked(position));
        }

        return enabled;
    }

    //ActionMode
    @Override
    public void onActionItemClick(int itemId) {

        // Keys are gathered for every checked entry before the switch, with directories expanded
        // one level, so each action gets the same combined list.
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<File> checkedFiles = getCheckedFiles();
        for(File file : checkedFiles) {
            keys.addAll(getMediaKeys(file));
        }

        switch (itemId) {
            case R.id.actionbar_mode_play: {
                // Playback starts at index 0 of the combined keys.
                mDefaultMediaAction.playSongs(keys, 0);
                Analytics.sendEvent(Category.FOLDER, Action.FILE, "LongClick/Play", 0L);
                break;
            }
            case R.id.actionbar_mode_favorite:
                mDefaultMediaAction.addToFavorite(keys);
                Analytics.sendEvent(Category.FOLDER, Action.FILE, "LongClick/Favorite", 0L);
                break;
            case R.id.actionbar_mode_playlist:
                mDefaultMediaAction.addToPlaylist(keys);
                Analytics.sendEvent(Category.FOLDER, Action.FILE, "LongClick/Playlist", 0L);
                break;
            case R.id.actionbar_mode_download:
                mDefaultMediaAction.addToDownload(keys);
                Analytics.sendEvent(Category.FOLDER, Action.FILE, "LongClick/Download", 0L);
                break;
            case R.id.actionbar_mode_undo_download:
                // Undo download sends no analytics event, unlike the other actions.
                mDefaultMediaAction.removeDownload(keys);
                break;
            default:
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        File file = mAdapter.getItem(position);
        int type = file.getType();

        // While the action mode is active, a tap changes the selection instead of opening the
        // entry.
        if (mActionModeHelper.setActionModeCount()) {
            mActionModeHelper.onListItemClick(type, mListView.isItemChecked(position));
        } else {
            // Outside action mode, stale checks are cleared so a tap does not leave a row marked.
            mListView.clearChoices();
            mAdapter.notifyDataSetChanged();

            if(type == 1) {
                changeDir(file.getKey());
            } else if(type == 2) {
                playAudio(position);
                Analytics.sendEvent(Category.FOLDER, Action.AUDIO, "List/Play", 0L);
            } else if(type == 3) {
                playVideo(file);
                Analytics.sendEvent(Category.FOLDER, Action.VIDEO, "List/Play", 0L);
            }
        }
    }

    private void changeDir(String path) {
        if(mListView != null) {
            // The state of the folder being left is saved under its path before currentDir
            // changes.
            mScrollPositions.put(currentDir, mListView.onSaveInstanceState());
        }
        currentDir = path;
        // mLoader is set only in onServiceConnected; before that, the first load uses currentDir.
        if(mLoader != null) mLoader.forceLoad();
        setFullPathText(path);
        if(fullPathView != null) {
            // The scroll is posted so it runs after the new text is laid out, when getWidth gives
            // the new width; this keeps the end of a long path in view.
            fullPathView.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      fullPathSrcoll.smoothScrollTo(fullPathView.getWidth(), 0);
                                  }
                              }
            );
        }
    }

    private void setFullPathText(String fullPath) {
        if(fullPathView != null) {
            // The default root is shown as "/" with no links. Any other path, "Storage" included,
            // is built from spans.
            if("Zimly".equals(fullPath)) {
                fullPathView.setText("/");
            } else {
                SpannableStringBuilder pathString = new SpannableStringBuilder(fullPath);
                int start = 0;
                // The loop starts at index 1, so a '/' at index 0 never makes an empty span.
                for(int i = 1; i < fullPath.length(); ++i) {
                    if(fullPath.charAt(i) == '/') {
                        // Each span covers one path segment and links to the prefix ending before
                        // the next '/'. For "Storage/a/b", i=7 makes "Storage" link to "Storage" and
                        // i=9 makes "a" link to "Storage/a". The last segment "b" gets no span
                        // because no '/' follows it.
                        pathString.setSpan(new PathClickableSpan(fullPath.substring(0, i)), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        start = i + 1;
                    }
                }
                fullPathView.setText(pathString);
            }
        }
    }

    /**
     * Queues every type 2 entry of the current list in list order. current is the tapped entry's
     * index among them; e.g. for [directory, songA, songB] and position 2, keys are [A, B] and
     * current is 1.
     */
    private void playAudio(final int position) {
        final File[] files = mAdapter.getList();
        int current = 0;
        final ArrayList<String> keys = new ArrayList<>();
        for(int i = 0; i < files.length; ++i) {
            final File song = files[i];
            if(song.getType() == 2) {
                keys.add(song.getKey());
            }
            if(position == i) {
                current = keys.size() - 1;
            }
        }
        mDefaultMediaAction.playSongs(keys, current);

        // The audio player screen opens unless a CastService exists and is prepared.
        CastService castService = CastService.get();
        if(castService == null || !castService.isPrepared()){
            Intent intent = new Intent(mActivity, AudioPlayback.class);
            startActivity(intent);
        }

    }

    private void playVideo(File file) {
        Media media = mDataService.getMedia(file.getKey());
        // Only Video media is passed to the player as an extra; other results, including null, do
        // nothing.
        if(media != null && media instanceof Video) {
            Intent intent = new Intent(mActivity, VideoPlayback.class);
            intent.putExtra(Video.class.getName(), (Video)media);
            startActivity(intent);
        }
    }

    /**
     * Returns false at the root so the activity handles back itself. Otherwise it goes up one
     * segment, e.g. "Storage/a/b" to "Storage/a". A path without '/' goes to the default root.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if(!currentDir.equals(rootDir)) {
            int i = currentDir.lastIndexOf("/");
            String upperDir;
            if(i >= 0) {
                upperDir = currentDir.substring(0, i);
            } else {
                upperDir = "Zimly";
            }
            String lastDir = currentDir;
            changeDir(upperDir);
            // changeDir has just saved the popped folder's state, and removing it makes
            // re-entering that folder start at the top.
            mScrollPositions.remove(lastDir);
            handled = true;
        }
        return handled;
    }

    private ArrayList<File> getCheckedFiles() {
        ArrayList<File> files = new ArrayList<>();

        // The array can hold positions whose value is false once they are unchecked, so each value
        // is tested and not just each key.
        SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();

        assert checkedItemPositions != null;
        for (int i=0; i<checkedItemPositions.size(); i++) {
            int position = checkedItemPositions.keyAt(i);
            if (checkedItemPositions.get(position)) {
                File file = mAdapter.getItem(position);
                files.add(file);
            }
        }

        return files;
    }

    /**
     * A non-directory gives its own key. A directory gives the keys of its direct non-directory
     * children; subdirectories are not walked.
     */
    private ArrayList<String> getMediaKeys(File file) {
        ArrayList<String> keys = new ArrayList<>();
        if(file.getType() != 1) {
            keys.add(file.getKey());
        } else {
            List<File> files = mDataService.getFiles(file.getKey());
            for (File child : files) {
                if (child.getType() != 1) {
                    keys.add(child.getKey());
                }
            }
        }
        return keys;
    }

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A data change reloads the current folder.
            if (DataService.ACTION_DATA_CHANGED.equals(action)) {
                try {
                    mLoader.forceLoad();
                } catch (NullPointerException ignored) {
                }
            } else if (DataService.ACTION_DISCONNECTED.equals(action)) {
                // On disconnect, all saved scroll states are dropped and the view returns to the
                // default root before reloading.
                mScrollPositions.clear();
                changeDir("Zimly");
                try {
                    mLoader.forceLoad();
                } catch (NullPointerException ignored) {
                }
            } else if (CastService.ACTION_SELECT_CHANGE.equals(action)) {
                // A cast selection change only redraws rows; the list data is unchanged.
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Each span moves the view to its prefix path through changeDir. updateDrawState removes the
     * underline and sets a dark gray color, so the links look like plain path text.
     */
    class PathClickableSpan extends ClickableSpan {
        final String mPath;
        PathClickableSpan(String path) {
            mPath = path;
        }

        @Override
        public void onClick(View widget) {
            changeDir(mPath);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(0xff393939);
        }
    }
}
