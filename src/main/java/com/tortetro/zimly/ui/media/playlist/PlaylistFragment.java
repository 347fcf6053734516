/*
 * Shows the user's playlists in a multi-choice list fed by a ListLoader that asks DataService for
 * playlist ids. The adapter looks up each row's title and song count from the same service.
 * Nothing loads until onServiceConnected, which gives the adapter the service, starts loader 0 and
 * installs the row overflow handler. Data-changed broadcasts and finished delete dialogs force a
 * reload. A tap opens PlaylistSongFragment in a new MediaActivity unless
 * ActionModeHelper.setActionModeCount() returns true. A long press starts action mode, whose
 * action deletes the checked playlists.
 */
package com.tortetro.zimly.ui.media.playlist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Playlist;
import com.tortetro.zimly.list.BrowsingAdapter;
import com.tortetro.zimly.list.ListLoader;
import com.tortetro.zimly.ui.AbsListFragment;
import com.tortetro.zimly.ui.ActionModeHelper;
import com.tortetro.zimly.ui.media.MediaActivity;
import com.tortetro.zimly.ui.media.OverflowMenuHelper;

import java.util.List;

/**
 * The user's playlists: a tap opens the playlist's songs, the row overflow renames or
 * deletes it, long-press selects playlists to delete, and the action bar item creates one.
 */
