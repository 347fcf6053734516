/*
 * Serves as the abstract base activity for song list screens, which supply mSongIdList and
 * mSongAdapter. It builds a receiver that turns service and list-manager broadcasts into calls to
 * the abstract event handlers. It also builds the per-song context menu and carries out its
 * choices: playlist add, delete through SongDeleteConfirmDialog (which calls back onDelete),
 * hidden toggle, details, and now-playing. Row 0 of the list is a handle row, so song rows sit one
 * position above their adapter index. mSelectedMenuInfo links the opening of the playlist submenu
 * to the later selection or playlist-creation callback.
 */
package com.torbezo.zimly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.app.playlists.PlayListEditorDialog;
import com.torbezo.zimly.service.AudioService;
import com.tortetro.zimly.ui.playback.AudioPlayback;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Manager activity to select audio streams
 * 
 */
public abstract class SongSelectorActivity extends ZimlyActivity implements AdapterView.OnItemClickListener, View.OnClickListener, PlayListEditorDialog.PlayListEditorListner, SongDeleteConfirmDialog.SongDeleteListener {	
	private static final String TAG = "SongSelector";
	private static final String CATEGORY = "tab activity";
	
	/**
	 * Dialog ids passed to showDialog by onPlayListEditorError.
	 */
	public static final int DIALOG_DUPLICATE_WARNING_MSG = 3;
	public static final int DIALOG_EMPTY_WARNING_MSG = 2;

	/**
	 * Used as menu group ids; onSongContextMenuSelected dispatches on getGroupId, not on the item
	 * id.
	 */
	protected static final int CONTEXT_MENU_CREATE = 0;
	protected static final int CONTEXT_MENU_INSERT = 1;
	protected static final int CONTEXT_MENU_DELETE = 2;
	protected static final int CONTEXT_MENU_HIDDEN = 3;
	protected static final int CONTEXT_MENU_DETAIL = 4;
	protected static final int CONTEXT_MENU_PLAYIN = 5;
	
	protected BroadcastReceiver mReceiver;

	/**
	 * Static, so all instances share one counter; issueContextGroupId pre-increments it, and the
	 * first id returned is 1.
	 */
	private static int mChildContextId = 0;
	/**
	 * Menu info captured when the "add to playlist" submenu is opened. It is the fallback when a
	 * later item has no menu info of its own, and it is cleared after a playlist add.
	 */
	private AdapterView.AdapterContextMenuInfo mSelectedMenuInfo = null;

	private GoogleAnalyticsTracker tracker;
	
	protected SongAdapter mSongAdapter;

	@Deprecated
	protected ArrayList<Long> mSongIdList;

	public AudioService getAudioService() {
		return mAudioService;
	}
	
	public ListManager getListManager() {
		return listManager;
	}
	
	public int issueContextGroupId(){
		return (++mChildContextId);
	}
	
