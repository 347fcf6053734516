/*
 * Shows the user's favorite songs as a multi-select list, from which they can be played,
 * downloaded, added to a playlist or removed. Nothing loads until onServiceConnected supplies the
 * DataService. It starts a loader whose background load keeps only the favorite keys that still
 * resolve to media, and onLoadFinished hands those keys to the adapter and puts their count in the
 * action bar title. A long press starts an action mode through ActionModeHelper that acts on the
 * checked keys, and each row's overflow menu is built per song. A local broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, redraws rows on playback or queue changes
 * and reloads on data changes.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.torbezo.zimly.service.download.DownloadService;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.DataService;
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

/**
 * 사용자 음악 즐겨찾기 목록 Fragment
 */
public class FavoriteFragment extends AbsListFragment implements
        AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<List<String>>,
        ActionModeHelper.ActionMenuCallback {

	public final static int TITLE = R.string.title_favorite;
	/**
	 * Three items shared by every row; getMenuItems appends a download or undo-download entry
	 * after them for remote songs.
	 */
	public final static int[] OVERFLOW_MENUITEMS_BASE =
			{R.string.overflow_play,
			 R.string.overflow_playlist,
			 R.string.overflow_remove};

	/* FIELDS ================================================================ */
    
    /* 메인 액티비티 */
    private ActionBarActivity mActivity;

	/* ActionBar 클릭 Helper */
    private ActionModeHelper mActionModeHelper;

	/* 로컬 브로드캐스트 매니저 */
	private LocalBroadcastManager mLocalBroadcastManager = null;

	/* 어댑터 */
	private SongListAdapter mAdapter;

	/* 메인 데이터 서비스*/
	private DataService mDataService;

	/* 목록 */
	private ListView mListView;

	/* ListLoader */
	private Loader<List<String>> mLoader;

	/* 미디어 액션 처리 클래스 */
	private DefaultMediaAction mDefaultMediaAction;

    /* CONSTRUCTOR =========================================================== */

	/**
	 * Constructs a new <code>FavoriteFragment</code>
	 */
	public FavoriteFragment() {}


	/* METHODS =============================================================== */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (ActionBarActivity) activity;
		// The adapter is created here, before onViewCreated attaches it to the list and before
		// onServiceConnected gives it the data service.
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
		// This must stay paired with the unregister in onDestroy, or the receiver outlives the
		// fragment.
		mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, itFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActionBar actionBar = mActivity.getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_drw_favo_sel);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(TITLE);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// must call super.onViewCreated first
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
		mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
		mListView.setFastScrollEnabled(true);
		mListView.setVerticalScrollBarEnabled(true);
		// Multiple choice lets getCheckedSongKeys read the checked positions that the action mode
		// works on.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);	// 멀티 선택
		mListView.setOnItemLongClickListener(this);	// 리스트 길게 누르면 ActionBar 표시
		mListView.setClipToPadding(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mListView.setFastScrollAlwaysVisible(true);
		}

		setListAdapter(mAdapter);	// 목록 어댑터 설정
		setEmptyText(res.getString(R.string.libListNoItemMessageAudio));	// 목록 없을 경우 보여줄 메시지 설정
		// The list stays hidden until onLoadFinished shows it, which happens only after the
		// service connects and the loader delivers.
		setListShown(false);	// 로딩이 끝날 때까지 목록 숨김

		// 길게 눌렀을 시 쓰는 액션바 초기화
		mActionModeHelper = new ActionModeHelper(mActivity, mListView, mAdapter, R.menu.actionbar_mode_favorite, this);
	}

	@Override
	public void onServiceConnected(DataService dataService) {
		mDataService = dataService;
		mAdapter.setDataService(dataService);
		// Loader id 0 must match the destroyLoader(0) in onServiceDisconnected. mDataService is
		// assigned first because the loader's load() reads it.
		mLoader = getLoaderManager().initLoader(0, null, this);
		// The overflow menu, action-mode items and playback all go through this object, so none of
		// them work before the service connects.
		mDefaultMediaAction = new DefaultMediaAction(getChildFragmentManager(), mDataService);

		mAdapter.setOverflowMenuHelper(new DefaultOverflowMenuHelper(mActivity, mAdapter, mDefaultMediaAction,
				Category.MEDIA, Action.FAVORITE) {
			@Override
			public int[] getMenuItems(Object tag) {
				String key = (String) tag;

				// The tag is the row's media key; if it no longer resolves, the method returns
				// null instead of a menu.
				Song song = (Song) mDataService.getMedia(key);
				int[] overflowMenuItems = null;

				if (song != null) {
					// Room for the base items plus one slot, which only the RSong branch fills.
					overflowMenuItems = new int[OVERFLOW_MENUITEMS_BASE.length + 1];
					System.arraycopy(OVERFLOW_MENUITEMS_BASE, 0, overflowMenuItems, 0, OVERFLOW_MENUITEMS_BASE.length);
					if (song instanceof RSong) {
						RSong rsong = (RSong) song;
						// In this state the song counts as downloaded, so the extra item offers
						// undo; otherwise undo is offered only while the key is still queued in a
						// running DownloadService.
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
						// Songs that are not RSong get just the base items, so the array allocated
						// above is dropped.
						overflowMenuItems = OVERFLOW_MENUITEMS_BASE;
					}
				}
				return overflowMenuItems;
			}

			@Override
			protected ArrayList<String> getMediaKeys(Object tag) {
				ArrayList<String> keyList = new ArrayList<String>();
				keyList.add((String) tag);
				return keyList;
			}

			@Override
			public void onMenuItemClick(int id, Object tag) {
				if (id == R.string.overflow_remove) {	// 즐겨찾기에서 제거
					ArrayList<String> keyList = new ArrayList<String>();
					keyList.add((String) tag);
					FavoriteFragment.this.mDataService.removeFromFavorite(keyList);
					// forceLoad reruns load(), so the removed key disappears and the title count
					// is refreshed.
					FavoriteFragment.this.mLoader.forceLoad();
					Toast.makeText(FavoriteFragment.this.mActivity, R.string.overflow_action_remove_from_favorite, Toast.LENGTH_SHORT).show();
				} else {
					super.onMenuItemClick(id, tag);
				}
			}
		});
	}

	@Override
	public void onServiceDisconnected() {
		// Stops loading, because load() depends on the data service that has just gone away.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onStart() {
		super.onStart();

		Analytics.sendPageView(Screen.MEDIA_FAVORITE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends any open action mode so that checked selections do not carry over when the fragment
		// is paused.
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
	public Loader<List<String>> onCreateLoader(int id, Bundle args) {
		ActionBarActivity activity = (ActionBarActivity) getActivity();
		return new ListLoader<>(activity, new ListLoader.LoadDelegate<String>() {

			@Override
			public List<String> load() {
				ArrayList<String> keys = new ArrayList<String>();
				// Favorites whose media lookup returns null are dropped. For example, if three
				// keys are stored and one no longer resolves, two rows are shown.
				List<String> blindKeys = mDataService.getFavorites();
				for (String key : blindKeys) {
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
		String[] list = new String[data.size()];
		data.toArray(list);
		mAdapter.setList(list);
		// When resumed, the list is shown with its animation; before that point it appears without
		// one.
		if (isResumed()) {	// isResumed : Activity 의 resume 콜백에 의해 사용자가 볼 수있는 프래그먼트 Return
			setListShown(true);	// 목록 표시
		} else {
			setListShownNoAnimation(true);
		}
		ActionBar actionBar = mActivity.getSupportActionBar();
		if (list.length > 0) {
			String title = getString(TITLE);
			// The title is followed by three spaces and the count, so twelve loaded keys give the
			// title, then "   12"; an empty list shows the bare title.
			actionBar.setTitle(title + "   " + mAdapter.getCount());
		} else {
			actionBar.setTitle(TITLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<String>> loader) {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 길게 눌렀을 경우 액션바 띄우기
	 * 
	 * @param adtView	Listview
	 * @param v			View
	 * @param position	누른 위치
	 * @param id		항목의 id
	 * @return	이벤트 처리 여부
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adtView, View v, int position, long id) {
		// The helper decides whether the long press was handled and starts selection at this
		// position.
		return mActionModeHelper.startActionMode(position);
    }

	@Override
	public void onActionItemClick(int itemId) {
		switch (itemId) {
			case R.id.actionbar_mode_download:
				mDefaultMediaAction.addToDownload(getCheckedSongKeys());
				Analytics.sendEvent(Category.MEDIA, Action.FAVORITE, "LongClick/Download", 0L);
				break;
			case R.id.actionbar_mode_playlist:
				mDefaultMediaAction.addToPlaylist(getCheckedSongKeys());
				Analytics.sendEvent(Category.MEDIA, Action.FAVORITE, "LongClick/Playlist", 0L);
				break;
			case R.id.actionbar_mode_play:
				mDefaultMediaAction.playSongs(getCheckedSongKeys(), 0);
				Analytics.sendEvent(Category.MEDIA, Action.FAVORITE, "LongClick/Play", 0L);
				break;
			case R.id.actionbar_mode_undo_download:
				mDefaultMediaAction.removeDownload(getCheckedSongKeys());
				break;
			case R.id.actionbar_mode_remove:
				mDataService.removeFromFavorite(getCheckedSongKeys());
				// As with the overflow remove, the loader is rerun so that the checked rows leave
				// the list.
				mLoader.forceLoad();
				break;
		}
	}

	/**
	 * 리스트 아이템 클릭시 재생
	 *
	 * @param l		리스트 뷰
	 * @param v		현재 선택된 뷰
	 * @param position 클릭 위치
	 * @param id	항목의 id
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only when setActionModeCount returns false does a tap clear the checks and play; when it
		// returns true, nothing more happens here.
		if (!mActionModeHelper.setActionModeCount()) {
			mListView.clearChoices();
			mAdapter.notifyDataSetChanged();
			playAudio(position);
		}
	}

	/**
	 * Play music with audioplayer
	 *
	 * @param position The position will play
	 */
	protected void playAudio(int position) {
		// Playback restarts only if this key differs from the current song. If AudioService or its
		// current song is missing, the comparison throws and the catch starts playback anyway.
		try {
			String key = mAdapter.getItem(position);
			if (!key.equals(AudioService.getInstance().getCurrentSong().getKey())) {
				startService(position);
			}
		} catch (Exception e) {
			startService(position);
		}
		CastService castService = CastService.get();
		// The player screen opens unless a prepared cast session exists.
		if (castService == null || !castService.isPrepared()) {
			Intent intent = new Intent(mActivity, AudioPlayback.class);
			startActivity(intent);
		}
	}

	private void startService(int position) {
		// The whole visible list becomes the queue in adapter order, starting at the tapped
		// position. For example, with five rows and position 2, playback starts at the third key
		// and all five keys are queued.
		int count = mAdapter.getCount();
		ArrayList<String> keys = new ArrayList<String>(count);
		for (int i = 0; i < count; i++) {
			keys.add(mAdapter.getItem(i));
		}
		mDefaultMediaAction.playSongs(keys, position);
	}

	/*
	 * 현재 리스트 선택항목의 key 반환
	 * @return 선택된 항목의 key값
	 */
	private ArrayList<String> getCheckedSongKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		// The array can hold entries for positions that were unchecked, so each value is tested;
		// the loop index i walks the entries, and keyAt(i) gives the list position.
		SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
		assert checkedItemPositions != null;
		for (int i = 0; i < checkedItemPositions.size(); i++) {
			int position = checkedItemPositions.keyAt(i);
			if (checkedItemPositions.get(position)) {
				String key = mAdapter.getItem(position);
				keys.add(key);
			}
		}
		return keys;
	}

	/*
	 * 로컬 브로드캐스트 수신
	 */
	private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioService.NOTIFY_STATE_CHANGE.equals(action)) {
				AudioService service = AudioService.getInstance();
				if (service != null) {
					// Redraws the rows so that the playing state shown on them follows the audio
					// service.
					mAdapter.notifyDataSetChanged();
				}
			} else if (DataService.ACTION_DATA_CHANGED.equals(action)) {
				try {
					// mLoader stays null until onServiceConnected runs, so a data-change broadcast
					// that arrives earlier throws here and is ignored.
					mLoader.forceLoad();
				} catch (NullPointerException e) {
					// ignore
				}
			} else if (DownloadService.QUEUE_CHANGE.equals(action)) {
				// Redraws the rows so that download-queue state stays current.
				mAdapter.notifyDataSetChanged();
			}
		}
	};
}
