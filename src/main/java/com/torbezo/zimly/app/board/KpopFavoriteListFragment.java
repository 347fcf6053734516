/*
 * Shows the user's favorite movies from a local SQLite "favorite" table as a numbered list, and
 * hands them to a bound PlayerService for playback. ReloadTask reads the table off the main thread
 * and passes the rows to setMovieList. setMovieList refills mUTMovies, restarts ThumbnailAsyncTask
 * to download missing images into the "cache" table, and checks whether the service already plays
 * this same list. mIsPlayingList and mCurrentOpenMovieGroup decide which row SocialAdapter marks
 * as playing or highlighted. A "KpopFavoriteChanged" local broadcast triggers a reload, player
 * broadcasts redraw the rows, and setPlayerService must run before any row is clicked or the
 * context menu is used.
 */
package com.torbezo.zimly.app.board;

import android.app.Activity;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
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
import com.torbezo.zimly.content.SocialMovieProvider;
import com.torbezo.zimly.content.SocialMovieProvider.UTMovie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class KpopFavoriteListFragment extends ListFragment
{
	/**
	 * Bundle key under which onSaveInstanceState stores mUTMovies and onActivityCreated reads them
	 * back.
	 */
	public static final String ARG_MOVIES = "ARG_MOVIES";
	/**
	 * Means no row is opened; it is stored in mCurrentOpenMovieGroup and passed to the service as
	 * group id when the whole list starts playing.
	 */
	public static final int CURRENT_MOVIE_NONE = -1;
	
	/**
	 * Set in onActivityCreated; both background tasks open the database with it, so that callback
	 * must have run first.
	 */
	Activity mParentActivity;
	
	/**
	 * Menu item ids that onContextItemSelected switches on; PLAY_ONE and PLAY_ALL share one branch
	 * and differ only in the repeat mode set.
	 */
	static final int CONTEXT_MENU_PLAY_ONE = 0;
	static final int CONTEXT_MENU_PLAY_ALL = 1;
	static final int CONTEXT_MENU_REMOVE_FROM_FAVORITE = 2;
	
	
	/**
	 * The single thumbnail task kept; notifyDataSetChanged cancels it before starting a new one.
	 */
	private ThumbnailAsyncTask mThumbnailAsyncTask;
	private SocialAdapter mSocialAdapter;
	/**
	 * Final and never reassigned, so setMovieList clears and refills it in place, and the adapter
	 * reads it directly for count and rows.
	 */
	private final ArrayList<SocialMovieProvider.UTMovie> mUTMovies = new ArrayList<SocialMovieProvider.UTMovie>();
	/**
	 * Row the user last opened with a plain click, or CURRENT_MOVIE_NONE; setPlayerService seeds
	 * it from the service's group id so the highlight comes back after recreation.
	 */
	private int mCurrentOpenMovieGroup = CURRENT_MOVIE_NONE;
	private boolean mIsPlayingList = false;
	private PlayerService mPlayerService;
	/**
	 * Reloads the list from the database on "KpopFavoriteChanged"; registered in
	 * onActivityCreated.
	 */
	private BroadcastReceiver mChageBroadcastReceiver;
	/**
	 * Redraws rows on player state broadcasts; registered in onCreate.
	 */
	private BroadcastReceiver mLocalPlayerBroadcastReceiver;
	
	/**
	 * Context menu group from the host activity; it stays -1 if the host is not a
	 * MultiContextGroupHolder, and onContextItemSelected ignores items of any other group.
	 */
	int mContextGroup = -1;

	public KpopFavoriteListFragment()
	{
		super();
	}	
	
	// 새로 데이터가 들어왔음을 알리고 썸네일을 다시 불러온다.
	public void notifyDataSetChanged()
	{
		// Rows are redrawn first, then the thumbnail fetch restarts for the current list.
		mSocialAdapter.notifyDataSetChanged();

		if (mThumbnailAsyncTask != null)
		{
			// cancel(true) may interrupt a download in progress; the new task walks the list from
			// the start but skips movies that already hold a thumbnail.
			mThumbnailAsyncTask.cancel(true);
		}
		
		mThumbnailAsyncTask = new ThumbnailAsyncTask();
		// The copied list holds the same UTMovie objects, so thumbnails set in the background are
		// seen by the adapter too.
		mThumbnailAsyncTask.execute(new ArrayList<UTMovie>(mUTMovies));
	}
	
	// 데이터가 무효화되었음을 알린다.
	public void notifyDataSetInvalidated()
	{
		// Unlike notifyDataSetChanged, this starts no thumbnail fetch.
		mSocialAdapter.notifyDataSetInvalidated();
	}
	
	// scroll to the item playing now, or to the opened item
	private void moveToSelectedItem()
	{
		// While the service plays this list, its current index is the row to show; otherwise the
		// opened row is used, and only while the fragment is visible.
		if (mIsPlayingList) 
		{
			int itemIndex = mPlayerService.getCurrentSongIndex();
			getListView().setSelectionFromTop(itemIndex, 0);
		}
		else if (mCurrentOpenMovieGroup != CURRENT_MOVIE_NONE
				&& isVisible())
		{
			//다른 영화 항목을 선택해서 하일라이트가 다른 영화로 옮겨 졌습니다.
			getListView().setSelectionFromTop(mCurrentOpenMovieGroup, 0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mParentActivity = getActivity();
		
		// Any "KpopFavoriteChanged" broadcast, including the one sent after a removal here,
		// reloads from the database.
		mChageBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				new ReloadTask().execute((Object) null);
			}
		};

		// Created before the restore below, because setMovieList notifies this adapter.
		mSocialAdapter = new SocialAdapter(getActivity());

		// A saved list is applied at once so rows exist without waiting for a reload.
		if (savedInstanceState != null)
		{
			ArrayList<UTMovie> stateMovies = savedInstanceState.getParcelableArrayList(ARG_MOVIES);

			setMovieList(stateMovies);
		}
		
		setEmptyText("No Recommended Movie");		
		setListAdapter(mSocialAdapter);
		setHasOptionsMenu(true);
		// Runs after the restore, so even a restored list stays hidden until a later setMovieList
		// call made while the fragment is visible.
		setListShown(false);
		
		try
		{
			// If the host does not implement MultiContextGroupHolder the exception is only logged
			// and mContextGroup keeps -1.
			mContextGroup = ((MultiContextGroupHolder) getActivity()).issueContextGroupId();
		}
		catch(ClassCastException e)
		{
			e.printStackTrace();
		}
	
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("KpopFavoriteChanged");
		localBroadcastManager.registerReceiver(mChageBroadcastReceiver, intentFilter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Paired with the unregisterReceiver call in onDestroy.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		mLocalPlayerBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent)
			{
				if ("BROADCAST_PLAYER_INIT".equals(intent.getAction()))
				{
				}
				else if ("BROADCAST_PLAYER_LOADING".equals(intent.getAction()))
				{
					// Loading and play broadcasts redraw rows so the current row's spinner follows
					// the player state; init and pause change nothing here.
					mSocialAdapter.notifyDataSetChanged();
				}
				else if ("BROADCAST_PLAYER_PLAY".equals(intent.getAction()))
				{
					mSocialAdapter.notifyDataSetChanged();
				}
				else if ("BROADCAST_PLAYER_PAUSE".equals(intent.getAction()))
				{
				}
			}
		};

		IntentFilter broadcastIntentFilter = new IntentFilter();
		broadcastIntentFilter.addAction("BROADCAST_PLAYER_INIT");
		broadcastIntentFilter.addAction("BROADCAST_PLAYER_LOADING");
		broadcastIntentFilter.addAction("BROADCAST_PLAYER_PLAY");
		broadcastIntentFilter.addAction("BROADCAST_PLAYER_PAUSE");
		
		localBroadcastManager.registerReceiver(mLocalPlayerBroadcastReceiver, broadcastIntentFilter);
	}

	@Override
	public void onDestroy()
	{
		// Both receivers are released with the fragment, so a destroyed page no longer reloads or redraws.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.unregisterReceiver(mLocalPlayerBroadcastReceiver);
		localBroadcastManager.unregisterReceiver(mChageBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{		
		// A click while the player is loading is ignored.
		if (mPlayerService.getState() == PlayerState.LOADING)
		{
			return;
		}
		
		UTMovie currentSong = null;
		
		// Looks up the service's current song; an index outside the playlist is logged and leaves
		// currentSong null.
		if (mPlayerService != null && mPlayerService.getPlayList() != null)
		{
			try
			{
				currentSong = (UTMovie) mPlayerService.getPlayList().get(mPlayerService.getCurrentSongIndex());
			}
			catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
		}

		// Stored before the player starts, so the clicked row is highlighted and scrolled to on
		// return.
		mCurrentOpenMovieGroup = position;
		
		// 현재 재생 중이거나 일시 정지 된 경우
		if (!mIsPlayingList && currentSong != null && currentSong.equals(mSocialAdapter.getItem(position)))
		{
			Intent intent = new Intent(getActivity(), SocialPlayerActivity.class);
			intent.setAction("ACTION_RESUME");
			
			startActivity(intent);
		}
		else
		{
			// Otherwise playback stops and the row position becomes the service's group id, which
			// setPlayerService later reads back.
			mPlayerService.stop();
			mPlayerService.setGroupId(mCurrentOpenMovieGroup);
			
			UTMovie mv = mSocialAdapter.getItem(position);
			
			Intent intent = new Intent(getActivity(), SocialPlayerActivity.class);
			intent.setAction("ACTION_START");
			// The player activity receives just this movie; the service playlist is not replaced
			// on this path.
			intent.putExtra("EXTRA_MOVIE", mv);
			
			startActivity(intent);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (mPlayerService != null)
		{
			// An empty list has nothing to compare; otherwise the playing flag is refreshed, as
			// playback may have changed while the fragment was paused.
			if (mUTMovies == null || mUTMovies.size() == 0)
			{
			}
			else
			{
				mIsPlayingList = mPlayerService.checkPlayListEqual(mUTMovies);
				mSocialAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onActivityCreated under the same key.
		outState.putParcelableArrayList(ARG_MOVIES, mUTMovies);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		ListView lv = getListView();
		lv.setSelector(R.drawable.bg_list_selector);
		lv.setItemsCanFocus(true);
		// Gives every row the long-press menu built in onCreateContextMenu.
		registerForContextMenu(lv);		
	}	

	// 사용자가 선택한 리스트 아이템
	public void setCurrentMovieByIndex(int index)
	{
		((SocialAdapter) getListAdapter()).notifyDataSetChanged();
	}
	public void setMovieList(ArrayList<UTMovie> utMovies)
	{
		// A null list changes nothing, so a Bundle without ARG_MOVIES leaves the rows as they are.
		if (utMovies != null)
		{
			mUTMovies.clear();
			mUTMovies.addAll(utMovies);
			
			// The list is shown only while the fragment is visible.
			if (isVisible()) 
			{
				 setListShown(true);
			}
			
			// Redraws rows and restarts the thumbnail download for the new contents.
			notifyDataSetChanged();
			// mIsPlayingList is true only when the service's playlist matches this list; rows,
			// clicks and scrolling read it. A list restored before the service is bound is not playing.
			mIsPlayingList = mPlayerService != null && mPlayerService.checkPlayListEqual(mUTMovies);
	
			// Scrolls only when the service plays this list; an opened row alone is not scrolled
			// to here.
			if (mPlayerService != null && mIsPlayingList)
			{
				moveToSelectedItem();
			}
		}
	}
	
	public void setPlayerService(PlayerService playerService)
	{
		mPlayerService = playerService;
		// Reads back the group id stored on a row click, so the opened row is highlighted again;
		// togglePlaying sets it to CURRENT_MOVIE_NONE when the whole list plays.
		mCurrentOpenMovieGroup = mPlayerService.getGroupId();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// All three items carry this fragment's group id, which onContextItemSelected checks.
		menu.add(mContextGroup, CONTEXT_MENU_PLAY_ONE, 0, "PLAY ONE");
		menu.add(mContextGroup, CONTEXT_MENU_PLAY_ALL, 0, "PLAY ALL");
		menu.add(mContextGroup, CONTEXT_MENU_REMOVE_FROM_FAVORITE, 0, "REMOVE");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// Items of other groups are skipped; false is returned in every case, so the event is not
		// marked as consumed.
		if (item.getGroupId() == mContextGroup)
		{
			AdapterContextMenuInfo adapterMenuInfo = (AdapterContextMenuInfo) item.getMenuInfo();

			switch (item.getItemId()) 
			{
			case CONTEXT_MENU_PLAY_ONE:
			case CONTEXT_MENU_PLAY_ALL:
				{
					// Nothing happens while the player is loading.
					if (mPlayerService.getState() != PlayerState.LOADING && mPlayerService != null)
					{
						// Unless this exact row is already playing, the repeat mode is set and the
						// player stopped before togglePlaying starts the row. Example: row 2
						// playing and PLAY ALL on row 2 skips this, so togglePlaying pauses and
						// stops row 2 instead.
						if (mPlayerService.getState() != PlayerState.PLAYING || mPlayerService.getCurrentSongIndex() != adapterMenuInfo.position)
						{
							if (item.getItemId() == CONTEXT_MENU_PLAY_ONE)
							{
								mPlayerService.setRepeatMode(RepeatMode.ONE);
							}
							else if (item.getItemId() == CONTEXT_MENU_PLAY_ALL)
							{
								mPlayerService.setRepeatMode(RepeatMode.ALL);
							}
							
							mPlayerService.stop();
						}
						
						togglePlaying(adapterMenuInfo.position);
					}
				}	
				break;
			case CONTEXT_MENU_REMOVE_FROM_FAVORITE:
				{
					// The menu position indexes mUTMovies directly, since it backs the adapter
					// rows one to one.
					final UTMovie movie = mUTMovies.get(adapterMenuInfo.position);

					KpopChartDBOpenHelper openHelper = new KpopChartDBOpenHelper(getActivity());
					SQLiteDatabase db = openHelper.getWritableDatabase();
					// Deletes every favorite row with this video id.
					db.delete("favorite", String.format("%s = ?", "video_id"),
							new String[]{ movie.videoId });
					db.close();
					openHelper.close();
					
					// Reloads this list directly, then broadcasts so other receivers reload; this
					// fragment's own receiver reloads once more.
					new ReloadTask().execute((Object) null);
					
					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
					Intent brIntent = new Intent("KpopFavoriteChanged");
					localBroadcastManager.sendBroadcast(brIntent);
					
				}
				break;
			}
		}

		return false;
	}

	/*
	 * AsyncTask
	 */
	private class ThumbnailAsyncTask extends AsyncTask<List<SocialMovieProvider.UTMovie>, Object, Object>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();	
		}

		@Override
		protected Object doInBackground(List<SocialMovieProvider.UTMovie>... params)
		{
			List<UTMovie> utMovies = params[0];
			
			// list null
			if (utMovies == null)
			{
				return null;
			}

			// Iterates a copy of the movie list, so setMovieList can refill mUTMovies meanwhile.
			synchronized (utMovies)
			{ // 동기화
				int i = 0;
				HttpURLConnection conn;
				InputStream inputStream;

				KpopChartDBOpenHelper openHelper = new KpopChartDBOpenHelper(mParentActivity);
				SQLiteDatabase db = openHelper.getWritableDatabase();
				
				for (UTMovie m : utMovies)
				{
					try
					{
						// 썸네일 없는 경우
						if (m.thumbnailUrl == null || m.thumbnailUrl.trim().equals(""))
						{
							return null;
						}
						
						// Movies already holding a drawable are skipped, so a restarted task
						// fetches only what is still missing.
						if (m.thumbnail == null)
						{
							conn = (HttpURLConnection) new URL(m.thumbnailUrl).openConnection();
							inputStream = conn.getInputStream();
							
							Bitmap bm = BitmapFactory.decodeStream(inputStream);
		
							//update db
							ContentValues values = new ContentValues();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// PNG is lossless, so the quality value 100 has no effect on the
							// bytes.
							bm.compress(CompressFormat.PNG, 100, baos);
							byte[] bytes = baos.toByteArray();
							
							values.put("thumbnail", bytes);
							
							// Stores the image in the "cache" row with the same video id; if no
							// such row exists nothing is updated.
							db.update("cache", values, "video_id=?", new String[]{m.videoId});
							
							BitmapDrawable bdr = new BitmapDrawable(bm);
							// Set on the shared UTMovie, so getView shows it for rows drawn later.
							m.thumbnail = bdr;
		
							// i is the movie's row: it counts every movie, fetched or not.
							publishProgress(i, bdr);
						}
					}
					catch(MalformedURLException e)
					{
						e.printStackTrace();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
					i += 1;
				}
			
				db.close();
				openHelper.close();				
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);
			
			// Updates arriving while the fragment is not resumed are dropped; the drawable is
			// still on the movie for the next getView.
			if (isResumed())
			{
				// Only on-screen rows are patched, by offset from the first visible one. Example:
				// first visible 4, pos 6 gives child 2.
				int pos = (Integer)values[0];
				
				int firstVisibleItemId = getListView().getFirstVisiblePosition();
				int lastVisibleItemId = getListView().getLastVisiblePosition();
	
				if (pos >= firstVisibleItemId && pos <= lastVisibleItemId)
				{
					SocialViewHolder holder = (SocialViewHolder) getListView().getChildAt(pos - firstVisibleItemId).getTag();
					holder.thumbnail.setImageDrawable((Drawable) values[1]);
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			super.onPostExecute(result);
		}
	}

	private static final class SocialViewHolder
	{
		ImageView thumbnail, isPlayingMark;
		TextView medalIcon, title;
		ProgressBar progressBar;
	}

	
	/**
	 * Pauses and stops when the given row is the one playing; otherwise loads this list into the
	 * service if it is not already there, sets a return path through HomeActivity to this host
	 * activity, and starts that row. Example: PLAY ALL on row 5 while row 2 plays makes row 5 the
	 * current song.
	 */
	private void togglePlaying(int position)
	{
		if (mPlayerService.getState() == PlayerState.PLAYING
					&& mPlayerService.getCurrentSongIndex() == position)
		{
			mPlayerService.pause();
			mPlayerService.stop();
			notifyDataSetChanged();
		}
		else 
		{
			// The service playlist is replaced with this list only once; afterwards only the
			// current song changes.
			if (!mIsPlayingList)
			{
				mPlayerService.clearPlayList();
				mPlayerService.addAllToPlayList(mUTMovies);
				mCurrentOpenMovieGroup = CURRENT_MOVIE_NONE;
				mIsPlayingList = true;
			}

			//기본 화질 모드 초기화
			mPlayerService.setResolution(MODE.YOUTUBE_RTSP_176x144_fps12);
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.from(mPlayerService);
			stackBuilder.addParentStack(HomeActivity.class);
			stackBuilder.addNextIntent(new Intent(mPlayerService, HomeActivity.class));
			// The pending intent opens HomeActivity with this fragment's host activity on top.
			stackBuilder.addNextIntent(new Intent(mPlayerService, getActivity().getClass()));
			// FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces its extras.
			PendingIntent pdIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mPlayerService.setReturningPoint(pdIntent);
		
			mPlayerService.setCurrentSong(position);
			// CURRENT_MOVIE_NONE tells the service no single row is opened, matching
			// mCurrentOpenMovieGroup above.
			mPlayerService.setGroupId(CURRENT_MOVIE_NONE);
		}
		
		mSocialAdapter.notifyDataSetChanged();
	}
	
	private final class SocialAdapter extends BaseAdapter
	{
		private Context mContext;
		
		public SocialAdapter(Context context)
		{
			mContext = context;
		}
		
		@Override
		public int getCount() 
		{
			return mUTMovies == null ? 0 : mUTMovies.size();
		}

		@Override
		public UTMovie getItem(int position) {
			return mUTMovies == null ? null : mUTMovies.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are identified by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			SocialViewHolder holder = null;
			
			// Rows are inflated once and then reused through the holder tag; the row's own context
			// button is hidden since the long-press menu serves instead.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_thumbnail_playable_movie, parent, false);
				holder = new SocialViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
				holder.isPlayingMark = (ImageView) convertView.findViewById(R.id.isPlayingMark);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.thumbnailProgress);
				holder.medalIcon = (TextView) convertView.findViewById(R.id.medal);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.findViewById(R.id.contextButton).setVisibility(View.GONE);
				convertView.setTag(holder);
			}
			else
			{
				holder = (SocialViewHolder) convertView.getTag();
			}

			UTMovie movie = getItem(position);
			holder.thumbnail.setVisibility(View.VISIBLE);

			if (movie.thumbnail == null)
			{
				holder.thumbnail.setImageDrawable(null);
			}
			else
			{
				holder.thumbnail.setImageDrawable(movie.thumbnail);
			}
			
			// The service's current row shows the spinner while loading and hides it while
			// playing; other player states leave the spinner as the reused view had it.
			if (mIsPlayingList && mPlayerService != null && mPlayerService.getCurrentSongIndex() == position)
			{
				if (mPlayerService.getState() == PlayerState.PLAYING)
				{
					holder.progressBar.setVisibility(View.GONE);
				}
				else if (mPlayerService.getState() == PlayerState.LOADING)
				{
					holder.progressBar.setVisibility(View.VISIBLE);
				}
				
				// The playing row keeps the alternating background rather than the highlight.
				if (position % 2 == 0)
				{
					convertView.setBackgroundResource(R.drawable.bg_list_selector_even);
				}
				else
				{
					convertView.setBackgroundResource(R.drawable.bg_list_selector_odd);
				}
			}
			else
			{
				// Outside playback the opened row is highlighted and others alternate, e.g.
				// position 0 even, position 1 odd.
				if (mCurrentOpenMovieGroup == position)
				{
					convertView.setBackgroundResource(R.drawable.bg_list_item_highlighted);
				}
				else
				{
					if (position % 2 == 0)
					{
						convertView.setBackgroundResource(R.drawable.bg_list_selector_even);
					}
					else
					{
						convertView.setBackgroundResource(R.drawable.bg_list_selector_odd);
					}
				}
				
				holder.thumbnail.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
	
				if (movie.thumbnail == null)
				{
					holder.thumbnail.setImageDrawable(null);
				}
				else
				{
					holder.thumbnail.setImageDrawable(movie.thumbnail);
				}
			}

			holder.medalIcon.setVisibility(View.VISIBLE);
			holder.medalIcon.setBackgroundResource(R.drawable.rk_ic_nm);
			// Rank starts at 1: position 0 shows "1".
			holder.medalIcon.setText(String.valueOf(position+1));
			// The title text shows the artist field, which ReloadTask fills from the "title"
			// column.
			holder.title.setText(movie.artist);

            // Groups thousands with the locale's separator, e.g. 1234567 shows as "1,234,567" in
            // an English locale.
            DecimalFormat df = new DecimalFormat( "#,###" );
			String viewCountString = df.format(movie.totalCount);
			
			TextView viewCountDisplay = (TextView) convertView.findViewById(R.id.viewCount);
			viewCountDisplay.setText(viewCountString+" views");
			
			return convertView;
		}
	}
	
	private final class ReloadTask extends AsyncTask<Object, Object, ArrayList<UTMovie>>
	{
		@Override
		protected ArrayList<UTMovie> doInBackground(Object... params)
		{
			// get data from db
			KpopChartDBOpenHelper kpopChartDBOpenHelper = new KpopChartDBOpenHelper(mParentActivity);
			SQLiteDatabase readableDatabase = kpopChartDBOpenHelper.getReadableDatabase();

			// All columns and all rows, in the database's default order.
			Cursor cursor = readableDatabase.query("favorite", 
					null, 
					null, 
					null, 
					null, 
					null, 
					null);

			ArrayList<UTMovie> utMoves = new ArrayList<SocialMovieProvider.UTMovie>();
			int colIdx;

			// An empty table yields an empty list, which setMovieList still applies, clearing the
			// rows.
			if (cursor.moveToFirst())
			{
				do
				{
					SocialMovieProvider.UTMovie movieInfo = new SocialMovieProvider.UTMovie();
					colIdx = cursor.getColumnIndex("title");
					movieInfo.artist = cursor.getString(colIdx);

					colIdx = cursor.getColumnIndex("video_id");
					movieInfo.videoId = cursor.getString(colIdx);

					colIdx = cursor.getColumnIndex("numretweet");
					// This count becomes totalCount, which getView shows as views.
					movieInfo.totalCount = cursor.getInt(colIdx);

					colIdx = cursor.getColumnIndex("thumbnail_url");
					movieInfo.thumbnailUrl = cursor.getString(colIdx);
					utMoves.add(movieInfo);
				} while(cursor.moveToNext());
			}
			
			cursor.close();
			readableDatabase.close();
			kpopChartDBOpenHelper.close();
			
			return utMoves;
		}

		@Override
		protected void onPostExecute(java.util.ArrayList<UTMovie> result)
		{
			// Runs on the main thread, where mUTMovies and the adapter may be changed.
			setMovieList(result);
		}
	}

}