public class PlaylistFragment extends AbsListFragment implements
		AdapterView.OnItemLongClickListener,
		LoaderManager.LoaderCallbacks<List<Long>>,
		ActionModeHelper.ActionMenuCallback {

	/**
	 * Also used as the action bar title in onCreateView.
	 */
	public final static int TITLE = R.string.title_playlist;
	/**
	 * Every row offers both items; onMenuItemClick treats any item other than RENAME as delete.
	 */
	public final static int[] OVERFLOW_MENUITEMS = {OverflowMenuHelper.RENAME, OverflowMenuHelper.REMOVE};

	/* FIELDS ================================================================ */

	private ActionBarActivity mActivity;
	private ActionModeHelper mActionModeHelper;
	private LocalBroadcastManager mLocalBroadcastManager;
	private PlaylistAdapter mAdapter;
	private DataService mDataService;
	private ListView mListView;
	private Loader<List<Long>> mLoader;

	/* METHODS =============================================================== */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (ActionBarActivity) activity;
		// The adapter is created at attach time so onViewCreated can set it on the list; its
		// DataService and overflow helper are supplied later in onServiceConnected.
		mAdapter = new PlaylistAdapter(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Creating, renaming and deleting all broadcast a data change, which reloads the list.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// Registered here and unregistered in onDestroy, so the receiver spans the fragment's
		// whole life, not just its view.
		mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter(DataService.ACTION_DATA_CHANGED));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActionBar actionBar = mActivity.getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_drw_plist);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(TITLE);
		// The menu is on for the view's lifetime; onDestroyView turns it off.
		setHasOptionsMenu(true);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Resources res = getResources();
		int padding = res.getDimensionPixelSize(R.dimen.list_padding);
		ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);

		mListView = getListView();
		// Left, top and bottom get list_padding and the right side none; with clipToPadding off,
		// rows scroll through the padding.
		mListView.setPadding(padding, padding, 0, padding);
		mListView.setDivider(transparentDrawable);
		mListView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
		mListView.setBackgroundColor(0xfff3f3f3);
		mListView.setSelector(transparentDrawable);
		// Multiple choice mode gives the checked positions that onActionItemClick reads.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemLongClickListener(this);
		mListView.setClipToPadding(false);

		setListAdapter(mAdapter);
		setEmptyText(res.getString(R.string.playlist_empty));
		// The list stays hidden behind the progress indicator until onLoadFinished shows it.
		setListShown(false);

		// Needs the list view, so it is built here; onPause relies on it.
		mActionModeHelper = new ActionModeHelper(mActivity, mListView, mAdapter, R.menu.actionbar_mode_playlists, this);
	}

	@Override
	public void onServiceConnected(DataService dataService) {
		mDataService = dataService;
		mAdapter.setDataService(dataService);
		// Loader id 0 is the one onServiceDisconnected destroys; mLoader is kept for forceLoad by
		// the receiver and the delete callback.
		mLoader = getLoaderManager().initLoader(0, null, this);

		mAdapter.setOverflowMenuHelper(new OverflowMenuHelper() {
			@Override
			public int[] getMenuItems(Object tag) {
				return OVERFLOW_MENUITEMS;
			}

			@Override
			public void onMenuItemClick(int itemId, Object tag) {
				// The tag is the playlist id that PlaylistAdapter.getView sets on the row's more
				// button.
				long playlistId = (Long) tag;
				if (itemId == RENAME) {
					NewPlaylistDialog.newInstance(mDataService, playlistId).show(getChildFragmentManager(), "renameplaylist");
				} else {
					deletePlaylists(new long[] {playlistId});
				}
			}
		});
	}

	@Override
	public void onServiceDisconnected() {
		// Drops the loader when the service goes away, since its load() calls mDataService.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onStart() {
		super.onStart();

		Analytics.sendPageView(Screen.MEDIA_PLAYLIST);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Any open action mode ends when the fragment pauses.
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

	/**
	 * New playlist: the action bar item, like the overflow items, uses its title string as id.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The string resource id doubles as the item id that onOptionsItemSelected matches.
		MenuItem item = menu.add(0, R.string.libPlaylistAddNew, 0, R.string.libPlaylistAddNew);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.libPlaylistAddNew) {
			// The dialog needs DataService; before it connects the item does nothing.
			if (mDataService != null) {
				NewPlaylistDialog.newInstance(mDataService).show(getChildFragmentManager(), "newplaylist");
			}
			// The item counts as handled even when no dialog opens.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<List<Long>> onCreateLoader(int id, Bundle args) {
		return new ListLoader<>(mActivity, new ListLoader.LoadDelegate<Long>() {
			@Override
			public List<Long> load() {
				// Runs on the loader's background thread; the loader starts only after
				// onServiceConnected, so mDataService is set.
				return mDataService.getPlaylists();
			}
		});
	}

	@Override
	public void onLoadFinished(Loader<List<Long>> loader, List<Long> data) {
		// An empty result gives an empty array, and the list then shows the playlist_empty text.
		mAdapter.setList(data.toArray(new Long[data.size()]));
		// Animates only when resumed; a load finishing before resume shows the list at once.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Long>> loader) {
		// The adapter keeps its last array; this only redraws it.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adtView, View v, int position, long id) {
		// The helper's result tells the list whether the long press was consumed.
		return mActionModeHelper.startActionMode(position);
	}

	/**
	 * The one action item deletes the checked playlists.
	 */
	@Override
	public void onActionItemClick(int itemId) {
		// The sparse array can hold unchecked positions with false values, while
		// getCheckedItemCount counts only true ones. Example: {0: true, 2: false, 4: true} gives
		// an array of 2 filled with the ids at positions 0 and 4.
		SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
		long[] ids = new long[mListView.getCheckedItemCount()];
		int count = 0;
		for (int i = 0; i < checkedItemPositions.size(); i++) {
			if (checkedItemPositions.valueAt(i)) {
				ids[count++] = mAdapter.getItem(checkedItemPositions.keyAt(i));
			}
		}
		deletePlaylists(ids);
	}

	/**
	 * A tap on a playlist opens its songs.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Multiple choice mode checks the tapped row too, so choices are cleared and the rows
		// redrawn before opening the playlist.
		if (!mActionModeHelper.setActionModeCount()) {
			mListView.clearChoices();
			mAdapter.notifyDataSetChanged();

			Bundle arguments = new Bundle();
			// MediaActivity creates the fragment named by KEY_FRAGMENT_NAME and hands it this
			// bundle, which carries the playlist id.
			arguments.putLong(PlaylistSongFragment.KEY_PLAYLIST_ID, mAdapter.getItem(position));
			Intent intent = new Intent(mActivity, MediaActivity.class);
			intent.putExtra(MediaActivity.KEY_FRAGMENT_NAME, PlaylistSongFragment.CLASS_NAME);
			intent.putExtra(MediaActivity.KEY_ARGUMENT, arguments);
			startActivity(intent);
		}
	}

	private void deletePlaylists(long[] ids) {
		// The dialog gets the ids and the service; its onFinish callback reloads the list.
		DeletePlaylistDialog dialog = DeletePlaylistDialog.newInstance(ids, mDataService);
		dialog.setCallback(new DeletePlaylistDialog.OnFinish() {
			@Override
			public void onFinish() {
				mLoader.forceLoad();
			}
		});
		dialog.show(getChildFragmentManager(), "deleteplaylist");
	}

	/*
	 * Local broadcasts: data changes reload the list once the loader exists.
	 */
	private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mLoader != null) {
				mLoader.forceLoad();
			}
		}
	};

	/**
	 * Rows of playlists: title and song count.
	 */
	private static class PlaylistAdapter extends BrowsingAdapter<Long> {
		private DataService mDataService;
		private OverflowMenuHelper mOverflowMenuHelper;
		private Resources mResources;

		/**
		 * Keeps the activity's inflater and resources, needed to inflate rows and format song
		 * counts.
		 */
		PlaylistAdapter(Activity activity) {
			super(activity.getLayoutInflater());
			mResources = activity.getResources();
		}

		void setDataService(DataService dataService) {
			mDataService = dataService;
		}

		void setOverflowMenuHelper(OverflowMenuHelper overflowMenuHelper) {
			mOverflowMenuHelper = overflowMenuHelper;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				// The listener is set only when a row is inflated; recycled rows keep theirs.
				v = getLayoutInflater().inflate(R.layout.list_row, parent, false);
				ImageButton more = (ImageButton) v.findViewById(R.id.more);
				more.setOnClickListener(mOverflowMenuHelper);
				// A focusable button inside a row would stop the row itself from getting clicks.
				more.setFocusable(false);
				more.setVisibility(View.VISIBLE);
			}

			Long id = getItem(position);
			Playlist playlist = mDataService.getPlaylist(id);
			if (playlist != null) {
				// getQuantityString picks the plural form by songs and formats songs into it, e.g.
				// 1 uses the singular form.
				int songs = playlist.getSongCount();
				((TextView) v.findViewById(R.id.main_text)).setText(playlist.title);
				((TextView) v.findViewById(R.id.sub_text)).setText(mResources.getQuantityString(R.plurals.libSong, songs, songs));
			}
			// The tag is reset on every bind, so a recycled row's overflow acts on the playlist it
			// shows now.
			v.findViewById(R.id.more).setTag(id);
			return v;
		}
	}
}
