/*
 * Shows the download queue as a list and lets the user cancel entries. onAttach binds
 * DownloadService. The queue loader starts only when the data service arrives in
 * onServiceConnected(DataService), and it blocks on the mConnection monitor until the download
 * service is bound. A QUEUE_CHANGE local broadcast forces a reload. While the list is not
 * scrolling, mHandler redraws the visible progress bars once a second. Entries are cancelled
 * through a row's overflow menu or through a multi-select action mode.
 */
package com.tortetro.zimly.ui.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.download.DownloadService;
import com.tortetro.util.LocalBinder;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.remote.RemoteDataConnector;
import com.tortetro.zimly.data.remote.RemoteMedia;
import com.tortetro.zimly.list.ListLoader;
import com.tortetro.zimly.ui.AbsListFragment;
import com.tortetro.zimly.ui.ActionModeHelper;
import com.tortetro.zimly.ui.media.OverflowMenuHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DownloadFragment extends AbsListFragment implements AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<List<String>>, ActionModeHelper.ActionMenuCallback {

    public static final int TITLE = R.string.title_download;

    public static final int[] OVERFLOW_MENUITEMS = {R.string.overflow_cancel_download};

    private ActionBarActivity mActivity;
    private ServiceConnection mConnection;
    private DataService mDataService;
    private DownloadService mDownloadService;

    private DownloadListAdapter mAdapter;
    private ListView mListView;

    private Loader<List<String>> mLoader;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Reloads the queue when DownloadService announces a change. The NullPointerException guard
     * covers a broadcast that comes before the loader exists.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadService.QUEUE_CHANGE.equals(action)) {
                try {
                    mLoader.forceLoad();

                } catch (NullPointerException e) {
                }
            }
        }
    };

    /**
     * Runs the progress loop only while the list is idle. Scrolling drops the pending tick, and
     * becoming idle refreshes the bars at once and starts the loop again.
     */
    private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView v, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) mHandler.sendEmptyMessage(0);
            else mHandler.removeMessages(0);
        }

        @Override
        public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Message 0 is the only message used; each one triggers setProgress, which schedules the next.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setProgress();
        }
    };

    /**
     * Updates the progress bar of each visible row. Each bar is found by the media object that
     * DownloadListAdapter stores as its tag. Only the item DownloadService is currently
     * downloading shows a value: a ratio of 0.425 gives 42. A value of 100 or any other item
     * resets the bar to 0. A row whose media is not RemoteMedia, or whose lookup fails, is
     * skipped.
     */
    private void setProgress() {
        int first = mListView.getFirstVisiblePosition();
        int last = mListView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            try {
                String key = mAdapter.getItem(i);
                RemoteMedia media = (RemoteMedia) mDataService.getMedia(key);
                ProgressBar progress = (ProgressBar) mListView.findViewWithTag(media);
                assert progress != null;
                String mediaKey = mDownloadService.getCurrentMediaKey();
                int progressValue = (int) (mDownloadService.getCurrentRatio() * 100);
                if (key.equals(mediaKey) && progressValue < 100) progress.setProgress(progressValue);
                else progress.setProgress(0);
            } catch (ClassCastException | NullPointerException e) {
            }
        }
        // Removing first keeps a single tick queued, so calls from several places don't pile up
        // into faster updates.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private ActionModeHelper mActionModeHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (ActionBarActivity) activity;
        mAdapter = new DownloadListAdapter(activity);
        mAdapter.setOverflowMenuHelper(new OverflowMenuHelper() {
            @Override
            public int[] getMenuItems(Object tag) {
                return OVERFLOW_MENUITEMS;
            }

            @Override
            public void onMenuItemClick(int menuId, Object tag) {
                try {
                    // The tag is the row's media key, which the adapter sets on the overflow
                    // button.
                    mDownloadService.remove((String) tag);
                    mLoader.forceLoad();
                    Analytics.sendEvent(Category.DOWNLOAD, Action.FILE, "Overflow/Delete", 0);
                } catch (ClassCastException | NullPointerException e) {
                }
            }
        });

        // onServiceConnected holds this object's monitor and calls notify(), waking a loader
        // load() that is waiting on the same object for the service.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mDownloadService = null;
            }

            @Override
            public synchronized void onServiceConnected(ComponentName name, IBinder service) {
                mDownloadService = (DownloadService) ((LocalBinder) service).getService();
                notify();
            }
        };

        // BIND_AUTO_CREATE creates the service if needed; the fragment must unbind in onDestroy.
        mActivity.bindService(new Intent(mActivity, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = mActivity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.ic_drw_down_sel);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(TITLE);

        return super.onCreateView(inflater, container, savedInstanceState);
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
        mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mListView.setFastScrollEnabled(true);
        mListView.setVerticalScrollBarEnabled(true);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemLongClickListener(this);
        mListView.setClipToPadding(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mListView.setFastScrollAlwaysVisible(true);
        }

        mListView.setOnScrollListener(onScrollListener);

        setListAdapter(mAdapter);
        setEmptyText(res.getString(R.string.libListNoItemMessageDownloading));
        setListShown(false);

        mActionModeHelper = new ActionModeHelper(mActivity, mListView, mAdapter, R.menu.actionbar_mode_download, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.sendPageView(Screen.DOWNLOAD);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starting the service as well as binding to it lets downloads keep running after the
        // fragment unbinds.
        mActivity.startService(new Intent(mActivity, DownloadService.class));
    }

    /**
     * The loader and receiver are set up only here, after the data service is available, because
     * load() and the adapter both look up media through it.
     */
    @Override
    public void onServiceConnected(DataService dataService) {
        mDataService = dataService;
        mAdapter.setDataService(dataService);
        mLoader = getLoaderManager().initLoader(0, null, this);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.QUEUE_CHANGE);
        mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, filter);
    }

    @Override
    public void onServiceDisconnected() {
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

    /**
     * Unbinds, unregisters the receiver, drops the loader and clears pending ticks, so nothing
     * keeps calling into the fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mActivity.unbindService(mConnection);
        mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        getLoaderManager().destroyLoader(0);
        mHandler.removeMessages(0);
    }

    @Override
    public Loader<List<String>> onCreateLoader(int id, Bundle args) {
        // load() runs off the UI thread, which is why it can block until the service is bound.
        return new ListLoader<String>(mActivity, new ListLoader.LoadDelegate<String>() {
            @Override
            public List<String> load() {
                // The null check and wait() sit inside the same monitor that onServiceConnected
                // holds, so its notify() can't slip in between the check and the wait.
                synchronized (mConnection) {
                    if (mDownloadService == null) {
                        try {
                            mConnection.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                Collection<String> queueList = mDownloadService.getQueueList();
                List<String> keys = new ArrayList<String>(queueList.size());
                for (String key : queueList) {
                    // Keys the data service doesn't know are dropped, so every listed key resolves
                    // to media.
                    if (mDataService.getMedia(key) != null) keys.add(key);
                }
                return keys;
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
        // The adapter takes an array, so the list is copied. The list appears with animation only
        // when the fragment is resumed.
        String[] list = new String[data.size()];
        data.toArray(list);
        mAdapter.setList(list);
        if (isResumed()) setListShown(true);
        else setListShownNoAnimation(true);
        mHandler.removeMessages(0);
        // The progress loop restarts only when there is something to show; an empty queue leaves
        // it stopped.
        if (list.length > 0) mHandler.sendEmptyMessage(0);
    }

    @Override
    public void onLoaderReset(Loader<List<String>> loader) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adtView, View v, int position, long id) {
        return mActionModeHelper.startActionMode(position);
    }

    @Override
    public void onActionItemClick(int itemId) {
        // Checked rows are turned back into remote keys through their media ids, and each key is
        // removed from the queue.
        ArrayList<Long> ids = getCheckedRemoteIds();

        for (long id : ids) {
            mDownloadService.remove(RemoteDataConnector.makeRemoteKey(id));
        }

        try {
            mLoader.forceLoad();
            Analytics.sendEvent(Category.DOWNLOAD, Action.FILE, "LongClick/Delete", 0);
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // When the helper returns false, every checked row is cleared and the list is redrawn.
        // This stops the multiple-choice check that a plain tap toggles from lasting.
        if (!mActionModeHelper.setActionModeCount()) {
            mListView.clearChoices();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Collects the ids of the checked rows. The SparseBooleanArray may also hold unchecked
     * positions with false values, so each value is tested. Rows whose media is missing or is not
     * RemoteMedia are skipped.
     */
    private ArrayList<Long> getCheckedRemoteIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
        assert checkedItemPositions != null;
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            int position = checkedItemPositions.keyAt(i);
            if (checkedItemPositions.get(position)) {
                String key = mAdapter.getItem(position);
                try {
                    RemoteMedia media = (RemoteMedia) mDataService.getMedia(key);
                    ids.add(media.getId());
                } catch (ClassCastException | NullPointerException e) {
                }
            }
        }
        return ids;
    }
}
