/*
 * Shows the songs of one genre in a list, with a shuffle row on top, and keeps the playback
 * buttons and now-playing indicator in step with the audio service. onCreate reads the genre id
 * from the intent and looks up its name, builds the views, creates the song id list and its
 * adapter, and registers for service broadcasts. resume checks contentState bits to decide whether
 * to rebuild or refresh the list, then scrolls to the current song. Service and list events either
 * refresh at once or set contentState bits that the next resume acts on.
 */
package com.torbezo.zimly;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torbezo.utils.State;

import java.util.ArrayList;

/**
 * This is the Child class that shows the songs for a specific genre
 */
@SuppressLint("HandlerLeak")
public class GenreChild extends SongSelectorActivity {
	private ListView lvList;
	private ImageButton btnHome;
	private ImageButton btnPlayPause;
	private RelativeLayout btnNowPlaying;

	private ViewFlipper wrapperNowPlaying;
	private TextView listHeader;
	private long mGenreId;
	private String mGenreName;
	/**
	 * Sets the play/pause icon from App.isAudioPlaying alone; the content of the message is never
	 * read.
	 */
	final Handler pausePlayIconHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (App.isAudioPlaying)
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_pause);
			else
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_play);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Falls back to -1 when the intent carries no "genreid" extra.
		mGenreId = intent
				.getLongExtra("genreid", -1);
		ListManager.Memberable genre = listManager.getGenre(mGenreId);
		// The name must be read before initContentView, because that method puts mGenreName into
		// the list header.
		mGenreName = genre.name;

		initContentView();

		// The adapter is given this list instance, and makeList refills the same instance rather
		// than replacing it.
		mSongIdList = new ArrayList<Long>();
		mSongAdapter = new SongAdapter(this, R.layout.row_song, mSongIdList);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The first visible row is saved before the layout is rebuilt and is restored at the end,
		// so the user keeps their place.
		int first = lvList.getFirstVisiblePosition();
		super.onConfigurationChanged(newConfig);
		initContentView();
		// contentState is replaced before resume so that resume checks its bits against this new
		// State.
		contentState = new State(1023);
		resume();
		lvList.setSelection(first);
	}

	/**
	 * Inflates the layout and wires the click listeners. It is called from onCreate and again
	 * after each configuration change, so every view field is looked up anew each time.
	 */
	private void initContentView() {
		setContentView(R.layout.listactivity_child);
		lvList = (ListView) findViewById(R.id.list);
		// The shuffle header is added here, before any setAdapter call on this new list view.
		placeShuffleButton();
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(this);
		registerForContextMenu(lvList);

		btnPlayPause = (ImageButton) findViewById(R.id.btn_playback_play_pause);
		// The service can still be null here; the icon then keeps the layout's default.
		if (mAudioService != null) {
			if (mAudioService.isPlaying()) {
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_pause);
			} else
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_play);
		}
		btnHome = (ImageButton) findViewById(R.id.btn_header_home);
		btnNowPlaying = (RelativeLayout) findViewById(R.id.btn_header_now_playing);
		wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
		listHeader = (TextView) findViewById(R.id.tv_browse_header);
		listHeader.setText(mGenreName);

		listHeader.setOnClickListener(this);
		btnPlayPause.setOnClickListener(this);
		btnHome.setOnClickListener(this);
		btnNowPlaying.setOnClickListener(this);
		findViewById(R.id.btn_playback_prev).setOnClickListener(this);
		findViewById(R.id.btn_playback_next).setOnClickListener(this);
	}

	@Override
	public void onDetachedFromWindow() {
		// An IllegalArgumentException from the superclass is caught, and only the now-playing
		// flipper is stopped, if it is found.
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
			if (wrapperNowPlaying != null)
				wrapperNowPlaying.stopFlipping();
		}
	}

	private void placeShuffleButton() {
		RelativeLayout vgShuffle = (RelativeLayout) View.inflate(this,
				R.layout.row_shuffle_all, null);
		// The header takes list position 0, so each song's list position is its index in
		// mSongIdList plus one.
		lvList.addHeaderView(vgShuffle);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resume();
	}

	/**
	 * Example: if the current song is at index 2 in mSongIdList, the list selects position 3
	 * because of the header. If the song is not in this genre, or there is no service, position 0
	 * is selected.
	 */
	private void resume() {
		// If the song list needs rebuilding, recreate it and set the adapter
		if (contentState.isOn(256)) {
			// makeList also sets the adapter itself, but only when the genre has songs; the calls
			// below run in either case.
			makeList();
			mSongAdapter.makeIndexer();
			lvList.setAdapter(mSongAdapter);
			contentState.set(256, false);
		}

		// If data has changed, notify mSongAdapter to refresh itself
		if (contentState.isOn(255)) {
			mSongAdapter.notifyDataSetChanged();
			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			contentState.set(255, false);
		}

		if (mAudioService != null) {
			long songId = mAudioService.getCurrentSongId();
			int index = mSongIdList.indexOf(songId);
			if (index == -1)
				lvList.setSelection(0);
			else
				lvList.setSelection(index + 1);
		} else
			lvList.setSelection(0);
	}

	/**
	 * Clears mSongIdList, reads the genre again and copies its song ids in order. If genre.songs
	 * is null, the list stays empty and the adapter is not reassigned here.
	 */
	private void makeList() {
		mSongIdList.clear();
		ListManager.Memberable genre = listManager.getGenre(mGenreId);
		ArrayList<Long> genreSongs = genre.songs;
		ZimlyLog.d("PlaylistChild", "makeList:songIdList1:"+mSongIdList.size());
		ZimlyLog.d("PlaylistChild", "makeList:genreSongs:"+(genreSongs != null ? genreSongs.size() : 0));
		ZimlyLog.d("PlaylistChild", "makeList:songAdapter1:"+mSongAdapter.getCount());
		if (genreSongs != null) {
			for (long id : genreSongs) {
				mSongIdList.add(id);

			}
			ZimlyLog.d("PlaylistChild", "makeList:songIdList2:"+mSongIdList.size());
			ZimlyLog.d("PlaylistChild", "makeList:songAdapter2:"+mSongAdapter.getCount());
			mSongAdapter.makeIndexer();
			lvList.setAdapter(mSongAdapter);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver that onCreate registered.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/******************************************************
	 * Handler for button clicks
	 *****************************************************/
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_header_home:
			UtilsAndConstants.startMainFromHeaderHomeButton(this);
			break;
		case R.id.btn_header_now_playing:
			UtilsAndConstants.startAudioPlayerFromHeaderNowPlayingButton(this);
			break;
		case R.id.btn_playback_prev:
			UtilsAndConstants.playPrev();
			break;
		case R.id.btn_playback_play_pause:
		// The row's now-playing icon and the footer button toggle playback the same way.
		case R.id.btn_row_now_playing_ic:
			UtilsAndConstants.playPause();
			break;
		case R.id.btn_playback_next:
			UtilsAndConstants.playNext();
			break;
		}
	}

	/******************************************************
	 * Start options menu methods
	 *****************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.options_browse_list, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.quit:
			// Starts Finalizing, then closes this screen.
			Intent intent = new Intent(this, Finalizing.class);
			startActivity(intent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/******************************************************
	 * Start context menu methods
	 *****************************************************/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		onCreateSongContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The superclass result is ignored; the song context menu handler decides what is
		// returned.
		super.onContextItemSelected(item);
		return onSongContextMenuSelected(item);
	}

	/******************************************************
	 * Start dialog creation method
	 *****************************************************/
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String negativeButton = null;
		Dialog dialog;
		DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		};

		switch (id) {
		// Cases 2 and 3 build the same alert, and its OK listener does nothing of its own.
		case 2:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_playlist_warning_empty)
					.setPositiveButton(R.string.dialog_delete_confirm_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.create();
			break;
		case 3:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_playlist_warning_empty)
					.setPositiveButton(R.string.dialog_delete_confirm_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		default:
			builder.setNegativeButton(negativeButton, negativeButtonListener);
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/****************************************************************************
	 * Receiver and Service Connection handling
	 ***************************************************************************/
	/**
	 * Event handling method for service broadcasts
	 * 
	 * @param eventType
	 *            Type of event that occurred.
	 */
	@Override
	public void onServiceEventOccured(int eventType, long option) {
		// isOnResume decides whether a change is shown now or recorded in contentState for the
		// next resume.
		boolean isOnResume = activityState.isOn(4);
		switch (eventType) {
		case 1:
			// In case 1, option is passed to getSongId as an int. The song's list position is its
			// adapter position plus one for the header.
			mSongAdapter.notifyDataSetChanged();
			if (mAudioService != null) {
				long songId = mAudioService.getSongId((int) option);
				int index = mSongAdapter.getPosition(songId) + 1;
				int first = lvList.getFirstVisiblePosition();
				// Example: first=10 and last visible=20 give last=19 and size=9. A song at index
				// 25 scrolls to 16; a song at index 5 scrolls to 5. If getPosition yields -1,
				// index is 0 and the index > 0 test keeps it out of the first branch.
				int last = lvList.getLastVisiblePosition() - 1;
				int size = last - first;
				if (index > 0 && index < first)
					lvList.setSelection(index);
				else if (last < index)
					lvList.setSelection(index - size);
			}
			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			// Sets bit 255 so that the next resume also refreshes the adapter and the indicator.
			contentState.set(255, true);
			if (mAudioService != null && mAudioService.isPlaying())
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_pause);
			else
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_play);
			break;
		case 2:
			if (isOnResume) {
				mSongAdapter.notifyDataSetChanged();
				UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			} else
				contentState.set(255, true);
			btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			break;
		case 3:
			if (isOnResume) {
				mSongAdapter.notifyDataSetChanged();
				UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			} else
				contentState.set(2, true);
			btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			break;
		case 4:
			if (isOnResume) {
				mSongAdapter.notifyDataSetChanged();
				UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			} else
				contentState.set(255, true);
			btnPlayPause
					.setImageResource(R.drawable.selector_ic_playback_pause);
			break;
		case 5:
			// Case 5 only sets bit 512, and only while not resumed.
			if (!isOnResume)
				contentState.set(512, true);
			break;
		}
	}

	@Override
	public void onListEventOccured(int eventType, long[] option) {
		// For list event 5, the removal is applied only while activityState bit 2 is off.
		boolean isOnStart = activityState.isOn(2);
		switch (eventType) {
		case 5:
			if (!isOnStart) {
				contentState.set(255, true);
				long songId = option[0];
				// songId is a long, which cannot widen to int, so it is boxed and
				// ArrayList.remove(Object) removes the entry by value, not by index.
				mSongIdList.remove(songId);
				mAudioService.removeSong(songId);
				// The indexer is rebuilt after the removal, and bit 255 makes the next resume call
				// notifyDataSetChanged.
				mSongAdapter.makeIndexer();
			}
			break;
		}
	}

}
