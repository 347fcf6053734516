/*
 * Shows the songs of one album, limited to one artist's key, as a list under a shuffle-all header
 * row, with home and now-playing header buttons and previous, play/pause and next controls. Intent
 * extras choose the album, and makeList fills mSongIdList, which the SongAdapter shares. Flags in
 * contentState record work that resume() must do; onResume and onConfigurationChanged run it.
 * Service and list events either update the screen at once when activityState.isOn(4) holds, or
 * set a flag for later. A receiver for service events is registered in onCreate and unregistered
 * in onDestroy.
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

@SuppressLint("HandlerLeak")
public class AlbumChild extends SongSelectorActivity {

	private static final String TAG = "AlbumChild";

	private String mArtistKey;
	private String mAlbumName;
	private long mAlbumId;

	private ViewFlipper wrapperNowPlaying;

	private ImageButton btnPlayPause;

	private ListView lvList;

	/**
	 * Ignores the message's content: any message sets the icon from App.isAudioPlaying, showing
	 * the pause icon while audio plays and the play icon otherwise.
	 */
	final Handler pausePlayIconHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (App.isAudioPlaying) {
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_pause);
			} else {
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_play);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// -1 is used when the extra is missing; if getAlbum then returns null, the header title is
		// left empty.
		mAlbumId = intent.getLongExtra("albumid", -1);
		mArtistKey = intent.getStringExtra("artistkey");

		ListManager listManager = ListManager
				.getInstance(getApplicationContext());
		ListManager.Album album = listManager.getAlbum(mAlbumId);
		mAlbumName = album != null ? album.name : "";

		// The layout must exist first. The adapter is built next but is not put on the list here;
		// resume() binds it when flag 256 is on.
		initContentView();

		mSongIdList = new ArrayList<Long>();
		mSongAdapter = new SongAdapter(this, R.layout.row_song,
				mSongIdList);

		// Paired with unregisterReceiver in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
		this.registerReceiver(this.mReceiver, filter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Read before the layout is rebuilt, because initContentView creates a new ListView and
		// the old position would be lost.
		int first = lvList.getFirstVisiblePosition();

		super.onConfigurationChanged(newConfig);
		initContentView();

		// Replaces the flags with a fresh State built from 1023 before resume() applies them to
		// the new views.
		contentState = new State(1023);
		resume();

		// Set last, so the row that was at the top before the change wins over the selection
		// resume() just made.
		lvList.setSelection(first);
	}

	private void initContentView() {
		setContentView(R.layout.listactivity_child);

		lvList = (ListView) findViewById(R.id.list);
		// The shuffle row becomes list position 0, so song positions are shifted by one elsewhere.
		// It is added before resume() sets the adapter, which older ListView versions require.
		placeShuffleButton();
		lvList.setOnItemClickListener(this);
		lvList.setDrawingCacheEnabled(true);
		registerForContextMenu(lvList);

		btnPlayPause = (ImageButton) findViewById(R.id.btn_playback_play_pause);
		// Before the service is bound, the icon stays as the layout defines it; service events and
		// pausePlayIconHandler update it later.
		if (mAudioService != null) {
			if (mAudioService.isPlaying()) {
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_pause);
			} else {
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_play);
			}
		}

		ImageButton btnHome = (ImageButton) findViewById(R.id.btn_header_home);
		RelativeLayout btnNowPlaying = (RelativeLayout) findViewById(R.id.btn_header_now_playing);
		wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
		TextView listHeader = (TextView) findViewById(R.id.tv_browse_header);

		listHeader.setText(mAlbumName);

		listHeader.setOnClickListener(this);
		btnPlayPause.setOnClickListener(this);
		btnHome.setOnClickListener(this);
		btnNowPlaying.setOnClickListener(this);
		findViewById(R.id.btn_playback_prev).setOnClickListener(this);
		findViewById(R.id.btn_playback_next).setOnClickListener(this);
	}

	@Override
	public void onDetachedFromWindow() {
		// If the superclass throws IllegalArgumentException while detaching, the flipper is looked
		// up again and its flipping is stopped. The null check covers a layout without that view.
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
			if (wrapperNowPlaying != null)
				wrapperNowPlaying.stopFlipping();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		resume();
	}

	private void resume() {
		// Rebuilds the IDs before the indexer, because the indexer is made from the list. The flag
		// then clears, so later resumes reuse the list.
		if (contentState.isOn(256)) {
			makeList();
			mSongAdapter.makeIndexer();
			lvList.setAdapter(mSongAdapter);
			contentState.set(256, false);
		}

		if (contentState.isOn(255)) {
			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			contentState.set(255, false);
		}

		if (contentState.isOn(1)) {
			ZimlyLog.d(TAG, "refresh_list");

			contentState.set(1, false);
		}

		// Runs on every resume whatever the flags, so the rows always redraw.
		mSongAdapter.notifyDataSetChanged();

		if (contentState.isOn(2)) {
			ZimlyLog.d(TAG, "refresh_now_playing");

			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			contentState.set(2, false);
		}

		if (mAudioService != null) {
			ZimlyLog.d(TAG, "audioService != null");
			long songId = mAudioService.getCurrentSongId();
			// The long is boxed to Long, so indexOf matches by value. One is added for the header:
			// a current song at index 3 selects position 4. A song not in this album selects the
			// header at 0.
			int index = mSongIdList.indexOf(songId);
			if (index == -1) {
				lvList.setSelection(0);
				ZimlyLog.d(TAG, "index == 0");
			} else {
				lvList.setSelection(index + 1);
				ZimlyLog.d(TAG, "index == " + index);
			}
		} else {
			lvList.setSelection(0);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void placeShuffleButton() {
		RelativeLayout vgShuffle = (RelativeLayout) View.inflate(this,
				R.layout.row_shuffle_all, null);
		lvList.addHeaderView(vgShuffle);
	}

	private void makeList() {
		if (mSongIdList != null) {
			mSongIdList.clear();
			// Songs come from the album filtered by mArtistKey. With no album, the list stays
			// empty.
			ListManager.Album album = listManager.getAlbum(mAlbumId);
			if (album != null) {
				ArrayList<Long> albumSongs = album
						.getSongs(mArtistKey);
				for (long id : albumSongs) {
					mSongIdList.add(id);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		ZimlyLog.d(TAG, "AlbumChild.onDestroy() start.");
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/*
	 * Click listener
	 */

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
		// The row's now-playing icon and the bar's button trigger the same action.
		case R.id.btn_row_now_playing_ic:
			UtilsAndConstants.playPause();
			break;

		case R.id.btn_playback_next:
			UtilsAndConstants.playNext();
			break;
		}
	}

	/*
	 * Menu
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_browse_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

		// Starts Finalizing and finishes this activity.
		case R.id.quit:
			Intent intent = new Intent(this, Finalizing.class);
			startActivity(intent);
			finish();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/*
	 * Context Menu
	 */

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		this.onCreateSongContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The superclass result is ignored; onSongContextMenuSelected decides whether the item was
		// handled.
		super.onContextItemSelected(item);
		return this.onSongContextMenuSelected(item);
	}

	/*
	 * Dialogs
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String negativeBtn = null;
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();
			}
		};

		switch (id) {

		// Ids 2 and 3 show a warning with one OK button. The empty listener is enough because
		// AlertDialog buttons dismiss the dialog themselves. builder is used only in the default
		// case.
		case 2:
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

		case 3:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_playlist_warning_duplicate)
					.setPositiveButton(R.string.dialog_delete_confirm_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;

		default:
			builder.setNegativeButton(negativeBtn, negativeListener);
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/*
	 * Event responses
	 */

	@Override
	public void onServiceEventOccured(int event, long option) {
		// When the activity is not resumed, most events below only set contentState flags for
		// resume() to act on.
		boolean isOnResume = activityState.isOn(4);

		switch (event) {
		case 1:
			mSongAdapter.notifyDataSetChanged();

			if (mAudioService != null) {
				int index;
				int first;
				int last;
				int offset;

				/*
				 * It is the song ID in this case.
				 */
				long songID = mAudioService.getSongId((int) option);
				// option is cast to int and used as a position in the service's list. One is added
				// to skip the header, so a song missing from the adapter gives -1 + 1 = 0, which
				// neither branch scrolls to. Take first 10 and last visible 20: last becomes 19
				// and offset 9. Index 5 selects 5, bringing that row to the top. Index 25 selects
				// 16, bringing it near the bottom. Rows 10 to 19 leave the list still.
				index = mSongAdapter.getPosition(songID) + 1;
				first = lvList.getFirstVisiblePosition();
				last = lvList.getLastVisiblePosition() - 1;
				offset = last - first;
				if (index > 0 && index < first) {
					lvList.setSelection(index);
				} else if (last < index) {
					lvList.setSelection(index - offset);
				}
			}
			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			// Set even though the indicator was just updated, so the next resume() updates it
			// again.
			contentState.set(2, true);
			if (mAudioService != null && mAudioService.isPlaying()) {
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_pause);
			} else {
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_play);
			}
			break;

		case 2:
			// Events 2 and 3 end with the play icon and event 4 with the pause icon. The icon
			// changes whether or not the activity is resumed.
			if (isOnResume) {
				mSongAdapter.notifyDataSetChanged();
				UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			} else {
				contentState.set(2, true);
			}
			btnPlayPause
					.setImageResource(R.drawable.selector_ic_playback_play);
			break;

		case 3:
			if (isOnResume) {
				mSongAdapter.notifyDataSetChanged();
				UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			} else {
				contentState.set(2, true);
			}
			btnPlayPause
					.setImageResource(R.drawable.selector_ic_playback_play);
			break;

		case 4:
			if (isOnResume) {
				mSongAdapter.notifyDataSetChanged();
				UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			} else {
				// Unlike events 2 and 3, this deferred refresh uses flag 255.
				contentState.set(255, true);
			}
			btnPlayPause
					.setImageResource(R.drawable.selector_ic_playback_pause);
			break;

		case 5:
			// When not resumed, event 5 sets flag 512 and changes nothing else.
			if (isOnResume == false) {
				contentState.set(512, true);
			}
		}
	}

	@Override
	public void onListEventOccured(int event, long[] option) {
		boolean isOnResume = activityState.isOn(4);

		switch (event) {

		// List event 5 defers a now-playing refresh through flag 255 only when not resumed; while
		// resumed it does nothing.
		case 5:
			if (isOnResume == false) {
				contentState.set(255, true);
			}
			break;
		}
	}
}
