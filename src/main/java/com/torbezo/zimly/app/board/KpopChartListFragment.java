/*
 * Shows a ranked list of chart movies with thumbnails, scores and medals, and connects each row to
 * a shared PlayerService. A new list from setMovieList is copied into mUTMovies, scored and
 * redrawn, and a ThumbnailAsyncTask then downloads missing thumbnails into the same movie objects.
 * Row taps, context-menu choices and local broadcasts feed the service and refresh the adapter.
 * While a movie from this list plays, the service's GL surface is placed inside the current row's
 * thumbnail frame; scrolling removes it, and it is re-attached once scrolling settles.
 * mIsPlayingList records whether the service playlist equals this list, and most click and render
 * paths branch on it.
 */
package com.torbezo.zimly.app.board;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbezo.swplayer.NomadSWPlayer.MODE;
import com.tortetro.zimly.ui.HomeActivity;
import com.torbezo.zimly.R;
import com.torbezo.zimly.app.MultiContextGroupHolder;
import com.torbezo.zimly.app.PlayerService;
import com.torbezo.zimly.app.PlayerService.PlayerState;
import com.torbezo.zimly.content.KpopChartDBOpenHelper;
import com.torbezo.zimly.content.PlayList.RepeatMode;
import com.torbezo.zimly.content.SocialMovieProvider.UTMovie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class KpopChartListFragment extends ListFragment implements OnClickListener, OnScrollListener {

	public static final String ARG_MOVIES = "ARG_MOVIES";
	public static final int CURRENT_MOVIE_NONE = -1;
	
	/**
	 * Item ids for the context menu; onContextItemSelected switches on them, so they must stay
	 * distinct.
	 */
	static final int CONTEXT_MENU_PLAY_ONE = 0;
	static final int CONTEXT_MENU_PLAY_ALL = 1;
	static final int CONTEXT_MENU_ADD_TO_FAVORITE = 2;
	
	private PlayerService mPlayerService;
	private final ArrayList<UTMovie> mUTMovies = new ArrayList<UTMovie>();
	private SocialAdapter mSocialAdapter;
	
	private ThumbnailAsyncTask mThumbnailAsyncTask;
	
	/**
	 * Row the user last opened in the full player, or -1; it is highlighted and scrolled to when
	 * the list is reloaded.
	 */
	private int mCurrentOpenMovieGroup = -1;
	
	private boolean mIsPlayingList = false;
	/**
	 * True once the player surface is attached to the current row; getView attaches it only while
	 * this is false, so clearing it forces a re-attach on the next redraw.
	 */
	private boolean mIsSurfaceSync = false;
	
	private BroadcastReceiver mLocalPlayerBroadcastReceiver;
	
	/**
	 * Menu group issued by the host activity, so this fragment handles only its own context-menu
	 * items; it stays -1 if the activity does not implement MultiContextGroupHolder.
	 */
	int mContextGroup = -1;
	
	/**
	 * Indexed by dailyRank 0 to 2 in getView; any other rank falls back to a numbered badge.
	 */
	private static final int[] MEDAL_DRAWABLES = {
		R.drawable.rk_ic_gm, 
		R.drawable.rk_ic_sm,
		R.drawable.rk_ic_bm
	};
	
	/**
	 * Last first-visible row and last scroll state, used by onScrollStateChanged to tell a fling
	 * that did not move the list.
	 */
	int mPreviousFirstVisibleItem = -1;
	int mPreviousScrollState = -1;
	
	/**
	 * Besides redrawing, restarts thumbnail loading: any running task is cancelled and a new one
	 * gets a copy of the list, so later changes to mUTMovies do not touch its iteration, though
	 * both lists hold the same movie objects.
	 */
	public void notifyDataSetChanged() {
		mSocialAdapter.notifyDataSetChanged();
		if(mThumbnailAsyncTask != null)
			mThumbnailAsyncTask.cancel(true);
		
		mThumbnailAsyncTask = new ThumbnailAsyncTask();
		mThumbnailAsyncTask.execute(new ArrayList<UTMovie>(mUTMovies));
	}
	
	public void notifyDataSetInvalidated() {
		mSocialAdapter.notifyDataSetInvalidated();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSocialAdapter = new SocialAdapter(getActivity());

		setEmptyText("No Recommended Movie");
		setListAdapter(mSocialAdapter);
		setHasOptionsMenu(true);
		setListShown(false);

		// After re-creation the list saved in onSaveInstanceState is restored and rescored; with
		// no saved state the list stays hidden until setMovieList is called.
		if (savedInstanceState != null) {
			final ArrayList<UTMovie> movies = savedInstanceState.getParcelableArrayList(ARG_MOVIES);
			setMovieList(movies);
		}
		
		try {
			mContextGroup = ((MultiContextGroupHolder)getActivity()).issueContextGroupId();
		} catch(ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager mBroadcastManager;
		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		
		// Loading, play and favorite-change events only redraw rows, so the highlight, progress
		// bar and favorite marker follow the player and the database.
		mLocalPlayerBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if("BROADCAST_PLAYER_INIT".equals(intent.getAction())) {
					 
				} else if("BROADCAST_PLAYER_LOADING".equals(intent.getAction())) {
					mSocialAdapter.notifyDataSetChanged();
				} else if("BROADCAST_PLAYER_PLAY".equals(intent.getAction())) {
					mSocialAdapter.notifyDataSetChanged();
				} else if("KpopFavoriteChanged".equals(intent.getAction())) {
					mSocialAdapter.notifyDataSetChanged();
				}
			}
			
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BROADCAST_PLAYER_INIT");
		intentFilter.addAction("BROADCAST_PLAYER_LOADING");
		intentFilter.addAction("BROADCAST_PLAYER_PLAY");
		intentFilter.addAction("BROADCAST_PLAYER_PAUSE");
		intentFilter.addAction("KpopFavoriteChanged");
		mBroadcastManager.registerReceiver(mLocalPlayerBroadcastReceiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		// Unregistering matches the registration in onCreate; without it the manager would keep a
		// reference to this fragment after it is destroyed.
		if(mLocalPlayerBroadcastReceiver != null)
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalPlayerBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The service's playlist may have changed while this fragment was paused, so the match is
		// checked again before the rows are redrawn.
		if(mPlayerService != null && mUTMovies != null && mUTMovies.size() != 0) {
			mIsPlayingList = mPlayerService.checkPlayListEqual(mUTMovies);
			mSocialAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(ARG_MOVIES, mUTMovies);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView lv = getListView();
		lv.setSelector(R.drawable.bg_list_selector);
		lv.setOnScrollListener(this);
		lv.setItemsCanFocus(true);
		registerForContextMenu(lv);
	}

	public void setCurrentMovieByIndex(int index) {
		// Only the row at this index may host the player surface; getView removes the surface from
		// every other row.
		mCurrentMovieIndex = index;
		((SocialAdapter)getListAdapter()).notifyDataSetChanged();
	}

	public void setMovieList(final ArrayList<UTMovie> movies) {
		if (movies != null) {
			mUTMovies.clear();
			mUTMovies.addAll(movies);
			setListShown(true);
			if(mPlayerService!=null)
				mIsPlayingList = mPlayerService.checkPlayListEqual(mUTMovies);
			
			// Scores are mapped through a logistic curve around the list average. For example,
			// with an average of 100, a raw score of 100 gives 9.5 - 6.5/(1+e^0) = 6.25, a raw
			// score of 0 gives about 4.75, and very high scores approach 9.5, so values stay
			// between 3.0 and 9.5.
			int scoreSum = 0;
			
			for(UTMovie m: mUTMovies)
				scoreSum += m.retweetRawScore;
			
			// For an empty list this is NaN, but the loop below then has no movie to apply it to.
			float avgScore = scoreSum / (float)movies.size();
			
			for(UTMovie m: mUTMovies)
				m.retweetModifiedScore = 9.5-6.5*(1/(1+Math.exp((m.retweetRawScore-avgScore)/avgScore)));
			
			notifyDataSetChanged();
			
			// Brings the playing song into view; otherwise the row last opened in the full player
			// is brought back.
			if(mIsPlayingList) {
				int position = mPlayerService.getCurrentSongIndex();
				getListView().setSelectionFromTop(position, 0);
			}
			else if(mCurrentOpenMovieGroup != -1){
				getListView().setSelectionFromTop(mCurrentOpenMovieGroup, 0);
			}
		}
	}
	
	/**
	 * Must be called before rows can play; it also restores the open row from the service's group
	 * id, so that row stays highlighted after the fragment is re-created.
	 */
	public void setPlayerService(PlayerService service) {
		mPlayerService = service;
		mIsPlayingList = mPlayerService.checkPlayListEqual(mUTMovies); 
		mCurrentOpenMovieGroup = mPlayerService.getGroupId();
	}
	
	@Override
	public void onClick(View v) {
		
		// Clicks are ignored while the service is loading, so a second tap cannot start another
		// load over the first.
		if(mPlayerService != null && mPlayerService.getState() == PlayerState.LOADING)
			return;
		mIsSurfaceSync = false;
		
		if (v.getId() == R.id.thumbnailFrame) {
			if(mPlayerService == null)
				return;
			
			int position = (Integer)v.getTag();
			// A different row, or one that is not playing, first stops the service and switches to
			// repeat-all; a tap on the playing row goes to togglePlaying unchanged, which then
			// stops it.
			if(mPlayerService.getState() != PlayerState.PLAYING || mPlayerService.getCurrentSongIndex() != position) {
				mPlayerService.setRepeatMode(RepeatMode.ALL);
				mPlayerService.stop();
			}
			
			togglePlaying(position);
		} else if (v.getId() == R.id.title) {
			if(mPlayerService == null || mPlayerService.getState() == PlayerState.LOADING) {
				return;
			}
			
			int position = (Integer)v.getTag();
			UTMovie currentSong = null;
			
			// The service's current song is looked up by index; an index outside its playlist is
			// caught, and the row is then opened as a new movie.
			if(mPlayerService != null && mPlayerService.getPlayList() != null) {
				try {
					currentSong = (UTMovie) mPlayerService.getPlayList().get(mPlayerService.getCurrentSongIndex());
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}

			mCurrentOpenMovieGroup = position;
			// If the list is not playing in place and the service already holds this row's movie,
			// the full player is resumed instead of restarting the movie.
			if(!mIsPlayingList && currentSong != null && currentSong.equals(mSocialAdapter.getItem(position))) {
				Intent intent = new Intent(getActivity(), SocialPlayerActivity.class);
				intent.setAction("ACTION_RESUME");
				startActivity(intent);
			} else {
				mPlayerService.stop();
				mPlayerService.setGroupId(mCurrentOpenMovieGroup);
				
				UTMovie mv = mSocialAdapter.getItem(position);
				
				Intent intent = new Intent(getActivity(), SocialPlayerActivity.class);
				intent.setAction("ACTION_START");
				intent.putExtra("EXTRA_MOVIE", mv);
				
				startActivity(intent);
			}
		} else if (v.getId() == R.id.contextButton) {
			v.showContextMenu();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info;
		try {
			// Context menus opened from the list carry AdapterContextMenuInfo; any other menu info
			// is dropped and no items are added.
			info = (AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			e.printStackTrace();
			return;
		}
		UTMovie movie = mSocialAdapter.getItem(info.position);

		menu.setHeaderTitle(movie.artist);
		menu.add(mContextGroup, CONTEXT_MENU_ADD_TO_FAVORITE, 0, getString(R.string.add_to_playlist));
		menu.add(mContextGroup, CONTEXT_MENU_PLAY_ONE, 0, getString(R.string.play_one));
		menu.add(mContextGroup, CONTEXT_MENU_PLAY_ALL, 0, getString(R.string.play_all));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Items from other groups are left alone, and false is returned in every case, so the
		// selection is also offered to other handlers.
		if(item.getGroupId() == mContextGroup) {
			AdapterContextMenuInfo contextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
			
			switch(item.getItemId()) {
			case CONTEXT_MENU_PLAY_ONE:
			case CONTEXT_MENU_PLAY_ALL:
				if(mPlayerService != null && mPlayerService.getState() == PlayerState.LOADING)
					return false;
				mIsSurfaceSync = false;
				
				if(mPlayerService == null)
					break;
				
				// Repeat mode is set only when starting a different or stopped row: play-one sets
				// ONE, play-all sets ALL. Choosing either for the row already playing leads to
				// togglePlaying stopping it.
				if(mPlayerService.getState() != PlayerState.PLAYING || mPlayerService.getCurrentSongIndex() != contextMenuInfo.position) {
					
					if(item.getItemId() == CONTEXT_MENU_PLAY_ONE) {
						mPlayerService.setRepeatMode(RepeatMode.ONE);
					} else if(item.getItemId() == CONTEXT_MENU_PLAY_ALL) {
						mPlayerService.setRepeatMode(RepeatMode.ALL);
					}
					
					mPlayerService.stop();
				}
				
				togglePlaying(contextMenuInfo.position);
				break;
				
			case CONTEXT_MENU_ADD_TO_FAVORITE:
				UTMovie movie = mUTMovies.get(contextMenuInfo.position);
				
				KpopChartDBOpenHelper dbOpenHelper = new KpopChartDBOpenHelper(getActivity());
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
				Cursor check = db.query("favorite", null, "video_id = ?", new String[]{movie.videoId}, null, null, null);
				
				// A movie is inserted only if its video id is not yet in the favorite table; the
				// broadcast then lets every listener, this fragment included, redraw its favorite
				// markers.
				if(check.getCount() == 0) {
					ContentValues values = new ContentValues();
					values.put("title", movie.artist);
					values.put("thumbnail_url", movie.thumbnailUrl);
					values.put("video_id", movie.videoId);
					values.put("numretweet", movie.totalCount);
					
					db.insert("favorite", null, values);
					
					db.close();
					dbOpenHelper.close();
					
					LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
					
					Intent brIntent = new Intent("KpopFavoriteChanged");
					
					manager.sendBroadcast(brIntent);	
				}
				break;
			}
		}
		
		return false;
	}
	
	/**
	 * With the tapped row playing, playback stops; otherwise this list becomes the service
	 * playlist if it is not one already, and the row starts. The open-row state is cleared because
	 * the list now plays in place.
	 */
	private void togglePlaying(int position) {
		if(mPlayerService.getState() == PlayerState.PLAYING &&
				mPlayerService.getCurrentSongIndex() == position) {
			// Pause the playing song.
			mPlayerService.pause();
			mPlayerService.stop();
			notifyDataSetChanged();
		} else {
			if(!mIsPlayingList) {
				mPlayerService.clearPlayList();
				mPlayerService.addAllToPlayList(mUTMovies);
				mCurrentOpenMovieGroup = -1;
				mIsPlayingList = true;
			}
			
			mPlayerService.setResolution(MODE.YOUTUBE_HTTP_176x144_fps12);
			// Set a returning position when end of playlist
			TaskStackBuilder tsBuilder = TaskStackBuilder.from(mPlayerService);
			tsBuilder.addParentStack(HomeActivity.class);
			tsBuilder.addNextIntent(new Intent(mPlayerService, HomeActivity.class));
			tsBuilder.addNextIntent(new Intent(mPlayerService, getActivity().getClass()));
			PendingIntent pdIntent = tsBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mPlayerService.setReturningPoint(pdIntent);
			mPlayerService.setCurrentSong(position);
			// Group -1 tells the service that no single row is open, which matches
			// mCurrentOpenMovieGroup being cleared.
			mPlayerService.setGroupId(-1);
			mCurrentMovieIndex = position;
		}	
		mSocialAdapter.notifyDataSetChanged();
	}
	
	private final class SocialAdapter extends BaseAdapter {
		private Context mContext;

		public SocialAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public int getCount() {
			// Reads the fragment's live list directly, so callers must notify the adapter after
			// changing mUTMovies.
			return mUTMovies == null ? 0 : mUTMovies.size();
		}

		@Override
		public UTMovie getItem(int position) {
			return mUTMovies == null ? null : mUTMovies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		@SuppressLint("DefaultLocale")
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// New rows get a view holder and have the fragment as click listener, so onClick reads
			// the row position from each clicked view's tag.
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View newRowItem = inflater.inflate(R.layout.row_thumbnail_playable_movie, parent, false);
				SocialViewHolder newHolder = new SocialViewHolder();
				
				newHolder.thumbnail = (ImageView) newRowItem.findViewById(R.id.thumbnail);
				newHolder.thumbnailFrame = (FrameLayout) newRowItem.findViewById(R.id.thumbnailFrame);
				newHolder.thumbnailFrame.setOnClickListener(KpopChartListFragment.this);
				newHolder.isPlayingMark = (ImageView) newRowItem.findViewById(R.id.isPlayingMark);
				newHolder.progressBar = (ProgressBar) newRowItem.findViewById(R.id.thumbnailProgress);
				newHolder.medalIcon = (TextView) newRowItem.findViewById(R.id.medal);
				newHolder.title = (TextView) newRowItem.findViewById(R.id.title);
				newHolder.title.setOnClickListener(KpopChartListFragment.this);
				newHolder.score = (TextView) newRowItem.findViewById(R.id.score);
				
				Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DS-DIGI.TTF");
				
				newHolder.score.setTypeface(tf);
				
				newHolder.contextButton = (ImageButton)newRowItem.findViewById(R.id.contextButton);
				newHolder.contextButton.setOnClickListener(KpopChartListFragment.this);
				
				newRowItem.setTag(newHolder);
				convertView = newRowItem;
			}

			final SocialViewHolder holder = (SocialViewHolder) convertView.getTag();
			final UTMovie movie = getItem(position);
			
			// Remove surface from other view group and detach Callback
			if(holder.thumbnailFrame.getChildAt(0) instanceof GLSurfaceView) {
				holder.thumbnailFrame.removeViewAt(0);
				mPlayerService.removeDisplay();
			}
			
			// Tags are reset on every bind because recycled views keep the previous position.
			holder.thumbnailFrame.setTag(Integer.valueOf(position));
			holder.contextButton.setTag(Integer.valueOf(position));
			holder.thumbnail.setVisibility(View.VISIBLE);
			
			if(movie.thumbnail == null) {
				holder.thumbnail.setImageDrawable(null);
			} else
				holder.thumbnail.setImageDrawable(movie.thumbnail);
			
			// Detach the player surface from rows other than the current movie
			if((Integer)holder.thumbnailFrame.getTag() != mCurrentMovieIndex) {
				if(mPlayerService != null) {
					GLSurfaceView surface = (GLSurfaceView) holder.thumbnailFrame.findViewWithTag("player_surface");
					if(surface != null) {
						holder.thumbnailFrame.removeView(surface);
						mPlayerService.removeDisplay();
					}
				}
			}
			
			// If the current movie has scrolled off screen its surface is gone, so the flag is
			// cleared and the surface is re-attached when the row comes back.
			if(getListView().getFirstVisiblePosition() > mCurrentMovieIndex || getListView().getLastVisiblePosition() < mCurrentMovieIndex)
				mIsSurfaceSync = false;

			// The playing row gets the highlighted frame; while playing, its thumbnail is hidden
			// and the surface is attached once, and while loading a progress bar shows instead.
			if(mIsPlayingList && (mPlayerService != null) && (mPlayerService.getCurrentSongIndex() == position)) {
				Drawable bg = getResources().getDrawable(R.drawable.bg_list_item_highlighted);
				holder.thumbnailFrame.setBackgroundDrawable(bg);
				if(mPlayerService.getState() == PlayerState.PLAYING) {
					holder.progressBar.setVisibility(View.GONE);
					
					if(!mIsSurfaceSync) {
						holder.thumbnail.setVisibility(View.GONE);
						mPlayerService.setPlaySurface(holder.thumbnailFrame, null);
						mPlayerService.regenerateSurface();
						mIsSurfaceSync = true;
					}
				}
				else if(mPlayerService.getState() == PlayerState.LOADING) {
					holder.progressBar.setVisibility(View.VISIBLE);
				}
				if(position%2 == 0)
					convertView.setBackgroundResource(R.drawable.bg_list_selector_even);
				else
					convertView.setBackgroundResource(R.drawable.bg_list_selector_odd);
			} else {
				// For rows that are not playing in place, the row last opened in the full player
				// gets the highlighted background and the rest alternate even and odd.
				if(mCurrentOpenMovieGroup == position) {
					convertView.setBackgroundResource(R.drawable.bg_list_item_highlighted);
				} else if(position%2 == 0) {
					convertView.setBackgroundResource(R.drawable.bg_list_selector_even);
				} else {
					convertView.setBackgroundResource(R.drawable.bg_list_selector_odd);
				}
				Drawable bg = getResources().getDrawable(R.drawable.bg_roundrect_black);
				holder.thumbnailFrame.setBackgroundDrawable(bg);
				holder.thumbnail.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
				if(movie.thumbnail == null) {
					holder.thumbnail.setImageDrawable(null);
				} else
					holder.thumbnail.setImageDrawable(movie.thumbnail);
			}
			
			final int rank = getItem(position).dailyRank;
			
			// Ranks 0 to 2 show a medal with no text; others show the row number, so row 7 shows
			// "8".
			if(rank>=0 && rank<3) {
				holder.medalIcon.setVisibility(View.VISIBLE);
				holder.medalIcon.setBackgroundResource(MEDAL_DRAWABLES[rank]);
				holder.medalIcon.setText(null);
			} else {
				holder.medalIcon.setVisibility(View.VISIBLE);
				holder.medalIcon.setBackgroundResource(R.drawable.rk_ic_nm);
				holder.medalIcon.setText(String.valueOf(position + 1));
			}
			
			holder.title.setText(movie.artist);
			holder.title.setTag(Integer.valueOf(position));
			
			// Grouping puts separators every three digits, so 1234567 shows as "1,234,567 views"
			// in an English locale.
			DecimalFormat df = new DecimalFormat("#,###");
			String viewCountString = df.format(movie.totalCount) + " views";
			
			((TextView)convertView.findViewById(R.id.viewCount)).setText(viewCountString);
			
			// The score is shown with one decimal in the default locale, so 6.25 becomes "6.3".
			viewCountString = String.format("%1.1f", movie.retweetModifiedScore);
			holder.score.setText(viewCountString);
			
			// The favorite table is queried for every bound row so the marker reflects the latest
			// inserts.
			KpopChartDBOpenHelper dbOpenHelper = new KpopChartDBOpenHelper(mContext);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
			Cursor cs = db.query("favorite", null, "video_id = ?", new String[]{movie.videoId}, null, null, null);
			
			if(cs.getCount() != 0) {
				convertView.findViewById(R.id.favoriteToggle).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.favoriteToggle).setVisibility(View.INVISIBLE);
			}
			
			cs.close();
			db.close();
			dbOpenHelper.close();
			
			return convertView;
		}

	}
	
	/**
	 * Caches each row's child views, so getView does not search the layout again on every bind.
	 */
	private static final class SocialViewHolder {
		ImageView thumbnail;
		FrameLayout thumbnailFrame;
		ImageView isPlayingMark;
		ProgressBar progressBar;
		TextView medalIcon;
		TextView title;
		ImageButton contextButton;
		TextView score;
	}

	private class ThumbnailAsyncTask extends AsyncTask<List<UTMovie>, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(List<UTMovie>... params) {
			final List<UTMovie> list = params[0];
			
			if(list == null)
				return null;
			
			// The index advances before any skip, so each published position matches the movie's
			// row in the list handed to the task.
			synchronized(list) {
				int i = 0;
				KpopChartDBOpenHelper dbOpener = new KpopChartDBOpenHelper(getActivity());
				SQLiteDatabase db = dbOpener.getWritableDatabase();
				
				for (final UTMovie m: list) {
					// Row index of this movie in the list
					final int position = i++;
					try {
						if (m.thumbnailUrl ==null || m.thumbnailUrl.trim().equals("")) {
							return null;
						}
						
						// Movies that already have a thumbnail are not fetched again, which makes
						// restarting the task cheap.
						if(m.thumbnail != null)
							continue;
						
						final Bitmap bm = BitmapFactory.decodeStream((((HttpURLConnection)new URL(m.thumbnailUrl).openConnection()).getInputStream()));
						if(bm == null)
							continue;
						
						ContentValues values = new ContentValues();
						
						ByteArrayOutputStream  baos = new ByteArrayOutputStream();
						// The image is stored as PNG bytes in the cache table under its video id,
						// and the drawable is set on the shared movie object so later binds show
						// it.
						bm.compress(CompressFormat.PNG, 100, baos);
						
						byte[] bytes = baos.toByteArray();
						values.put("thumbnail", bytes);
						
						db.update("cache", values, "video_id=?", new String[]{m.videoId});
						
						BitmapDrawable bdr = new BitmapDrawable(bm);
						
						m.thumbnail = bdr;
						
						publishProgress(position, bdr);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				db.close();
				dbOpener.close();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// Updates after the fragment stops being resumed are dropped, since the list view may
			// not be usable then.
			if(!isResumed()) 
				return;
			
			int position = (Integer)values[0];
			int first = getListView().getFirstVisiblePosition();
			int last = getListView().getLastVisiblePosition();
			// Only visible rows are updated; others get the thumbnail from the movie object when
			// next bound. For example, with row 5 first on screen, position 7 is child 2.
			if(position < first || position > last)
				return;
			
			SocialViewHolder holder = (SocialViewHolder)getListView().getChildAt(position - first).getTag();
			holder.thumbnail.setImageDrawable((Drawable)values[1]);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
		}

	}
	
	/**
	 * Row whose thumbnail frame may host the player surface; CURRENT_MOVIE_NONE means none.
	 */
	private int mCurrentMovieIndex = CURRENT_MOVIE_NONE;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mPreviousFirstVisibleItem = firstVisibleItem;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Detect fling
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE || (scrollState == OnScrollListener.SCROLL_STATE_FLING && 
			mPreviousScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && 
			mPreviousFirstVisibleItem == getListView().getFirstVisiblePosition())) {
			mIsSurfaceSync = false;
			
			mSocialAdapter.notifyDataSetChanged();
			
		} else if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			// Setting the flag stops getView from re-attaching the surface mid-scroll, and the
			// loop below takes it out of each visible row and shows the thumbnail again.
			mIsSurfaceSync = true;
			// Remove all surface views when user begin scrolling for performance
			final ListView lv = getListView();
			
			int childCount = lv.getChildCount();
			
			for(int i=0; i<childCount; i++) {
				ViewGroup row = (ViewGroup)lv.getChildAt(i);
				View surface = row.findViewWithTag("player_surface");
				if(surface != null) {
					row.removeView(surface);
					((SocialViewHolder)row.getTag()).thumbnail.setVisibility(View.VISIBLE);
				}
			}
		}
		// Stored so the next state change can tell a fling that follows a touch scroll.
		mPreviousScrollState = scrollState;
	}
}
