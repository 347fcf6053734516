/*
 * Shows the host activity's song ids in a list, with an extra header row at position 0 that plays
 * the whole list. Every list and context-menu position is therefore shifted by one against the
 * song list. Row taps hand the list and start index to the audio service and open the playback
 * screen. The long-press menu adds a song to a playlist, deletes it, toggles it hidden or opens
 * its details, and mSelectedMenuInfo carries the pressed row from the submenu tap to the later
 * item or dialog callback. Service and list events refresh the adapter, and event 1 also scrolls
 * to the current song.
 */
package com.torbezo.zimly.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.AdditionalDBManager;
import com.torbezo.zimly.AllSongs;
import com.torbezo.zimly.App;
import com.tortetro.zimly.ui.playback.AudioPlayback;
import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.PlaylistChild;
import com.torbezo.zimly.R;
import com.torbezo.zimly.SongAdapter;
import com.torbezo.zimly.SongChild;
import com.torbezo.zimly.SongDeleteConfirmDialog;
import com.torbezo.zimly.SongSelectorActivity;
import com.torbezo.zimly.app.playlists.PlayListEditorDialog;
import com.torbezo.zimly.service.AudioService;

import java.util.ArrayList;

public class SongListFragment extends ListFragment
	implements AllSongs.AudioServiceEventListener,
	PlayListEditorDialog.PlayListEditorListner,
	SongDeleteConfirmDialog.SongDeleteListener
{
	private static final int CONTEXT_MENU_CREATE   = 0;
	private static final int CONTEXT_MENU_INSERT   = 1;
	private static final int CONTEXT_MENU_DELETE   = 2;
	private static final int CONTEXT_MENU_HIDDEN   = 3;
	private static final int CONTEXT_MENU_DETAIL   = 4;
	private static final int CONTEXT_MENU_PLAYIN   = 5;
	
	private SongAdapter mSongAdapter;
	private ArrayList<Long> mSongIdList;
	
	private AudioService mAudioService;
	private ListManager mListManager;
	
	private int mContextMenuGroup = -1;
	private AdapterView.AdapterContextMenuInfo mSelectedMenuInfo;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Binds to the host's service, list manager and song list; the host must be a
		// SongSelectorActivity, otherwise the stack trace is printed and these fields stay null.
		super.onActivityCreated(savedInstanceState);
		
		try
		{
			SongSelectorActivity parent = (SongSelectorActivity)getActivity();
			mAudioService = parent.getAudioService();
			mListManager = parent.getListManager();
			
			mSongIdList = (ArrayList<Long>) parent.getSongs();
			// The adapter gets mSongIdList itself, and later removals edit this list before
			// notifying the adapter.
			mSongAdapter = new SongAdapter(getActivity(), R.layout.row_song, mSongIdList);
			
			setListAdapter(mSongAdapter);
			
			// Every fragment receives every context-item click, so the group id issued once here
			// lets onContextItemSelected ignore items built by other fragments.
			if(mContextMenuGroup == -1)
				mContextMenuGroup = parent.issueContextGroupId();
		}
		catch(ClassCastException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAudioServicePlay(ArrayList<Long> playList, int position)
	{
		mSongAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAudioServicePause(ArrayList<Long> playList, int position)
	{
		mSongAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean ret = true;
		
		Log.d("DEBUG", String.format("GR:%d, ID:%d", item.getGroupId(), item.getItemId()));
		
		// Items from another fragment's menu are declined with false so that fragment can handle
		// them.
		if(item.getGroupId() != mContextMenuGroup)
			return false;
		
		if(item.hasSubMenu())
		{
			// Items inside a submenu return no menu info, so the pressed row is kept here for the
			// later item tap or the playlist editor callback.
			mSelectedMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			return true;
		}
		
		AdapterView.AdapterContextMenuInfo info
			= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if(info == null)
			info = mSelectedMenuInfo;
		
		Log.d("DEBUG", String.format("INFO_ID:%d", info.id));
		
		ListManager.Song song = mListManager.getSong(info.id);
		
		switch(item.getItemId())
		{
		case CONTEXT_MENU_CREATE:
			showPlaylistEditor(-1);
			break;
			
		case CONTEXT_MENU_INSERT:
			ArrayList<Long> playlistSet = new ArrayList<Long>();
			mListManager.playlistKeys(playlistSet);
			
			// The item order is the playlist's index in the key list built in onCreateContextMenu,
			// e.g. the third playlist has order 2 and maps to playlistSet.get(2); this relies on
			// playlistKeys returning the same order both times.
			long palylistKey = playlistSet.get(item.getOrder());
			if(mListManager.addToPlaylist(palylistKey, info.id) == false)
			{
				// TODO: 삽입에 실패하면 뭔가 알려줘야 함.
			}
			
			mSelectedMenuInfo = null;
			break;
			
		case CONTEXT_MENU_DELETE:
			showDeleteConfirmDialog(info.id);
			break;
		
		case CONTEXT_MENU_HIDDEN:
			AdditionalDBManager dba = new AdditionalDBManager(getActivity());
			// Mode 0 writes "unhidden" to the database and flips to 1; mode 1 writes "hidden" and
			// flips to 0.
			if(song.hiddenMode == 0)
			{
				dba.open();
				dba.updateAudioFileUnHidden(info.id);
				dba.close();
				song.hiddenMode = 1;
			}
			else if(song.hiddenMode == 1)
			{
				dba.open();
				dba.updateAudioFileHidden(info.id);
				dba.close();
				
				// hidden file check
				PrefsManager prefsManager = App.getInstance().getPrefsManager();
				boolean checked_hidden_file = prefsManager.getBoolean(
															getString(R.string.prefs_key_hidden_file),
            												true);
				// When the hidden-files preference is off, the newly hidden song is also dropped
				// from this list and from the list manager.
				if(checked_hidden_file == false)
				{
					mSongIdList.remove(Long.valueOf(info.id));
					mListManager.hiddenSong(info.id);
				}
				
				song.hiddenMode = 0;
			}
			
			mSongAdapter.notifyDataSetChanged();
			break;
			
		case CONTEXT_MENU_DETAIL:
			Intent intent =new Intent(getActivity(), SongChild.class);
			intent.putExtra("songid", info.id);
			intent.putExtra("title", song.name);
			intent.putExtra("artist", song.artist);
			intent.putExtra("album", song.album);
			startActivity(intent);
			break;

		case CONTEXT_MENU_PLAYIN :
			ListManager.Memberable nowPlaying = mListManager.nowPlayingList;
			nowPlaying.addSong(info.id);
			Intent im = new Intent(getActivity(), PlaylistChild.class);
			im.setAction("ACTION_NOW_PLAYING");
			startActivity(im);
			break;
		
		default:
			break;
		}
		
		return ret;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info
							= (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Position 0 is the shuffle header, which gets no menu; other rows map to adapter item
		// position - 1.
		if(info.position == 0)
			return;
		
		ListManager.Song selectedSong = mListManager.getSong(mSongAdapter.getItem(info.position - 1));
		String selectedSongName = selectedSong.name;
		
		menu.setHeaderTitle(selectedSongName);
		
		SubMenu addToPlaylist = menu.addSubMenu(mContextMenuGroup, 0, 0, R.string.add_to_playlist);
		addToPlaylist.setHeaderTitle(R.string.add_to_playlist);
		addToPlaylist.add(mContextMenuGroup, CONTEXT_MENU_CREATE, 0, R.string.create_playlist);
		addToPlaylist.add(mContextMenuGroup, CONTEXT_MENU_PLAYIN, 0, R.string.nowplaying);
		
		ArrayList<Long> playlistSet = new ArrayList<Long>();
		mListManager.playlistKeys(playlistSet);
		
		int count = playlistSet.size();
		for(int i = 0; i < count; ++i)
		{
			long playlistKey = playlistSet.get(i);
			ListManager.Memberable playlist = mListManager.getPlaylist(playlistKey);
			String playlistName = playlist.name;
			// Each playlist's order is its index i, which onContextItemSelected uses to find its
			// key.
			addToPlaylist.add(mContextMenuGroup, CONTEXT_MENU_INSERT, i, playlistName);
		}
		menu.add(mContextMenuGroup, CONTEXT_MENU_DELETE, 0, R.string.delete);

		PrefsManager prefsManager = App.getInstance().getPrefsManager();
		boolean checked_hidden_file = prefsManager.getBoolean(
													getString(R.string.prefs_key_hidden_file),
													true);
		// With the preference off, only songs in mode 1 are offered the hidden item; with it on,
		// mode 1 gets the hide label and mode 0 the unhide label.
		if(checked_hidden_file == false)
		{
			if(selectedSong.hiddenMode == 1)
				menu.add(mContextMenuGroup, CONTEXT_MENU_HIDDEN, 0, getString(R.string.file_hidden));
		}
		else
		{
			if(selectedSong.hiddenMode == 1)
				menu.add(mContextMenuGroup, CONTEXT_MENU_HIDDEN, 0, getString(R.string.file_hidden));
			else if(selectedSong.hiddenMode == 0)
				menu.add(mContextMenuGroup, CONTEXT_MENU_HIDDEN, 0, getString(R.string.file_unhidden));
		}

		menu.add(mContextMenuGroup, CONTEXT_MENU_DETAIL, 0, R.string.detail);
	}
	
	public void onListEventOccured(int event, long[] option)
	{
		switch(event)
		{
		// Event 5 carries the removed song's id in option[0]; it is dropped from the list and the
		// service, and the adapter's indexer is rebuilt.
		case 5:
			long songId = option[0];
			
			mSongIdList.remove(Long.valueOf(songId));
			mAudioService.removeSong(songId);
			mSongAdapter.makeIndexer();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// empty list...
		if(mSongAdapter.getCount() < 1)
			return;
		
		// 플레이어 모드, 재생목록, 현재 재생목록과 다른 재생목록인지의 플래그
		int playerMode;
		int startSongIndex;
		boolean playListChanged;
		
		// 재생 목록 구성
		if(position == 0)
		{
			// The header starts a fresh playlist at index -1 with bit 4 ORed into the service's
			// player mode, so playback always restarts.
			startSongIndex = -1;
			playListChanged = true;
			
			playerMode = mAudioService.getPlayerMode();
			playerMode |= 4;
		}
		else
		{
			// Tapping list position 3 selects song index 2; playback restarts only when that song
			// differs from the service's current song, so tapping the playing song just opens the
			// player.
			startSongIndex = position - 1;
			playerMode = mAudioService.getPlayerMode();
			
			long selectedSong = mSongIdList.get(startSongIndex);
			long currentSong = mAudioService.getCurrentSongId();
			
			// 선택된 곡이 현재 곡과 다르면...
			if(selectedSong != currentSong)
				playListChanged = true;
			else
				playListChanged = false;
		}
		
		mAudioService.setMode(playerMode);
		mAudioService.setPlayList(mSongIdList, startSongIndex);
		
		// 재생 전에 셔플모드 체크
		if(playListChanged == true)
		{
			// With shuffle on, playback starts at index 0 rather than at the tapped song.
			if(mAudioService.isShuffleOn() == true)
				startSongIndex = 0;
			mAudioService.play(startSongIndex);
		}
		
		Intent intent = new Intent(getActivity(), AudioPlayback.class);
		startActivity(intent);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	public void onServiceEventOccured(int event, long option)
	{
		// Each service event redraws the rows.
		mSongAdapter.notifyDataSetChanged();
		
		switch(event)
		{
		// For event 1, option is an index into the service's playlist. The row index gets +1 for
		// the header, so a song missing from the adapter (-1) becomes 0 and fails the > 0 test.
		case 1:
			if (mAudioService != null)
			{
				// change selection.
				long currentSongId = mAudioService.getSongId((int) option);
				int index = mSongAdapter.getPosition(currentSongId) + 1;
				int first_cursor = getListView().getFirstVisiblePosition();
				int last_cursor = getListView().getLastVisiblePosition() - 1;

				// With rows 10 to 20 visible, last_cursor is 19 and mid_cursor is 9, so a song at
				// row 25 is selected as 16 and ends up near the bottom of the screen.
				int mid_cursor = last_cursor - first_cursor;
				
				// song is in pre-screen.
				if (index > 0 && index < first_cursor)
				{
					getListView().setSelection(index);
				}
				// song is in post-screen.
				else if (last_cursor < index)
				{
					getListView().setSelection(index - mid_cursor);
				}
			}
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		ListView lv = getListView();
		lv.setSelector(R.drawable.bg_list_selector);
		// The adapter is cleared before the header is added; the real adapter is set later in
		// onActivityCreated, and the header takes position 0.
		setListAdapter(null);
		RelativeLayout vgShuffle = (RelativeLayout) View.inflate(getActivity(),R.layout.row_shuffle_all, null);
		lv.addHeaderView(vgShuffle);

		lv.setFastScrollEnabled(true);
		lv.setDrawingCacheEnabled(true);
		lv.setCacheColorHint(0);
		
		registerForContextMenu(lv);
	}
	
	protected void showDeleteConfirmDialog(long plid)
	{
		SongDeleteConfirmDialog dialog = SongDeleteConfirmDialog.newInstance(plid, this);
		// The dialog tag includes the id, so dialogs for different ids get different tags.
		dialog.show(getFragmentManager(), "ConfirmDelete"+plid);
	}
	
	private PlayListEditorDialog showPlaylistEditor(long plid)
	{
		PlayListEditorDialog dialog = PlayListEditorDialog.newInstance(plid, this);
		dialog.show(getFragmentManager(), "PlayListEditor"+plid);
		return dialog;
	}
	
	// ---Play List Editor Dialog Listener...
	@Override
	public void onCreatePlayList(PlayListEditorDialog editor, long palylistId)
	{
		/* insert song into playlist */
		if(mListManager.addToPlaylist(palylistId, mSelectedMenuInfo.id) == false)
		{
			// TODO: 삽입에 실패하면 뭔가 알려줘야 함.
		}
		
		mSelectedMenuInfo = null;
	}
	
	@Override
	public void onUpdatePlayLists(PlayListEditorDialog editor)
	{
	}
	
	@Override
	public void onPlayListEditorError(PlayListEditorDialog editor, int errorType)
	{
		try
		{
			SongSelectorActivity parent = (SongSelectorActivity)getActivity();
			// Error type 0 opens the host's dialog 2 and type 1 opens dialog 3; other types are
			// ignored.
			switch(errorType)
			{
			case 0:
				// show error dialog.
				parent.showDialog(2);
				break;
				
			case 1:
				// show error dialog.
				parent.showDialog(3);
				break;
			}
		}
		catch(ClassCastException e)
		{
			e.printStackTrace();
		}
	}
	// ---
	
	// ---Delete Confirm Dialog Listener...
	@Override
	public void onDelete(long selectedSongId)
	{
		// The song is removed from both the list and the service's playlist before the rows are
		// redrawn.
		mSongIdList.remove(Long.valueOf(selectedSongId));
		mAudioService.removeSong(selectedSongId);
		
		mSongAdapter.notifyDataSetChanged();
	}
	// ---
}// end -- fragment
