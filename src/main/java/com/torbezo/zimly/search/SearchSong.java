/*
 * Screen that lists the songs matching a search and lets the user play, file or delete them.
 * onCreate takes the query from the launching intent's data string or its SearchManager.QUERY
 * extra, asks SearchDBManager for matching IDs into items and copies them into songIdList, the
 * list the SongAdapter shows. Tapping a row hands songIdList to AudioService as the play list and
 * opens the playback screen; a long press opens a menu that adds the song to a new or existing
 * playlist or deletes it through ListManager behind dialogs. A receiver registered in onCreate and
 * unregistered in onDestroy forwards service broadcasts to onServiceEventOccured, which refreshes
 * rows, scroll position and the play/pause icon.
 */
package com.torbezo.zimly.search;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torbezo.utils.State;
import com.torbezo.zimly.App;
import com.tortetro.zimly.ui.playback.AudioPlayback;
import com.torbezo.zimly.Finalizing;
import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.R;
import com.torbezo.zimly.SongAdapter;
import com.torbezo.zimly.UtilsAndConstants;
import com.torbezo.zimly.ZimlyActivity;
import com.torbezo.zimly.ZimlyLog;
import com.torbezo.zimly.service.AudioService;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class SearchSong extends ZimlyActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "SearchSong";
	
	/**
	 * IDs passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_CONFIRM_DELETE = 0;
	/**
	 * Context menu group IDs, matched through getGroupId in onContextItemSelected; Delete also
	 * uses 0 as its item ID.
	 */
	private static final int CONTEXT_MENU_DELETE = 0;
	private static final int CONTEXT_MENU_CREATE = 1;
	private static final int CONTEXT_MENU_INSERT = 2;
	private static final int DIALOG_CREATE_PLAYLIST = 3;
	private static final int DIALOG_EMPTY_WARNING_MSG = 4;
	private static final int DIALOG_DUPLICATE_WARNING_MSG = 5;

	private ViewFlipper wrapperNowPlaying;
	private RelativeLayout btnNowPlaying;
	private ImageButton btnPlayPause;

	private ImageButton btnHome;

	private TextView listHeader;
	
	/**
	 * Lifecycle flags: bit 2 is set in onStart and cleared in onStop and is read as visibility,
	 * bit 4 is cleared in onPause, bit 1 in onDestroy.
	 */
	private State activityState; 

	private BroadcastReceiver mReceiver;

	/**
	 * Raw search result from onCreate; makeList rebuilds songIdList from it, so a deleted song
	 * must be removed here as well or it comes back on the next resume.
	 */
	private ArrayList<Long> items;
	/**
	 * The same list instance backs the adapter and is passed to AudioService.setPlayList.
	 */
	private ArrayList<Long> songIdList;

	private ListView lvList;
	private SongAdapter songAdapter;

	private AudioService audioService;
	private State contentState;

	/**
	 * Filled in onCreateContextMenu and read later by the menu and dialog handlers, so they always
	 * act on the last long-pressed row.
	 */
	private long selectedSongId;
	private String selectedSongName;
	private EditText etListName;
	private ListManager listManager;
	private SearchDBManager mDBManager;

	/**
	 * Ignores the message contents and only sets the icon from App.isAudioPlaying.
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
		initWindow();
		
	    // A data string wins; only when it is null is the SearchManager.QUERY extra used.
	    Intent intent = getIntent();  
        String query = intent.getDataString();  
        if(query==null){
        	 query = intent.getStringExtra(SearchManager.QUERY); 
        }
		  
        mDBManager = new SearchDBManager(this);
        // The search runs once per creation; onResume only recopies items, so media added later do
        // not show until the activity is created again.
        items = mDBManager.getSearchSong(query);
 
        setContentView(R.layout.listactivity_child);
		listManager = ListManager.getInstance(this.getApplicationContext());
		audioService = AudioService.getInstance();

		// Must exist before the adapter is built, since the adapter wraps this instance and later
		// clear and add calls in makeList change what it shows.
		songIdList = new ArrayList<Long>();
		makeList();

		songAdapter = new SongAdapter(this, R.layout.row_song,
				songIdList);

		lvList = (ListView) findViewById(R.id.list);
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(this);
		registerForContextMenu(lvList);

		btnPlayPause = (ImageButton) findViewById(R.id.btn_playback_play_pause);
		// Without a service instance the icon keeps its layout default.
		if (audioService != null) {
			if (audioService.isPlaying()) {
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_pause);
			} else {
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_play);
			}
		}

		btnHome = (ImageButton) findViewById(R.id.btn_header_home);
		btnNowPlaying = (RelativeLayout) findViewById(R.id.btn_header_now_playing);
		wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);

		btnPlayPause.setOnClickListener(this);
		btnHome.setOnClickListener(this);
		btnNowPlaying.setOnClickListener(this);
		findViewById(R.id.btn_playback_prev).setOnClickListener(this);
		findViewById(R.id.btn_playback_next).setOnClickListener(this);

		listHeader = (TextView) findViewById(R.id.tv_browse_header);
		listHeader.setText(R.string.header_search_songs);
		listHeader.setOnClickListener(this);

		contentState = new State(1023);
		activityState = new State(1);

		// Only SERVICE_EVENT broadcasts reach onServiceEventOccured; LIST_MANAGER_EVENT also
		// passes the filter but has no branch here.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if ("com.torbezo.zimly.action.SERVICE_EVENT".equals(action)) {
					// Missing extras default to -1, which matches no case in onServiceEventOccured
					// and so is ignored.
					int eventType = intent.getIntExtra(
							"com.torbezo.zimly.extra.EVENT_TYPE", -1);
					long option = intent.getLongExtra(
							"com.torbezo.zimly.extra.EVENT_OPTION", -1);
					onServiceEventOccured(eventType, option);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
		filter.addAction("com.torbezo.zimly.action.LIST_MANAGER_EVENT");
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		ZimlyLog.d("wsh", "onCreateContextMenu");
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The adapter item at the pressed position is a song ID, which ListManager turns into the
		// song's ID and name.
		ListManager.Song selectedSong = listManager.getSong(songAdapter.getItem(
				info.position).longValue());
		selectedSongId = selectedSong.id;
		selectedSongName = selectedSong.name;
		
		menu.setHeaderTitle(selectedSongName);

		// The submenu gets Create plus one entry per playlist, each carrying its playlist ID, cast
		// to int, as item ID so onContextItemSelected can pass getItemId straight to
		// addToPlaylist.
		SubMenu addToPlaylist = menu.addSubMenu(
				100, 0, ContextMenu.NONE, R.string.add_to_playlist);
		addToPlaylist.setHeaderTitle(R.string.add_to_playlist);
		addToPlaylist.add(CONTEXT_MENU_CREATE, 0, ContextMenu.NONE, R.string.create_playlist);
		
		ArrayList<Long> playlistIds = new ArrayList<Long>();
		listManager.playlistKeys(playlistIds);
		for (int i = 0, size = playlistIds.size(); i < size; i++) {
			long playlistId = playlistIds.get(i);
			ListManager.Memberable playlist = listManager.getPlaylist(playlistId);
			String playlistName = playlist.name;
			addToPlaylist.add(CONTEXT_MENU_INSERT, (int) playlistId, ContextMenu.NONE, playlistName);
		}
		
		menu.add(CONTEXT_MENU_DELETE, CONTEXT_MENU_DELETE, ContextMenu.NONE, R.string.delete);
	}

	@Override
	public void onDetachedFromWindow() {
		// An IllegalArgumentException from the superclass is swallowed and the now-playing
		// ViewFlipper is stopped instead.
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
	protected void onResume() {
		super.onResume();
		App app = (App) this.getApplication();

		ZimlyLog.d(TAG, "onResume()");
		// Rebuilds the rows from items, reattaches the adapter and refreshes the now-playing
		// indicator on every resume.
		makeList();
		lvList.setAdapter(songAdapter);
		songAdapter.notifyDataSetChanged();

		UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
	}

	@Override
	protected void onPause() {
		ZimlyLog.v(TAG, "PlaylistChild.onPause() start.");
		super.onPause();
		activityState.set(4, false);
	}

	@Override
	protected void onStart() {
		ZimlyLog.v(TAG, "PlaylistChild.onStart() start.");
		super.onStart();
		activityState.set(2, true);
	}

	@Override
	protected void onStop() {
		ZimlyLog.v(TAG, "PlaylistChild.onStop() start.");
		super.onStop();
		activityState.set(2, false);
	}

	@Override
	protected void onDestroy() {
		ZimlyLog.v(TAG, "PlaylistChild.onDestroy() start.");
		super.onDestroy();
		unregisterReceiver(mReceiver);
		activityState.set(1, false);
	}

	private void makeList() {
		// Clearing first keeps repeated resumes from duplicating rows; an empty items leaves the
		// list empty.
		songIdList.clear();

		if (items.size() != 0) {
			for (int i = 0; i < items.size(); i++) {
				songIdList.add(items.get(i));
			}
		}
	}

	/**
	 * Returning false keeps the search key from opening another search while on the results.
	 */
	@Override
	public boolean onSearchRequested() {  
        return false;  
    }  
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int index, long id) {
		// Guards against a tap on an empty list.
		int cnt = songAdapter.getCount();
		ZimlyLog.d(TAG, "songAdapter size: " + cnt);
		if (cnt < 1)
			return;

		boolean replayFlag = false;

		// The current mode is read and set back unchanged before the new play list is installed.
		int mode = audioService.getPlayerMode();

		long songId = songIdList.get(index);

		long oldSongId = audioService.getCurrentSongId();
		// Playback restarts only when the tapped song differs from the current one; tapping the
		// song already playing just opens the playback screen without restarting it.
		if (songId != oldSongId) {
			replayFlag = true;
		}

		// songIdList, the search result, becomes the player's play list.
		audioService.setMode(mode);
		audioService.setPlayList(songIdList, index);

		// Clears the 512 flag that service event 5 sets while bit 4 of activityState is off.
		contentState.set(512, false);

		if (replayFlag) {
			if (audioService.isShuffleOn()) {
				audioService.play(songId);
			} else {
				audioService.play(songId);
			}
		}

		Intent intent = new Intent(this, AudioPlayback.class);
		startActivity(intent);
	}

	/**
	 * click 이벤트발생시 호출되는 메쏘드
	 */
	@Override
	public void onClick(View v) {
		// A header title tap does nothing; the row now-playing icon shares the play/pause action.
		switch (v.getId()) {
		case R.id.tv_browse_header:			
			break;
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
		case R.id.btn_row_now_playing_ic:
			UtilsAndConstants.playPause();
			break;
		case R.id.btn_playback_next:
			UtilsAndConstants.playNext();
			break;
		}
	}

	private void initWindow() {
		Window window = getWindow();
		UtilsAndConstants.reduceBanding(window);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_browse_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Quit opens Finalizing and closes this screen.
		case R.id.quit:
			Intent intent = new Intent(this, Finalizing.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ZimlyLog.d("wsh", "onContextItemSelected");
		super.onContextItemSelected(item);    			
		switch (item.getGroupId()) {
		case CONTEXT_MENU_DELETE:
			// The cached dialog is removed first so onCreateDialog rebuilds it, because its
			// message and buttons depend on the selected song and on playback at that moment.
			removeDialog(DIALOG_CONFIRM_DELETE);
			showDialog(DIALOG_CONFIRM_DELETE);
			break;
		case CONTEXT_MENU_CREATE:
			ZimlyLog.d(TAG, "create-menu");
			showDialog(DIALOG_CREATE_PLAYLIST);
			break;		
		case CONTEXT_MENU_INSERT:
			// The item ID is the playlist ID set in onCreateContextMenu; the result is only
			// logged.
			if(listManager.addToPlaylist(item.getItemId(), selectedSongId))
				ZimlyLog.d(TAG, "addtolist-success");			
			break;		
		}
		
	
		return true;
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		// Shared builder: the negative button always just cancels, and a positive button is added
		// only when a case sets a listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String positiveButtonText = null;
		String negativeButtonText = null;
		DialogInterface.OnClickListener positiveButtonListener = null;
		DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		};

		switch (id) {
		case DIALOG_CONFIRM_DELETE:
			
			
			long oldSongId = audioService.getCurrentSongId();
			long currentSongId = getSelectedSongId();
			String msg;

			// Deletion is offered when nothing plays or the selected song is not the current one;
			// for example, while song 42 plays, long-pressing 42 yields only the error text and an
			// OK button.
			if (!audioService.isPlaying() || oldSongId != currentSongId) {
				
				
				// Math.random() is below 1, so the index runs 0 to 6 across the seven messages,
				// used only when the default language is ZH.
				int ramnum = (int)(Math.random()*7);
				int[] smsg={R.string.alert_song_deleted_01,R.string.alert_song_deleted_02,
						R.string.alert_song_deleted_03,R.string.alert_song_deleted_04,R.string.alert_song_deleted_05,
						R.string.alert_song_deleted_06,R.string.alert_song_deleted_07};
				if (Locale.getDefault().getLanguage().toUpperCase().equals("ZH")) {
					msg = getString(smsg[ramnum]);
				} else {
					msg = getString(R.string.dialog_confirm_delete);
				}
				
			
				positiveButtonText = getString(R.string.dialog_confirm_delete_yes);
				positiveButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// The ID is read at click time; after a successful delete it is dropped
						// from songIdList, items and the service play list, and Long.valueOf makes
						// remove match by value, not by index.
						long selectedSongId = getSelectedSongId();

						boolean success = listManager
								.deleteSong(selectedSongId);
						if (success) {
							songIdList.remove(Long.valueOf(selectedSongId));
							items.remove(Long.valueOf(selectedSongId));
							audioService.removeSong(selectedSongId);
							songAdapter.notifyDataSetChanged();
						}
					}
				};
				negativeButtonText = getString(R.string.dialog_confirm_delete_no);
			} else {
				msg = getString(R.string.toast_delete_error);
				negativeButtonText = getString(R.string.dialog_delete_confirm_ok);
			}

			// Puts the selected song's name into the {name} placeholder of whichever message was
			// chosen.
			msg = msg.replace("{name}",	selectedSongName);
			
			builder.setMessage(msg);
			break;

		case DIALOG_CREATE_PLAYLIST:
			ZimlyLog.d(TAG, "dialog-create");
			LayoutInflater factory = LayoutInflater.from(this);
			View textEntryView = factory.inflate(R.layout.dialog_default, null);
			// Kept in a field so the positive listener can read the typed name when clicked.
			etListName = (EditText) textEntryView.findViewById(R.id.et_name);
			
			etListName.setText("");
			etListName.setBackgroundResource(R.drawable.edit_text);

			builder.setView(textEntryView);

			positiveButtonText = getString(R.string.dialog_create_playlist_yes);

			positiveButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					long songId = getSelectedSongId();
					String playlistName = etListName.getText().toString();

					// An empty name shows the empty warning, a name already keyed in
					// playlistMapForId the duplicate warning; otherwise the playlist is created,
					// its ID looked up by name and the song added.
					if (playlistName.equals("")) {
						showDialog(DIALOG_EMPTY_WARNING_MSG);
					} else if (listManager.playlistMapForId.containsKey(playlistName)) {
						showDialog(DIALOG_DUPLICATE_WARNING_MSG);
					} else {
						boolean success = listManager.createPlaylist(playlistName);
						if (success) {
							ZimlyLog.d(TAG, "create-playlist-success");
							long playlistId = listManager.getPlaylistId(playlistName);
							listManager.addToPlaylist(playlistId, songId);
						}
					}
				}
			};
			negativeButtonText = getString(R.string.dialog_create_playlist_cancel);
			break;

		case DIALOG_EMPTY_WARNING_MSG:
			// Both warning dialogs return early, skipping the shared buttons; their OK button only
			// dismisses.
			return new AlertDialog.Builder(SearchSong.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_playlist_warning_empty)
					.setPositiveButton("Okay",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();

		case DIALOG_DUPLICATE_WARNING_MSG:
			return new AlertDialog.Builder(SearchSong.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_playlist_warning_duplicate)
					.setPositiveButton(R.string.dialog_delete_confirm_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
		}

		// Without a listener, as in the blocked-delete case, the dialog has only the negative
		// button.
		if (positiveButtonListener != null) {
			builder.setPositiveButton(positiveButtonText, positiveButtonListener);
		}
		builder.setNegativeButton(negativeButtonText, negativeButtonListener);

		return builder.create();
	}
	
	private long getSelectedSongId() {
		return selectedSongId;
	}
	
	public void onServiceEventOccured(int event, long option) {
		// isVisible reads bit 2 and isOnResume bit 4 of activityState.
		boolean isVisible = activityState.isOn(2);
		boolean isOnResume = activityState.isOn(4);

		switch (event) {
		// Option is an index into the service play list; the song's adapter position plus one is
		// then kept in view.
		case 1:
			songAdapter.notifyDataSetChanged();
			if (audioService != null) {
				int index = (int) option;
				long songId = audioService.getSongId(index);
				index = songAdapter.getPosition(songId) + 1;
				// Example: first visible 10 and last visible 19 give last 18 and range 8; a song
				// at position 24 gives index 25, past 18, so selection goes to 17; a song at
				// position 3 gives index 4, below 10, so selection goes to 4.
				int first = lvList.getFirstVisiblePosition();
				int last = lvList.getLastVisiblePosition() - 1;
				int range = last - first;
				if (0 < index && index < first) {
					lvList.setSelection(index);
				} else if (last < index) {
					lvList.setSelection(index - range);
				}
			}
			if (audioService != null && audioService.isPlaying()) {
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_pause);
			} else {
				btnPlayPause
						.setImageResource(R.drawable.selector_ic_playback_play);
			}
			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			break;

		case 2:
			btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			break;

		// Logged as the stop event: when visible the rows and indicator refresh now; otherwise
		// flags 255 of contentState are set instead. The icon shows play either way.
		case 3:
			ZimlyLog.d(TAG, "AudioService.STOP_EVENT");
			if (isVisible) {

				songAdapter.notifyDataSetChanged();
				UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			} else {
				contentState.set(255, true);
			}
			btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			break;

		// Logged as the resume event: the icon is set to pause, then corrected from the service's
		// actual playing state.
		case 4:
			ZimlyLog.d(TAG, "onEventOccured: resume_event");
			songAdapter.notifyDataSetChanged();
			btnPlayPause
					.setImageResource(R.drawable.selector_ic_playback_pause);
			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			
			if (audioService.isPlaying()) {
				btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
			} else {
				btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			}
			break;

		// Sets the 512 flag only while bit 4 is off; onItemClick clears it.
		case 5:
			if (!isOnResume) {
				contentState.set(512, true);
			}
			break;
		}
	}
}