	@Deprecated
	public List<Long> getSongs() {
		return mSongIdList;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Service events carry a single long option (default -1); list-manager events
				// carry a long array, which is null when the extra is absent.
				if ("com.torbezo.zimly.action.SERVICE_EVENT".equals(action)) {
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

		tracker = App.getInstance().getTracker();
	}

	public abstract void onListEventOccured(int eventType, long[] option);
	public abstract void onServiceEventOccured(int eventType, long option);
	
	@Override
	public abstract void onClick(View view);
	
	/**
	 * Adds the song remembered in mSelectedMenuInfo to the playlist the editor reports by plId. It
	 * relies on that field being set when the submenu opened, then clears it.
	 */
	public void onCreatePlayList(PlayListEditorDialog dilaog, long plId) {
		if(listManager.addToPlaylist(plId, mSelectedMenuInfo.id)){
			ZimlyLog.d(TAG,"addtolist-success");
		}
		mSelectedMenuInfo = null;
	}
	
	public void onUpdatePlayLists(PlayListEditorDialog editor) {
		//non-op		
	}
	
	protected void onCreateSongContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ListManager.Song selectedSong;
		SubMenu childMenu;
		String selectedSongName;

		ZimlyLog.d(TAG, "onCreateSongContextMenu:menuInfo is null:" + (menuInfo == null));
		// Position 0 is the handle row and gets no menu; position 3, for example, maps to adapter
		// item 2.
		if(info.position != 0) {	// except minihandle.
			selectedSong = listManager.getSong(mSongAdapter.getItem(info.position-1));
			selectedSongName = selectedSong.name;
			menu.setHeaderTitle(selectedSongName);
		
			// Selecting this submenu entry makes hasSubMenu() true, which is where
			// onSongContextMenuSelected saves the menu info for the child items.
			childMenu = menu.addSubMenu(100, CONTEXT_MENU_CREATE, Menu.NONE, R.string.add_to_playlist);
			childMenu.setHeaderTitle(R.string.add_to_playlist);
			childMenu.add(CONTEXT_MENU_CREATE, Menu.NONE, Menu.NONE, R.string.create_playlist);
			childMenu.add(CONTEXT_MENU_PLAYIN, Menu.NONE, Menu.NONE, R.string.nowplaying);
			ArrayList<Long> playlistIds = new ArrayList<Long>();
			listManager.playlistKeys(playlistIds);
			for(int i=0;i<playlistIds.size();i++) {
				long id = playlistIds.get(i);
				ListManager.Memberable item = listManager.getPlaylist(id);
				String name = item.name;
				// The playlist id is cast to int as the item id; the insert case passes
				// getItemId() back to addToPlaylist as the playlist id.
				childMenu.add(CONTEXT_MENU_INSERT, (int) id, Menu.NONE, name);
			}
			menu.add(CONTEXT_MENU_DELETE, Menu.NONE, Menu.NONE, R.string.delete);
			
			PrefsManager prefsManager = App.getInstance().getPrefsManager();
			// Preference defaults to true. When false, only hiddenMode 1 gets the file_hidden
			// item; when true, mode 1 gets file_hidden and mode 0 gets file_unhidden. Any other
			// mode gets no item.
			boolean checked_hidden_file = prefsManager.getBoolean(getString(R.string.prefs_key_hidden_file), true);
			
			if(!checked_hidden_file){
				if(selectedSong.hiddenMode == 1){
					menu.add(CONTEXT_MENU_HIDDEN, Menu.NONE, Menu.NONE, getString(R.string.file_hidden));					
				}
			} else {
				if(selectedSong.hiddenMode == 1){
					menu.add(CONTEXT_MENU_HIDDEN, Menu.NONE, Menu.NONE, getString(R.string.file_hidden));				
				}else if (selectedSong.hiddenMode == 0){
					menu.add(CONTEXT_MENU_HIDDEN, Menu.NONE, Menu.NONE, getString(R.string.file_unhidden));
				}
			}
			
			menu.add(CONTEXT_MENU_DETAIL, Menu.NONE, Menu.NONE, R.string.detail);
			
		}	
	}
	
	protected boolean onSongContextMenuSelected(MenuItem item){

		if(item.hasSubMenu()) {
			mSelectedMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if(info == null) info = mSelectedMenuInfo;
			// Fetched once here for the hidden-toggle and detail cases that need the song's
			// fields.
			ListManager.Song song = listManager.getSong(info.id);

			switch (item.getGroupId()) {
			case CONTEXT_MENU_CREATE:
				showPlaylistEditor(-1L);
				break;
			case CONTEXT_MENU_INSERT:
				if(listManager.addToPlaylist(item.getItemId(), info.id)){
					ZimlyLog.d(TAG,"addtolist-success");
				}
				mSelectedMenuInfo = null;
				break;
			case CONTEXT_MENU_DELETE:
				showDeleteConfirmDialog(info.id);
				break;
			case CONTEXT_MENU_HIDDEN:
				AdditionalDBManager dba = new AdditionalDBManager(this);	
				// Mode 0 calls updateAudioFileUnHidden and becomes 1; mode 1 calls
				// updateAudioFileHidden and becomes 0. Each database call is bracketed by open and
				// close.
				if(song.hiddenMode == 0){
					dba.open();
					dba.updateAudioFileUnHidden(info.id);
					dba.close();
					song.hiddenMode = 1;
				} else if (song.hiddenMode == 1) {
					dba.open();
					dba.updateAudioFileHidden(info.id);
					dba.close();
					PrefsManager prefsManager = App.getInstance().getPrefsManager();
					boolean checked_hidden_file = prefsManager.getBoolean(getString(R.string.prefs_key_hidden_file), true);
					// With the preference off, the song is also dropped from this screen's id list
					// and from ListManager. Long.valueOf makes remove match by value instead of by
					// index.
					if(!checked_hidden_file){
						mSongIdList.remove(Long.valueOf(info.id));
						listManager.hiddenSong(info.id);
					} 
					song.hiddenMode = 0;
				}
				
				// Redraws the rows so the changed hiddenMode or shortened list shows at once.
				mSongAdapter.notifyDataSetChanged();
				break;
			case CONTEXT_MENU_DETAIL:
				// The detail screen gets the song id, title, artist and album as extras, and an
				// analytics event is logged with the song name.
				Intent intent = new Intent(this, SongChild.class);
				
				intent.putExtra("songid", info.id);
				tracker.trackEvent(CATEGORY, 
						"sns song read", song.name, 1);

				intent.putExtra("title", song.name);
				intent.putExtra("artist", song.artist);
				intent.putExtra("album", song.album);
				
				startActivity(intent);
				break;
			case CONTEXT_MENU_PLAYIN:
				// Appends the song to the shared now-playing list, then opens PlaylistChild with
				// the now-playing action.
				ListManager.Memberable nowPlayingList = listManager.nowPlayingList;
				nowPlayingList.addSong(info.id);
				Intent nowPlayingIntent = new Intent(this, PlaylistChild.class);
				nowPlayingIntent.setAction("ACTION_NOW_PLAYING");
				startActivity(nowPlayingIntent);
				break;
			default:
				break;
			}
		}
		// Every item is reported as handled, including those with an unknown group.
		return true;
	}

