/*
 * Shows the songs of one folder, found through the "folderkey" intent extra, in a list topped by a
 * shuffle row, with header playback buttons and a long-press menu that adds a song to a new or
 * existing playlist or deletes it. A broadcast receiver is registered in onCreate and unregistered
 * in onDestroy. It forwards service events and list-manager events to onServiceEventOccured and
 * onListEventOccured. Those handlers either refresh the views at once or, when the activity is not
 * resumed, set bits in contentState. resume() later reads bits 256 (rebuild the list) and 255
 * (redraw rows), then scrolls to the current song.
 */
package com.torbezo.zimly;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torbezo.utils.State;

import java.util.ArrayList;

/**
 * The lint suppression covers pausePlayIconHandler, an anonymous Handler subclass that keeps a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class FolderChild extends SongSelectorActivity {
	protected static final String TAG = "FolderChild";
	
	// Menu items.
	private static final int CONTEXT_MENU_CREATE = 0;
	private static final int CONTEXT_MENU_INSERT = 1;
	/**
	 * These values are used as menu group ids and are matched by item.getGroupId() in
	 * onContextItemSelected; rows for existing playlists use group 1 and carry the playlist id as
	 * their item id.
	 */
	private static final int CONTEXT_MENU_DELETE = 2;
	
	// Dialogs.
	private static final int DIALOG_CONFIRM_DELETE = 0;
	/**
	 * Dialog ids passed to showDialog/removeDialog and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_CREATE_PLAYLIST = 1;
	private static final int DIALOG_EMPTY_WARNING_MSG = 2;
	private static final int DIALOG_DUPLICATE_WARNING_MSG = 3;
	
	// UI elements.
	private ListView lvList;
	private ImageButton btnPlayPause;
	private ImageButton btnHome;
	private RelativeLayout btnNowPlaying;
	private ViewFlipper wrapperNowPlaying;
	private TextView listHeader;
	
	private EditText etListName;
	
	// Data.
	private String mName;
	private String mFolderKey;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it receives events for the whole
	 * life of the activity, not only while it is visible.
	 */
	private BroadcastReceiver mReceiver;
	
	/**
	 * Set in onCreateContextMenu and read later by the delete and create-playlist dialogs, so a
	 * dialog always acts on the song that was last long-pressed.
	 */
	private String selectedSongName;
	private long selectedSongId;
	
	// switches the play/pause button image according to the playback state
	final Handler pausePlayIconHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reads the shared App.isAudioPlaying flag rather than the message contents, so any
			// message sent to this handler just resyncs the icon.
			if (App.isAudioPlaying) {
				btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
			} else {
				btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			}
		}
	};
	
	// ================= on Start ===================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get key from browser
		mFolderKey = getIntent().getStringExtra("folderkey");

		// get list data
		ListManager.Folder folder = listManager.getFolder(mFolderKey);
		// mName must be set before initContentView(), which writes it into the header TextView.
		mName = folder.name;

		initContentView();
		
		// list of song ids, filled in makeList()
		mSongIdList = new ArrayList<Long>();
		
		// make adapter for list
		mSongAdapter = new SongAdapter(this, R.layout.row_song, mSongIdList);

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				if ("com.torbezo.zimly.action.SERVICE_EVENT".equals(action)) {
					// Missing extras fall back to -1; for list events a missing array arrives as
					// null.
					int eventType = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
					long option = intent.getLongExtra("com.torbezo.zimly.extra.EVENT_OPTION", -1);
					
					onServiceEventOccured(eventType, option);
				} else if ("com.torbezo.zimly.action.LIST_MANAGER_EVENT".equals(action)) {
					int eventType = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
					long[] option = intent.getLongArrayExtra("com.torbezo.zimly.extra.EVENT_OPTION");
					
					onListEventOccured(eventType, option);
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
		filter.addAction("com.torbezo.zimly.action.LIST_MANAGER_EVENT");
		// Both actions share one receiver; the action string decides which handler gets the event
		// type and option.
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int first = lvList.getFirstVisiblePosition();
		super.onConfigurationChanged(newConfig);

		initContentView();
		
		// set screen-refreshing
		contentState = new State(1023);
		resume();
		
		lvList.setSelection(first);
	}	
	
	// -------------------- Init UI -----------------------
	
	// initializing all ui-elements, called by onCreate() and onConfigurationChanged()
	private void initContentView() {
		// Inflating the layout again creates new views, so every view field below is looked up
		// again and its listeners are attached again.
		setContentView(R.layout.listactivity_child);
		
		lvList = (ListView) findViewById(R.id.list);

		// The shuffle row becomes list position 0, which shifts every song row down by one;
		// resume(), onCreateContextMenu and onServiceEventOccured all correct for this offset.
		placeShuffleButton();
		
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(this); // for reacting on click
		registerForContextMenu(lvList);
		
		// initialize header-btn and ui-elements
		btnPlayPause = (ImageButton) findViewById(R.id.btn_playback_play_pause);
		
		// Before the service is bound mAudioService is null, and the button keeps the image set in
		// the layout.
		if (mAudioService != null) {
			if (mAudioService.isPlaying()) {
				btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
			} else {
				btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			}
		}

		btnHome = (ImageButton) findViewById(R.id.btn_header_home);
		btnNowPlaying = (RelativeLayout) findViewById(R.id.btn_header_now_playing);
		wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
		
		listHeader = (TextView) findViewById(R.id.tv_browse_header);
		listHeader.setText(mName);
		
		// register btn-event-listener
		btnPlayPause.setOnClickListener(this);
		btnHome.setOnClickListener(this);
		btnNowPlaying.setOnClickListener(this);
		findViewById(R.id.btn_playback_prev).setOnClickListener(this);
		findViewById(R.id.btn_playback_next).setOnClickListener(this);
	}
	
	@Override
	public void onDetachedFromWindow() {
		// If the superclass throws IllegalArgumentException, the flipper is looked up again and
		// stopped so it does not keep animating a detached view.
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
			if (wrapperNowPlaying != null) {
		    	wrapperNowPlaying.stopFlipping();
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	// ================= on Resume ===================================
	/**
	 * - Called every time when activity come into view
	 * 
	 * 1. refresh screen if needed
	 * 2. scroll to active song if exist
	 */
	@Override
	protected void onResume() {
		super.onResume();
		resume();
	}
	
	private void resume() {
		// test status and refresh the screen if needed
		if (contentState.isOn(256)) {
			makeList();
			mSongAdapter.makeIndexer();
			lvList.setAdapter(mSongAdapter);
			contentState.set(256, false);
		}
		// Bit 255 asks only for a redraw of existing rows and the now-playing indicator.
		if (contentState.isOn(255)) {
			mSongAdapter.notifyDataSetChanged();
	
			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);

			contentState.set(255, false);
		}		

		if (mAudioService != null) {
			Log.d(TAG, "audioService != null");
			
			long songId = mAudioService.getCurrentSongId();
			// The long is boxed to Long for indexOf, which returns -1 when the current song is not
			// in this folder; for example, a song at index 3 is selected as row 4 because of the
			// header.
			int index = mSongIdList.indexOf(songId);
			
			if (index == -1) {
				lvList.setSelection(0);
				Log.d(TAG, "index == 0");
			} else {
				// +1 for the shuffle header row
				lvList.setSelection(index + 1);
				Log.d(TAG, "index == " + index);
			}
		} else {
			lvList.setSelection(0);
		}
	}
	
	// ================= on Destroy ====================================
	@Override
	protected void onDestroy() {
		// Unregistering must happen here, or the receiver registered in onCreate would outlive the
		// activity.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	// ----------------- list header -----------------
	private void placeShuffleButton() {
		// Inflated without a parent; addHeaderView then attaches it to the list.
		RelativeLayout vgShuffle = (RelativeLayout) View.inflate(FolderChild.this, R.layout.row_shuffle_all, null);
		lvList.addHeaderView(vgShuffle);
	}
	
	// ===================== data =======================
	private void makeList() {
		// get ids for songs from folder
		mSongIdList.clear();
		// mSongIdList was cleared in place above because the adapter was built on this same
		// ArrayList object, so refilling it is what the adapter sees.
		ListManager listManager = ListManager.getInstance(getApplicationContext());
		ListManager.Folder folder = listManager.getFolder(mFolderKey);
		ArrayList<Long> folderSongs = folder.getSongs();
		
		// A folder with no song list leaves the page empty instead of failing.
		if (folderSongs != null) {
			for(long id: folderSongs) {
				mSongIdList.add(id);
			}
		}
	}
	
	// ========================= Handling UI Events: ============================
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
		// The now-playing icon in a row shares the play/pause action with the header button.
		case R.id.btn_row_now_playing_ic:
			UtilsAndConstants.playPause();
			break;
			
		case R.id.btn_playback_next:
			UtilsAndConstants.playNext();
			break;
		}
	}
	
	/**
	 * - Menu 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_browse_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.quit:
			// Quitting opens the Finalizing activity and closes this one.
			Intent finalizing = new Intent(this, Finalizing.class);
			startActivity(finalizing);
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	/**
	 * - Context-Menu (long click)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		SubMenu alt_menu;
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Position 0 is the shuffle header, which gets no context menu; song rows map to adapter
		// index position - 1.
		if (info.position != 0) {
			long id = mSongAdapter.getItem(info.position - 1);
			ListManager.Song selectedSong = listManager.getSong(id);
			selectedSongId = selectedSong.id;
			selectedSongName = selectedSong.name;
				
			menu.setHeaderTitle(selectedSongName);
		
			// get list of playlists
			alt_menu = menu.addSubMenu(100, CONTEXT_MENU_CREATE , 0, R.string.add_to_playlist);
			alt_menu.setHeaderTitle(R.string.add_to_playlist);
			// Group 0 (CONTEXT_MENU_CREATE) leads to the create-playlist dialog.
			alt_menu.add(0, CONTEXT_MENU_CREATE, 0, R.string.create_playlist);
			
			ArrayList<Long> playlistIds = new ArrayList<Long> ();
			listManager.playlistKeys(playlistIds);
		
			int size = playlistIds.size();
		
			for (int i = 0; i < size; i++) {
				long lId = playlistIds.get(i);
				ListManager.Memberable item = listManager.getPlaylist(lId);
				String name = item.name;
				// Each playlist entry uses group 1 and stores the playlist id as its item id,
				// which onContextItemSelected passes to addToPlaylist.
				alt_menu.add(1, (int)lId, 0, name);
			}
			// The delete entry is identified by its group CONTEXT_MENU_DELETE; its item id is 0.
			menu.add(CONTEXT_MENU_DELETE, 0, 0, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		// create Playlist and add song to it
		case CONTEXT_MENU_CREATE:
			Log.d(TAG, "create-menu");
			showDialog(DIALOG_CREATE_PLAYLIST);
			break;
			
		case 1:
			if (listManager.addToPlaylist(item.getItemId(), selectedSongId)) {
				Log.d(TAG, "addtolist-success");
			}
			
			break;
			
		// delete Song
		case CONTEXT_MENU_DELETE:
			// Removing the dialog first makes onCreateDialog build it again, so the message
			// reflects the currently selected song and playback state instead of a cached dialog.
			removeDialog(DIALOG_CONFIRM_DELETE);
			showDialog(DIALOG_CONFIRM_DELETE);
			break;

		default:
			break;
		}
		
		return true;
	}
	
	// ================================ Dialog Windows ================================
	private long getSelectedSongId() {
		return selectedSongId;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String message = null;
		String positiveButtonLabel = null;
		String negativeButtonLabel = null;
		DialogInterface.OnClickListener positiveButtonListener = null;
		DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		};

		switch (id) {
		// delete song
		case DIALOG_CONFIRM_DELETE:
			// When the selected song is the one playing, the dialog only explains the error and
			// offers a single button that cancels.
			long playingId = mAudioService.getCurrentSongId();
			long removingId = getSelectedSongId();
			
			// if playing song is to be deleted
			if (mAudioService.isPlaying() && playingId == removingId) {
				message = getString(R.string.toast_delete_error);
				negativeButtonLabel = getString(R.string.dialog_delete_confirm_ok);
			} else {
				message = getString(R.string.dialog_confirm_delete);
				positiveButtonLabel = getString(R.string.dialog_confirm_delete_yes);
				
				positiveButtonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
		
						long songId = getSelectedSongId();
						boolean result = listManager.deleteSong(songId);
						
						// refresh adapter
						if (result) {
							// songId is a long, so it is boxed and remove(Object) deletes by
							// value; the same id is also taken out of the service queue.
							mSongIdList.remove(songId);
							mAudioService.removeSong(songId);
							mSongAdapter.notifyDataSetChanged();
						}
					}
				};
				negativeButtonLabel = getString(R.string.dialog_confirm_delete_no);
			}
			String name = selectedSongName;
			// The "{name}" placeholder in the string resource is replaced by the selected song's
			// name.
			message = message.replace("{name}", name);
			builder.setMessage(message);
			break;

		// create new Playlist
		case DIALOG_CREATE_PLAYLIST:
			Log.d(TAG, "dialog-create");
			LayoutInflater factory = LayoutInflater.from(this);
            View textEntryView = factory.inflate(R.layout.dialog_default, null);
		
			etListName = (EditText) textEntryView.findViewById(R.id.et_name);
			etListName.setBackgroundResource(R.drawable.edit_text);
			// This dialog is cached after its first creation, so only the view built here is ever
			// reused.
			etListName.setText("");
			builder.setView(textEntryView);

			positiveButtonLabel = getString(R.string.dialog_create_playlist_yes);

			positiveButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					long songId = getSelectedSongId();
					String name = etListName.getText().toString();
					
					// An empty name or a name already used as a key in playlistMapForId shows a
					// warning dialog instead of creating a playlist.
					if (name.equals("")) {
						showDialog(DIALOG_EMPTY_WARNING_MSG);
					} else if (listManager.playlistMapForId.containsKey(name)) {
						showDialog(DIALOG_DUPLICATE_WARNING_MSG);
					} else {
						boolean success = listManager.createPlaylist(name);
						
						// put songId to the new playlist
						if (success) {
							Log.d(TAG, "create-playlist-success");
							// The new playlist's id is looked up by name, then the selected song
							// is added to it.
							long playlistId = listManager.getPlaylistId(name);
							listManager.addToPlaylist(playlistId, songId);
						}
					}
				}
			};
			
			negativeButtonLabel = getString(R.string.dialog_create_playlist_cancel);
			break;
			
		// empty name
		case DIALOG_EMPTY_WARNING_MSG:
			// The warning dialogs return directly and skip the shared button setup below; their
			// single button just closes the dialog.
			return new AlertDialog.Builder(FolderChild.this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.alert_playlist_warning_empty)
			.setPositiveButton(R.string.dialog_delete_confirm_ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
		
		// duplicate playlist
		case DIALOG_DUPLICATE_WARNING_MSG:
			return new AlertDialog.Builder(FolderChild.this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.alert_playlist_warning_duplicate)
			.setPositiveButton(R.string.dialog_delete_confirm_ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();

		default:
			break;
		}
		
		// A positive button is added only when a listener was set; every dialog built here gets a
		// negative button that cancels.
		if (positiveButtonListener != null) {
			builder.setPositiveButton(positiveButtonLabel, positiveButtonListener);
		}
		builder.setNegativeButton(negativeButtonLabel, negativeButtonListener);
		return builder.create();
	}

	@Override
	public void onServiceEventOccured(int event, long option) {
		// Bit 4 of activityState tells the handlers whether to update the views now or only mark
		// contentState for the next resume().
		boolean isOnResume = activityState.isOn(4);
		
		switch (event) {
		// -------------------------- audio playback event --------------------------
		case 1:
			mSongAdapter.notifyDataSetChanged();
				
			if (mAudioService != null) {
				// option is an index into the service's queue; +1 skips the header. Example:
				// first=10, last visible=20 so last=19 and range=9; pos=25 selects row 16, pos=5
				// selects 5, and a song that is not found gives pos=0, which moves nothing.
				long songId = mAudioService.getSongId((int)option);
				int pos = mSongAdapter.getPosition(songId) + 1;
				int first = lvList.getFirstVisiblePosition();
				int last = lvList.getLastVisiblePosition() - 1;
				int range = last - first;
					
				if (pos > 0 && pos < first) {
					lvList.setSelection(pos);
				} else if (last < pos) {
					lvList.setSelection(pos - range);
				}
			}
			
			// update play/pause button image
			if (mAudioService != null && mAudioService.isPlaying()) {
				btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
			} else {
				btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			}

			// refresh now playing indicator
			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);

			// Bit 255 is set even after the immediate refresh, so the next resume() redraws as
			// well.
			contentState.set(255, true);
			
			break;
		case 2:
		case 3:
			if (isOnResume) {
				mSongAdapter.notifyDataSetChanged();
				
				UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			} else {
				contentState.set(255, true);
			}
			
			// Events 2 and 3 always show the play icon, and event 4 always shows the pause icon,
			// whatever the resume state.
			btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			break;
		case 4:
			if (isOnResume) {
				mSongAdapter.notifyDataSetChanged();
				UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			} else {
				contentState.set(255, true);
			}
			
			btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
			break;
		// -----------------------------  list edit --------------------------
		case 5:
			if (!isOnResume) {
				// While the activity is not resumed, event 5 from the service only sets bit 512.
				contentState.set(512, true);
			}

			break;
		}
	}

	@Override
	public void onListEventOccured(int event, long[] option) {
		boolean isOnResume = activityState.isOn(4);
		
		switch (event) {
		case 5:
			if (!isOnResume) {
				// option[0] carries the removed song's id; it is dropped from the list and the
				// service queue, and the indexer is rebuilt to match.
				long songId = option[0];
				
				contentState.set(255, true);
				
				mSongIdList.remove(songId);
				mAudioService.removeSong(songId);
				mSongAdapter.makeIndexer();
			}
			break;
		case 6:
			// Event 6 only marks the rows for a redraw on the next resume().
			if (!isOnResume) {
				contentState.set(255, true);
			}
			break;
		}
	}
}
