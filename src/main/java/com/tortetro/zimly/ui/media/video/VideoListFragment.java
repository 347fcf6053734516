/*
 * Shows the device's video list and handles play, download and undo-download on it. Once the
 * DataService connects, a ListLoader fetches the video keys and hands them to VideoListAdapter.
 * Local broadcasts for data changes trigger a reload, while download-queue and cast-selection
 * changes only redraw rows. A tap plays the video unless action mode takes it; a long press starts
 * multi-select action mode, whose items act on the checked positions. Setup runs in lifecycle
 * order: onAttach builds the adapter, onCreate registers the receiver, onViewCreated prepares the
 * list and ActionModeHelper, and onServiceConnected starts the loader.
 */
package com.tortetro.zimly.ui.media.video;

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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.download.DownloadService;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Media;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.data.remote.RVideo;
import com.tortetro.zimly.data.remote.RemoteDataConnector;
import com.tortetro.zimly.data.remote.RemoteMedia;
import com.tortetro.zimly.list.ListLoader;
import com.tortetro.zimly.ui.AbsListFragment;
import com.tortetro.zimly.ui.ActionModeHelper;
import com.tortetro.zimly.ui.media.OverflowMenuHelper;
import com.tortetro.zimly.ui.playback.VideoPlayback;

import java.util.ArrayList;
import java.util.List;

import lib.zimly.cloud.nativeclass.ZCore;

public class VideoListFragment extends AbsListFragment implements AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<List<String>>, ActionModeHelper.ActionMenuCallback {

	public static final int TITLE = R.string.title_video;
	public static final int[] OVERFLOW_MENUITEMS_BASE = {
		R.string.overflow_play
	};
	