	/**
	 * The fragment tag includes the song id, so dialogs for different songs get different tags.
	 */
	protected void showDeleteConfirmDialog(long plid) {
		SongDeleteConfirmDialog dialog = SongDeleteConfirmDialog.newInstance(plid, this);		
		dialog.show(getSupportFragmentManager(), "ConfirmDelete"+plid);
	}

	/**
	 * Removes the song from the local id list, from the service's playlist and from the visible
	 * rows. Long.valueOf makes remove(Object) match the id rather than treat it as an index.
	 */
	public void onDelete(long selectedSongId) { // this method called only by SongDeleteConfirmDialog class
		mSongIdList.remove(Long.valueOf(selectedSongId));
		mAudioService.removeSong(selectedSongId);
		mSongAdapter.notifyDataSetChanged();
	}


	protected PlayListEditorDialog showPlaylistEditor(long plid) {
		PlayListEditorDialog dialog = PlayListEditorDialog.newInstance(plid, this);	
		dialog.show(getSupportFragmentManager(), "PlayListEditor"+plid);
		return dialog;
	}
	
	
	public void onItemClick(AdapterView<?> parent, View view, int rowIndex, long id) {
		int songAdapterSize = mSongAdapter.getCount();
		ZimlyLog.d(TAG, "songAdapter size: " + songAdapterSize);
		
		// With no rows nothing is played and no screen opens.
		if(songAdapterSize < 1) {
			return;
		}
		
		int index;
		int mode;
		boolean startNew;

		// The handle row passes index -1, always starts playback, and sets bit 4 of the player
		// mode; for example mode 1 becomes 5.
		if(rowIndex == 0) {	// minihandle
			index = -1;
			startNew = true;
			mode = mAudioService.getPlayerMode();
			mode |= 4;
		} else {
			index = rowIndex-1;
			mode = mAudioService.getPlayerMode();
			// Playback restarts only when the tapped song differs from the current one; tapping
			// the playing song just opens the playback screen.
			startNew = (mSongIdList.get(index) != mAudioService.getCurrentSongId());
		}
		
		mAudioService.setMode(mode);
		// Mode is set before the list, and the list before play, so play(index) works on the new
		// list.
		mAudioService.setPlayList(mSongIdList, index);
		
		contentState.set(512, false);
		
		if(startNew) {
			// With shuffle on, playback starts at index 0 instead of the tapped row.
			if(mAudioService.isShuffleOn()) {
				index = 0;
			}
			mAudioService.play(index);
		}
		
		Intent intent = new Intent(this, AudioPlayback.class);
		startActivity(intent);
	}
	
	/**
	 * Error 0 shows the empty warning and 1 the duplicate warning; any other code is ignored.
	 */
	public void onPlayListEditorError(PlayListEditorDialog editor, int error) {
		switch(error) {
		case 0: showDialog(DIALOG_EMPTY_WARNING_MSG); break;
		case 1: showDialog(DIALOG_DUPLICATE_WARNING_MSG); break;
		}
	}
	
}
