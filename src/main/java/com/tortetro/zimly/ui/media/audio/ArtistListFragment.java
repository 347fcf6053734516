/*
 * Shows the DataService's artist keys as a multi-choice list and turns taps and long presses into
 * navigation or bulk media actions on those artists' songs. The loader is created in
 * onServiceConnected and is forced to reload whenever a local ACTION_DATA_CHANGED broadcast
 * arrives. Each load result replaces the adapter's array. A plain tap opens MediaActivity on the
 * artist's single album or on its album list. A long press enters action mode through
 * ActionModeHelper, whose callback gathers the songs of every checked artist and hands them to
 * DefaultMediaAction.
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
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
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

public class ArtistListFragment extends AbsListFragment implements AdapterView.OnItemLongClickListener,
		LoaderManager.LoaderCallbacks<List<String>>, ActionModeHelper.ActionMenuCallback {

	/**
	 * Menu resources
	 */
	public static final int[] OVERFLOW_MENUITEMS = { R.string.overflow_play, R.string.overflow_playlist,
			R.string.overflow_favorite, R.string.overflow_download, R.string.overflow_undo_download };

    private ActionBarActivity mActivity;
	private ListView mListView;
	private ActionModeHelper mActionModeHelper;
	private ArtistListAdapter mAdapter;
	/**
	 * Set in onServiceConnected and read by the loader delegate, the overflow helper and both
	 * click paths, so all of them depend on the service having connected first.
	 */
	private DataService mDataService;
	private DefaultMediaAction mDefaultMediaAction;
	/**
	 * Null until onServiceConnected runs initLoader, which the broadcast receiver relies on to
	 * skip reloads before then.
	 */
	private Loader<List<String>> mLoader;

	private LocalBroadcastManager mLocalBroadcastManager = null;
	private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (DataService.ACTION_DATA_CHANGED.equals(action)) {
				// ask loader for data change
				try {
					// forceLoad starts a fresh load, so the adapter receives a new key list.
					// Before the service connects, mLoader is null and the NullPointerException is
					// swallowed, so that broadcast is dropped.
					mLoader.forceLoad();
				} catch (NullPointerException e) {

				}
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
        mActivity = (ActionBarActivity)activity;
		// The adapter is built at attach time so that onViewCreated and onServiceConnected, which
		// both run later, can give it to the list and pass it the DataService.
		mAdapter = new ArtistListAdapter(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		// register a broadcastreceiver to receive data changes
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction(DataService.ACTION_DATA_CHANGED);
		// Registered in onCreate and unregistered in onDestroy, so reloads are requested even
		// while the fragment is stopped.
		mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, itFilter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		Resources res = getResources();

		int padding = res.getDimensionPixelSize(R.dimen.list_padding);
		ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);

		mListView = getListView();
		// The right padding is zero. setClipToPadding(false) below lets rows scroll into the
		// padding instead of being cut off at its edge.
		mListView.setPadding(padding, padding, 0, padding);
		mListView.setDivider(transparentDrawable);
		mListView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
		mListView.setBackgroundColor(0xfff3f3f3);
		mListView.setSelector(transparentDrawable);
		mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mListView.setFastScrollEnabled(true);
		mListView.setVerticalScrollBarEnabled(true);
		// Multiple choice makes the ListView remember checked positions, which getCheckedSongKeys
		// reads back when an action item is chosen.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemLongClickListener(this);
		mListView.setClipToPadding(false);
		
		// setFastScrollAlwaysVisible exists only from API level 11.
		if (Build.VERSION.SDK_INT >= 11) {
			mListView.setFastScrollAlwaysVisible(true);
		}

		setListAdapter(mAdapter);
		setEmptyText(res.getString(R.string.libListNoItemMessageAudio));
		// The list stays hidden behind the progress indicator until onLoadFinished delivers the
		// first key list.
		setListShown(false);

		// Created only after both the list view and the adapter exist. The helper reports menu
		// choices back through onActionItemClick.
		mActionModeHelper = new ActionModeHelper(mActivity, mListView, mAdapter, R.menu.actionbar_mode_all, this);
	}

	@Override
	public void onStart() {

		super.onStart();

        Analytics.sendPageView(Screen.MEDIA_ARTIST);
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onServiceConnected(DataService dataService) {

		mDataService = dataService;
		mAdapter.setDataService(dataService);

		// Loader id 0 matches the one destroyed in onServiceDisconnected. initLoader reuses an
		// existing loader with that id instead of creating another.
		mLoader = getLoaderManager().initLoader(0, null, this);
		mDefaultMediaAction = new DefaultMediaAction(getChildFragmentManager(), mDataService);
		mAdapter.setOverflowMenuHelper(new DefaultOverflowMenuHelper(mActivity, mAdapter, mDefaultMediaAction, Category.MEDIA,
				Action.ARTIST) {
			@Override
			public int[] getMenuItems(Object tag) {

				return OVERFLOW_MENUITEMS;
			}

			@Override
			protected ArrayList<String> getMediaKeys(Object tag) {

				ArrayList<String> keyList = new ArrayList<String>();
				// The tag is used as an artist key. If reading the artist's songs throws a
				// NullPointerException, the helper receives null instead of an empty list.
				Artist artist = mDataService.getArtist((String) tag);
				try {
					keyList.addAll(artist.getSongs());
				} catch (NullPointerException e) {
					keyList = null;
				}
				return keyList;
			}
		});
	}

	@Override
	public void onServiceDisconnected() {

		// Only the loader is torn down; mDataService and mDefaultMediaAction keep their last
		// values.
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

	// implements LoaderCallbacks<List<String>>

	@Override
	public Loader<List<String>> onCreateLoader(int id, Bundle args) {

		return new ListLoader<String>(mActivity, new ListLoader.LoadDelegate<String>() {
			@Override
			public List<String> load() {

				// The delegate reads mDataService on every load, so a forced reload sees the
				// current artist keys.
				return mDataService.getArtistKeys();
			}
		});
	}

	@Override
	public void onLoadFinished(Loader<List<String>> loader, List<String> data) {

		// The result is copied into an array of exactly its size; for example, three keys give a
		// String[3].
		String[] list = new String[data.size()];
		data.toArray(list);
		mAdapter.setList(list);

		// The list fades in if the fragment is resumed; otherwise it switches without animation.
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

	// implements OnItemLongClickListener

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

		return mActionModeHelper.startActionMode(position);
	}

	// implements ActionMenuCallback

	@Override
	public void onActionItemClick(int itemId) {

		// Every branch except undo-download also sends an analytics event under the artist action.
		switch (itemId) {
			case R.id.actionbar_mode_download:
				mDefaultMediaAction.addToDownload(getCheckedSongKeys());
                Analytics.sendEvent(Category.MEDIA, Action.ARTIST, "LongClick/Download", 0L);
				break;
			case R.id.actionbar_mode_favorite:
				mDefaultMediaAction.addToFavorite(getCheckedSongKeys());
                Analytics.sendEvent(Category.MEDIA, Action.ARTIST, "LongClick/Favorite", 0L);
				break;
			case R.id.actionbar_mode_play:
				mDefaultMediaAction.playSongs(getCheckedSongKeys(), 0);
                Analytics.sendEvent(Category.MEDIA, Action.ARTIST, "LongClick/Play", 0L);
				break;
			case R.id.actionbar_mode_playlist:
				mDefaultMediaAction.addToPlaylist(getCheckedSongKeys());
                Analytics.sendEvent(Category.MEDIA, Action.ARTIST, "LongClick/Playlist", 0L);
				break;
			case R.id.actionbar_mode_undo_download:
				mDefaultMediaAction.removeDownload(getCheckedSongKeys());
				break;
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {

		// A false result lets the tap navigate. Any other result ends the method here.
		if (mActionModeHelper.setActionModeCount() == false) {

			// Without clearing, the tapped row would stay checked under CHOICE_MODE_MULTIPLE.
			mListView.clearChoices();
			mAdapter.notifyDataSetChanged();

			Bundle arguments = new Bundle();
			String key = mAdapter.getItem(position);
			Artist artist = mDataService.getArtist(key);

			Intent intent = new Intent(getActivity(), MediaActivity.class);
			// An artist with exactly one album opens that album's songs directly. An artist with
			// zero or several albums opens AlbumListFragment for the artist key.
			if (artist.getAlbumCount() == 1) {
				String albumKey = (String) artist.getAlbums().get(0);
				arguments.putString(SongListFragment.PARAM_ALBUM_KEY, albumKey);
				intent.putExtra(MediaActivity.KEY_FRAGMENT_NAME, AlbumSongFragment.class.getName());

			} else {
				arguments.putString(AlbumListFragment.PARAM_ARTIST_NAME, key);
				intent.putExtra(MediaActivity.KEY_FRAGMENT_NAME, AlbumListFragment.CLASS_NAME);
			}

			intent.putExtra(MediaActivity.KEY_ARGUMENT, arguments);
			startActivity(intent);
		}
	}

	/**
	 * Get the song keys of all checked artists
	 */
	private ArrayList<String> getCheckedSongKeys() {

		ArrayList<String> songs = new ArrayList<String>();
		SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
		assert (checkedItemPositions != null);

		for (int i = 0; i < checkedItemPositions.size(); i++) {

			int position = checkedItemPositions.keyAt(i);
			// The array can keep unchecked positions with the value false, so each value is
			// tested, not just the key.
			if (checkedItemPositions.get(position) == true) {

				String artistKey = mAdapter.getItem(position);
				Artist artist = mDataService.getArtist(artistKey);
				List<String> songKeys = artist.getSongs();
				// Songs are appended in order of checked position, without removing duplicates.
				// For example, checked artists at positions 1 and 4 with 2 and 3 songs give 5
				// keys, those from position 1 first.
				songs.addAll(songKeys);
			}
		}
		return songs;
	}
}
