/*
 * Shows the songs of one playlist in a multiple-choice list, filled by a loader that keeps only
 * the playlist's keys that the data service can resolve to media. Loading waits for
 * onServiceConnected, which reads the playlist ID from the fragment arguments, sets the title and
 * starts loader 0; before that, mLoader and mDataService are unset. A local receiver redraws rows
 * when playback or the download queue changes and reloads the list when data changes. A tap plays
 * the whole list from the tapped row, a long press opens an action mode whose actions work on the
 * checked rows, and the per-item overflow menu offers play, favorite, remove and, for remote
 * songs, a download or undo-download entry.
 */
package com.tortetro.zimly.ui.media.playlist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.torbezo.zimly.service.download.DownloadService;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Playlist;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.remote.RSong;
import com.tortetro.zimly.list.ListLoader;
import com.tortetro.zimly.ui.AbsListFragment;
import com.tortetro.zimly.ui.ActionModeHelper;
import com.tortetro.zimly.ui.media.DefaultMediaAction;
import com.tortetro.zimly.ui.media.DefaultOverflowMenuHelper;
import com.tortetro.zimly.ui.media.audio.SongListAdapter;
import com.tortetro.zimly.ui.playback.AudioPlayback;

import java.util.ArrayList;
import java.util.List;

public class PlaylistSongFragment extends AbsListFragment
		implements AdapterView.OnItemLongClickListener,
		           LoaderManager.LoaderCallbacks<List<String>>,
		           ActionModeHelper.ActionMenuCallback {

	public static final String CLASS_NAME =
			PlaylistSongFragment.class.getName();
	/**
	 * Argument key for the playlist's long ID, read in onServiceConnected; it is built from the
	 * class name.
	 */
	public static final String KEY_PLAYLIST_ID =
			CLASS_NAME + ".KEY_PLAYLIST_ID";

	/**
	 * Entries shared by every song: getMenuItems copies them and appends one download entry for
	 * remote songs, while local songs get this array itself.
	 */
	public static final int[] OVERFLOW_MENUITEMS_BASE = { R.string.overflow_play,
	                                                      R.string.overflow_favorite,
	                                                      R.string.overflow_remove };

	private ActionBarActivity mActivity;
	private DataService mDataService;
	private ListView mListView;
	private SongListAdapter mAdapter;

	/**
	 * Set in onServiceConnected and null before that, which the receiver's data-changed branch
	 * absorbs by catching the resulting NullPointerException.
	 */
	private Loader<List<String>> mLoader;
	private long mPlaylistId;
	private LocalBroadcastManager mLocalBroadcastManager = null;
	private DefaultMediaAction mDefaultMediaAction;
	private ActionModeHelper mActionModeHelper;

	/**
	 * Playback-state and download-queue broadcasts only redraw rows, while data changes rerun the
	 * loader so added or removed songs show up.
	 */
	private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if (AudioService.NOTIFY_STATE_CHANGE.equals(action)) {

				AudioService service = AudioService.getInstance();
				if (service != null) {

					mAdapter.notifyDataSetChanged();
				}
			} else if (DataService.ACTION_DATA_CHANGED.equals(action)) {

				try {
					mLoader.forceLoad();
				} catch (NullPointerException e) { }
			} else if (DownloadService.QUEUE_CHANGE.equals(action)) {

				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		mActivity = (ActionBarActivity)activity;
		// Built on attach so the adapter exists before onViewCreated binds it and before
		// onServiceConnected hands it the data service.
		mAdapter = new SongListAdapter(activity, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction(AudioService.NOTIFY_STATE_CHANGE);
		itFilter.addAction(DataService.ACTION_DATA_CHANGED);
		itFilter.addAction(DownloadService.QUEUE_CHANGE);
		// Registered here and unregistered in onDestroy, so broadcasts still arrive while the view
		// is destroyed; the receiver only touches the adapter and loader, not the view.
		mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, itFilter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		Resources res = getResources();
		int padding = res.getDimensionPixelSize(R.dimen.list_padding);
		ColorDrawable transparentDrawable = new ColorDrawable(0);

		mListView = getListView();
		mListView.setPadding(padding, padding, 0, padding);
		mListView.setDivider(transparentDrawable);
		mListView.setDividerHeight(res.getDimensionPixelSize(
				R.dimen.list_divider_height));
		mListView.setBackgroundColor(-789517);
		mListView.setSelector(transparentDrawable);

		mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		mListView.setFastScrollEnabled(true);
		mListView.setVerticalScrollBarEnabled(true);

		// Multiple choice lets the action mode keep several checked positions, which
		// getCheckedSongKeys reads back.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemLongClickListener(this);
		mListView.setClipToPadding(false);

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			mListView.setFastScrollAlwaysVisible(true);

		setListAdapter(mAdapter);
		setEmptyText(res.getString(R.string.libListNoItemMessageAudio));
		setListShown(false);

		// Needs the list view and adapter, so it is created after both; onPause and
		// onItemLongClick depend on it.
		mActionModeHelper = new ActionModeHelper(mActivity, mListView, mAdapter, R.menu.actionbar_mode_playlist, this);
	}

	@Override
	public void onServiceConnected(DataService dataService) {

		mDataService = dataService;

		// Get the playlist ID from fragment arguments. Prepare the loader.
		// Either re-connect with an existing one, or start a new one.
		mPlaylistId = getArguments().getLong(KEY_PLAYLIST_ID);

		// A missing playlist or action bar leaves the title unchanged, because the
		// NullPointerException is caught.
		try {
			final Playlist playlist = mDataService.getPlaylist(mPlaylistId);

			final String title = playlist.title;
			mActivity.getSupportActionBar().setTitle(title);
		} catch (NullPointerException e) { }

		mAdapter.setDataService(dataService);
		// The data service is stored first because the loader's load() reads mDataService and
		// mPlaylistId.
		mLoader = getLoaderManager().initLoader(0, null, this);

		mDefaultMediaAction = new DefaultMediaAction(getChildFragmentManager(), mDataService);
		mAdapter.setOverflowMenuHelper(new DefaultOverflowMenuHelper(mActivity, mAdapter, mDefaultMediaAction, Category.MEDIA, null) {

			@Override
			public int[] getMenuItems(Object tag) {

				int[] overflowMenuItems;

				final String key = (String)tag;
				final Song song = (Song)mDataService.getMedia(key);

				// A key the data service cannot resolve gives no menu entries at all.
				if (song == null) {

					overflowMenuItems = null;
				} else {

					// One extra slot after the base entries: with the three base entries a remote
					// song gets a four-entry array whose index 3 holds the download entry.
					overflowMenuItems = new int[OVERFLOW_MENUITEMS_BASE.length + 1];
					System.arraycopy(OVERFLOW_MENUITEMS_BASE, 0, overflowMenuItems, 0, OVERFLOW_MENUITEMS_BASE.length);

					if (song instanceof RSong) {

						final RSong rsong = (RSong)song;
						// A song whose state is 18, or whose key is already queued in the download
						// service, gets undo download instead of download.
						if (rsong.getState() == 18) {

							overflowMenuItems[OVERFLOW_MENUITEMS_BASE.length] = R.string.overflow_undo_download;
						} else {

							final DownloadService downloadService = DownloadService.get();
							if (downloadService != null && downloadService.contains(rsong.getKey())) {

								overflowMenuItems[OVERFLOW_MENUITEMS_BASE.length] = R.string.overflow_undo_download;
							} else {

								overflowMenuItems[OVERFLOW_MENUITEMS_BASE.length] = R.string.overflow_download;
							}
						}
					} else {

						// Local song
						overflowMenuItems = OVERFLOW_MENUITEMS_BASE;
					}
				}

				return  overflowMenuItems;
			}

			@Override
			protected ArrayList<String> getMediaKeys(Object tag) {

				final ArrayList<String> keyList = new ArrayList<>();
				keyList.add((String)tag);
				return keyList;
			}

			@Override
			public void onMenuItemClick(int id, Object tag) {

				// Remove is handled here with this playlist's ID and a forced reload so the row
				// disappears; every other entry goes to the default helper.
				if (id == R.string.overflow_remove) {

					final ArrayList<String> keyList = new ArrayList<>();
					keyList.add((String)tag);
					mDataService.removeFromPlaylists(mPlaylistId, keyList);
					mLoader.forceLoad();

					Toast.makeText(mActivity, R.string.overflow_action_remove_from_playlist, Toast.LENGTH_SHORT).show();
				} else {

					super.onMenuItemClick(id, tag);
				}
			}
		});
	}

	@Override
	public void onServiceDisconnected() {

		// Only destroys loader 0; mLoader still holds the old reference.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onStart() {

		super.onStart();

		Analytics.sendPageView(Screen.MEDIA_PLAYLIST_DETAIL);
	}

	@Override
	public void onPause() {

		super.onPause();

		// Any open action mode is finished whenever the fragment pauses.
		mActionModeHelper.finishActionMode();
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// Hide menu items from this page.
		setHasOptionsMenu(false);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
	}

	@Override
	public Loader<List<String>> onCreateLoader(int id, Bundle args) {

		final ActionBarActivity activity = (ActionBarActivity)getActivity();
		return new ListLoader<>(activity, new ListLoader.LoadDelegate<String>() {

			@Override
			public List<String> load() {

				final ArrayList<String> keys = new ArrayList<>();

				final Playlist playlist = mDataService.getPlaylist(mPlaylistId);
				// A missing playlist yields an empty list, so the empty text set in onViewCreated
				// is shown.
				if (playlist == null) {

					return keys;
				}
				final List<String> blindKeys = playlist.getSongs();

				// NOTE: To avoid confusions in the list we ignore unknown entries.
				for (String key : blindKeys) {

					// For playlist keys [a, b, c] where b is unknown to the data service the
					// result is [a, c], so adapter positions count only resolvable songs.
					if (mDataService.getMedia(key) != null) {

						keys.add(key);
					}
				}

				return keys;
			}
		});
	}

	@Override
	public void onLoadFinished(Loader<List<String>> loader, List<String> data) {

		// Copied into an array because the adapter takes a String[].
		final String[] list = new String[data.size()];
		data.toArray(list);

		mAdapter.setList(list);

		// The list animates in only when the fragment is resumed; a load finishing earlier shows
		// it at once.
		if (isResumed()) {

			setListShown(true);
		} else {

			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<String>> loader) {

		// On reset the adapter keeps its current array and rows are only redrawn.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adtView, View v, int position, long id) {

		// The helper's result tells the list whether the long press was consumed.
		return mActionModeHelper.startActionMode(position);
	}

	@Override
	public void onActionItemClick(int itemId) {

		switch(itemId) {

			case R.id.actionbar_mode_download:
				// Each action reads the checked positions at click time; download changes redraw
				// rows, remove reloads the list, and favorite and play leave it as is.
				mDefaultMediaAction.addToDownload(getCheckedSongKeys());
				mAdapter.notifyDataSetChanged();
				break;

			case R.id.actionbar_mode_favorite:
				mDefaultMediaAction.addToFavorite(getCheckedSongKeys());
				break;

			case R.id.actionbar_mode_play:
				mDefaultMediaAction.playSongs(getCheckedSongKeys(), 0);
				break;

			case R.id.actionbar_mode_undo_download:
				mDefaultMediaAction.removeDownload(getCheckedSongKeys());
				mAdapter.notifyDataSetChanged();
				break;

			case R.id.actionbar_mode_remove:
				mDataService.removeFromPlaylists(mPlaylistId, getCheckedSongKeys());
				mLoader.forceLoad();
				break;
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Standard on item click
		if (!mActionModeHelper.setActionModeCount()) {

			mListView.clearChoices();
			mAdapter.notifyDataSetChanged();
			playAudio(position);
		}
	}

	/**
	 * Start playback service and display audio player activity.
	 *
	 * @param position Position of song to start playing.
	 */
	protected void playAudio(int position) {

		try {

			String key = mAdapter.getItem(position);
			// Playback restarts only when the tapped key differs from the current song; any
			// exception, such as no audio service or no current song, also starts it.
			if(!key.equals(AudioService.getInstance().getCurrentSong().getKey())) {

				startService(position);
			}
		} catch (Exception e) {

			startService(position);
		}

		CastService castService = CastService.get();
		// The player screen opens unless a cast service exists and is prepared.
		if (castService == null || !castService.isPrepared()) {

			Intent intent = new Intent(mActivity, AudioPlayback.class);
			startActivity(intent);
		}
	}

	private void startService(int position) {

		// Queues every key in adapter order, so with five rows and a tap on position 2, all five
		// are queued and playback starts at index 2.
		final int count = mAdapter.getCount();
		final ArrayList<String> keys = new ArrayList<>(count);
		for(int i = 0; i < count; i++) {
			keys.add(mAdapter.getItem(i));
		}

		mDefaultMediaAction.playSongs(keys, position);
	}

	private ArrayList<String> getCheckedSongKeys() {

		final ArrayList<String> keys = new ArrayList<>();
		final SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
		assert checkedItemPositions != null;

		for (int i = 0; i < checkedItemPositions.size(); i++) {

			int position = checkedItemPositions.keyAt(i);

			// The array can hold positions whose value is false after a row is unchecked, so the
			// value is tested: for entries {1:true, 3:false} only position 1's key is returned.
			if (checkedItemPositions.get(position)) {

				final String key = mAdapter.getItem(position);
				keys.add(key);
			}
		}

		return keys;
	}
}