	private LocalBroadcastManager mLocalBroadcastManager = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it can fire before the service
	 * connects.
	 */
	private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DataService.ACTION_DATA_CHANGED.equals(action)) {
				try {
					// mLoader is null until onServiceConnected, so a data change that arrives
					// earlier is ignored through the caught exception.
					mLoader.forceLoad();
				} catch (NullPointerException e) {
				}
			} else if (DownloadService.QUEUE_CHANGE.equals(action)) {
				mAdapter.notifyDataSetChanged();
			} else if (CastService.ACTION_SELECT_CHANGE.equals(action)) {
                mAdapter.notifyDataSetChanged();
            }
		}
	};
	
	
	private ActionBarActivity mActivity;
	private VideoListAdapter mAdapter;

	private ListView mListView;
	private ActionModeHelper mActionModeHelper;
	private DataService mDataService;
	
	private Loader<List<String>> mLoader;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The cast fails with ClassCastException for any host activity that is not an
		// ActionBarActivity; onCreateView needs its support action bar.
		mActivity = (ActionBarActivity) activity;
		
		mAdapter = new VideoListAdapter(activity);
		mAdapter.setOverflowMenuHelper(new OverflowMenuHelper() {
			
			@Override
			public int[] getMenuItems(Object tag) {
				String key = (String) tag;
				Video video = (Video) mDataService.getMedia(key);
				
				if (video == null) {
					return null;
				}

				int menuItems[] = new int[OVERFLOW_MENUITEMS_BASE.length + 1];
				System.arraycopy(OVERFLOW_MENUITEMS_BASE, 0, menuItems, 0, OVERFLOW_MENUITEMS_BASE.length);

				if (video instanceof RVideo) {
					RVideo rvideo = (RVideo)video;

					// State 18: already downloaded.
					if (rvideo.getState() == 18) {
						menuItems[OVERFLOW_MENUITEMS_BASE.length] = R.string.overflow_undo_download;
					} else {
						DownloadService downloadService = DownloadService.get();
						// Already queued for download: offer to undo it.
						if (downloadService != null && downloadService.contains(rvideo.getKey())) {
							menuItems[OVERFLOW_MENUITEMS_BASE.length] = R.string.overflow_undo_download;
                        } else {
							menuItems[OVERFLOW_MENUITEMS_BASE.length] = R.string.overflow_download;
                        }
					}
				} else {
					return OVERFLOW_MENUITEMS_BASE;
				}

				return menuItems;
			}
			
			@Override
			public void onMenuItemClick(int itemId, Object tag) {
				String key = (String) tag;
				Media media = mDataService.getMedia(key);
				
				ArrayList<String> keys;
				switch (itemId) {
				case R.string.overflow_play:
					playVideo((Video) media);
					Analytics.sendEvent(Category.MEDIA, Action.VIDEO, "Overflow/Play", 0L);
					break;
					
				case R.string.overflow_download:
					// A download request for non-remote media does nothing but still sends the
					// analytics event.
					if (media instanceof RemoteMedia) {
						keys = new ArrayList<String>();
						keys.add(key);
						
						addUserDownload(keys);
						mAdapter.notifyDataSetChanged();
						Toast.makeText(mActivity, R.string.overflow_action_download, Toast.LENGTH_SHORT).show();
					}
					Analytics.sendEvent(Category.MEDIA, Action.VIDEO, "OverClick/Download", 0L);
                    break;

				case R.string.overflow_undo_download:
					keys = new ArrayList<String>();
					keys.add(key);
					
					removeUserDownload(keys);
					mAdapter.notifyDataSetChanged();
					Toast.makeText(mActivity, R.string.overflow_action_undo_download, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Paired with the unregisterReceiver in onDestroy.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction(DataService.ACTION_DATA_CHANGED);
		itFilter.addAction(DownloadService.QUEUE_CHANGE);
        itFilter.addAction(CastService.ACTION_SELECT_CHANGE);
		mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, itFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActionBar actionBar = mActivity.getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_drw_video_sel);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_video);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		final Resources res = getResources();
		final int padding = res.getDimensionPixelSize(R.dimen.list_padding);
		final ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
		
		mListView = getListView();
		mListView.setPadding(padding, padding, 0, padding);
		mListView.setDivider(transparentDrawable);
		mListView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
		mListView.setBackgroundColor(0xfff3f3f3);
		mListView.setSelector(transparentDrawable);
		mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mListView.setFastScrollEnabled(true);
		mListView.setVerticalScrollBarEnabled(true);
		// Multiple-choice mode is what fills the checked positions read by getRemoteVideoKeys and
		// getCheckedRemoteVideoIds.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemLongClickListener(this);
		mListView.setClipToPadding(false);
		if (Build.VERSION.SDK_INT >= 11) {
			mListView.setFastScrollAlwaysVisible(true);
		}
		
		setListAdapter(mAdapter);
		setEmptyText(res.getString(R.string.libListNoItemMessageVideo));
		// Keeps the progress view showing until onLoadFinished delivers the first key list.
		setListShown(false);

		// Created after the list view is set up because it is handed mListView and mAdapter.
		mActionModeHelper = new ActionModeHelper(mActivity, mListView, mAdapter, R.menu.actionbar_mode_video, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendPageView(Screen.VIDEO);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onServiceConnected(DataService dataService) {
        mDataService = dataService;
        mAdapter.setDataService(dataService);
        // The service is stored before initLoader because the loader's load delegate reads
        // mDataService. Loader id 0 is the same id that onServiceDisconnected destroys.
        mLoader = getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onServiceDisconnected() {
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Ends any open multi-select mode so the selection does not outlive the visible screen.
		mActionModeHelper.finishActionMode();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		setHasOptionsMenu(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.actionbar_menu_ondevice) {
			// Reloads the key list from the data service when the on-device menu item is chosen;
			// the item is still passed on to super.
			mLoader.forceLoad();
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public android.support.v4.content.Loader<List<String>> onCreateLoader(int id, Bundle args) {
		// The delegate runs the key query in the loader and reads whatever mDataService holds at
		// that moment.
		return new ListLoader<String>(mActivity, new ListLoader.LoadDelegate<String>() {
			@Override
			public List<String> load() {
				return mDataService.getVideoKeys();
			}
		});
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<List<String>> loader, List<String> data) {
		// The adapter takes an array, so the loaded list is copied into one of the same size.
		String[] list = new String[data.size()];
		data.toArray(list);
		
		mAdapter.setList(list);

		// Animates the list in only when the fragment is resumed; otherwise it shows without
		// animation.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<List<String>> loader) {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
		return mActionModeHelper.startActionMode(position);
	}

	@Override
	public void onActionItemClick(int itemId) {
		switch (itemId) {
		
		// For each checked remote video, a subtitle is requested from the native layer with the
		// current server id. The download keys are then built separately, from every checked
		// position.
		case R.id.actionbar_mode_download:
			ArrayList<Long> videoIds = getCheckedRemoteVideoIds();
			long[] tmp = new long[videoIds.size()];
			
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = videoIds.get(i);
				ZCore.nativeRequestSubtitle(RemoteDataConnector.sServerId, tmp[i]);
			}
			addUserDownload(getRemoteVideoKeys());
			mAdapter.notifyDataSetChanged();
			Analytics.sendEvent(Category.MEDIA, Action.VIDEO, "LongClick/Download", 0L);
            break;
			
		case R.id.actionbar_mode_undo_download:
			removeUserDownload(getRemoteVideoKeys());
			mAdapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only when setActionModeCount returns false does the tap clear the choices and start
		// playback.
		if (!mActionModeHelper.setActionModeCount()) {
			mListView.clearChoices();
			mAdapter.notifyDataSetChanged();

			String key = mAdapter.getItem(position);
			Video video = (Video) mDataService.getMedia(key);
			
			playVideo(video);
			Analytics.sendEvent(Category.MEDIA, Action.VIDEO, "List/Play", 0L);
		}
	}
	
	private void playVideo(Video video) {
		Intent intent = new Intent(mActivity, VideoPlayback.class);
		// The Video is passed under its class name as the extra key.
		intent.putExtra(Video.class.getName(), video);
		startActivity(intent);
	}
	
	
	/**
	 * Sends the whole key list to DownloadService under the "keys" extra through startService.
	 */
	private void addUserDownload(ArrayList<String> keys) {
		Intent intent = new Intent(mActivity, DownloadService.class);
		intent.putExtra("keys", keys);
		mActivity.startService(intent);
	}

	/**
	 * Keys that map to no media, or to local media, are skipped.
	 */
	private void removeUserDownload(List<String> songKeys) {
		for (String key : songKeys) {
			Media media = mDataService.getMedia(key);
			if (media != null && media instanceof RemoteMedia) {
				((RemoteMedia) media).undoDownload();
			}
		}
	}
	
	private ArrayList<String> getRemoteVideoKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
		// The array can hold positions whose value is false, so each entry is checked. For
		// example, {2:true, 5:false, 7:true} yields the keys at positions 2 and 7.
		for (int i = 0; i < checkedItemPositions.size(); ++i) {
			int position = checkedItemPositions.keyAt(i);
			if (checkedItemPositions.get(position)) {
				String key = mAdapter.getItem(position);
				keys.add(key);
			}
		}

		return keys;
	}
	
	private ArrayList<Long> getCheckedRemoteVideoIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
		RVideo video;
		for (int i = 0; i < checkedItemPositions.size(); ++i) {
			int position = checkedItemPositions.keyAt(i);
			if (checkedItemPositions.get(position)) {
				String key = mAdapter.getItem(position);
				// Local videos fail the RVideo cast and are skipped, so the returned ids can be
				// fewer than the checked rows.
				try {
					video = (RVideo) mDataService.getMedia(key);
					ids.add(video.getId());
				} catch (ClassCastException e) {
					continue;
				}
			}
		}
		return ids;
	}
}
