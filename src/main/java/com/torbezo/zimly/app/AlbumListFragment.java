/*
 * Lists one artist's albums, opens an album's song screen when a row is tapped, and offers a
 * context menu to add the album's songs to a playlist or delete the album. onCreate builds the
 * adapter over an empty id list and reads the artist key from the arguments. onResume refills the
 * rows from ListManager and rebuilds the adapter's indexer. Context menu items carry a group id
 * issued once by the host activity, so this fragment handles only its own items. Adding to a
 * playlist goes through ListSelectorDialog, which hands the chosen row back to onListSelected
 * along with the album id kept in the dialog's arguments.
 */
package com.torbezo.zimly.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torbezo.zimly.AlbumAdapter;
import com.torbezo.zimly.AlbumChild;
import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.R;
import com.torbezo.zimly.SongSelectorActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AlbumListFragment extends ListFragment 
	implements ListSelectorDialog.OnListSelectedListener {
	
	private final static int CONTEXT_MENU_ADD_TO_PLAYLIST = 0;
	private final static int CONTEXT_MENU_DELETE = 1;
	
	/**
	 * Holds -1 until the host activity issues a group id; if that never happens, menu items are
	 * added and matched under -1.
	 */
	private int mContextMenuGroup = -1;

	private AlbumAdapter mAlbumAdapter;

	private ListManager mListManager;
	private ArrayList<Long> mAlbumIdList;
	private String mArtistKey;

	
	/**
	 * Returning false for another group's items lets Android offer the selection to the other
	 * fragments in the activity.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;

		if (item.getGroupId() != mContextMenuGroup) {
			ret = false;
		} else {
			switch (item.getItemId()) {
				case CONTEXT_MENU_ADD_TO_PLAYLIST:
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					showPlayListSelectorDialog(info.id);
					break;
				case CONTEXT_MENU_DELETE:
					final long albumId = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
					// The message template's {name} placeholder is replaced with the album name
					// before asking for confirmation.
					new AlertDialog.Builder(getActivity())
						.setMessage(getString(R.string.dialog_confirm_delete).replace("{name}", mListManager.getAlbum(albumId).name))
						.setPositiveButton(R.string.dialog_confirm_delete_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The album's songs are deleted, and then its row.
								if (mListManager.deleteAlbum(albumId)) {
									// The row is dropped from the adapter only when ListManager
									// reports the delete succeeded, so a failed delete leaves the
									// list unchanged.
									mAlbumAdapter.remove(albumId);
								}
							}
						})
						.setNegativeButton(R.string.dialog_confirm_delete_no, null).show();
					break;
			}
		}

		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListManager = ListManager.getInstance(getActivity());
		mAlbumIdList = new ArrayList<Long>();
    	mAlbumAdapter = new AlbumAdapter(getActivity(), R.layout.row_album, mAlbumIdList);
    	mArtistKey = getArguments().getString("artistkey");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			SongSelectorActivity parent = (SongSelectorActivity) getActivity();
			// The check keeps an id already issued to this fragment instance; if the activity is
			// not a SongSelectorActivity, the cast throws, the trace is printed and the group
			// stays -1.
			if (mContextMenuGroup == -1) {
				mContextMenuGroup = parent.issueContextGroupId();
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ListManager.Album selectedAlbum = mListManager.getAlbum(info.id);
		menu.setHeaderTitle(selectedAlbum.name);

		menu.add(mContextMenuGroup, CONTEXT_MENU_ADD_TO_PLAYLIST, 0, R.string.add_to_playlist);
		menu.add(mContextMenuGroup, CONTEXT_MENU_DELETE, 0, R.string.delete);
	}
	
    public void onListItemClick(ListView l, View v, int position, long id) {
		// The row position indexes mAlbumIdList, the list the adapter was built on, so this relies
		// on the adapter's clear and add changing that same list.
		long albumid = mAlbumIdList.get(position);
		Intent intent = new Intent(getActivity(), AlbumChild.class);
		intent.putExtra("albumid", albumid);
		intent.putExtra("artistkey", mArtistKey);
		startActivity(intent);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// With no artist key the rows are not reloaded, but the indexer is still rebuilt over
		// whatever the adapter holds.
		if (mArtistKey != null) {
			ListManager.Artist artist = mListManager.getArtist(mArtistKey);
			setArtist(artist);
		}
		
		mAlbumAdapter.makeIndexer();
	} 
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		
		setListAdapter(mAlbumAdapter);
		getListView().setSelector(R.drawable.bg_list_selector);
		registerForContextMenu(getListView());
	}

	public void setArtist(ListManager.Artist artist) {
		if (artist != null) {
			
			// Rows follow the LinkedHashMap's insertion order; only the album ids (keys) are used
			// and the Integer values are ignored.
			LinkedHashMap<Long, Integer> artistAlbums = artist.albums;
			mAlbumAdapter.clear();
			for (long id : artistAlbums.keySet()) {
				mAlbumAdapter.add(id);
			}
			mAlbumAdapter.notifyDataSetChanged();	
		}
	}
	
	/**
	 * Builds a list whose row 0 is "create playlist", row 1 is "now playing" and rows 2 onward are
	 * the playlists in playlistKeys order; onListSelected depends on this layout.
	 */
	private void showPlayListSelectorDialog(long aid) {
		
		FragmentManager fm = getFragmentManager();
		
		Fragment old = fm.findFragmentByTag("PlayListSelectorFragmentTag");
		// Any dialog still showing under the same tag is removed first, so only one selector is
		// open at a time.
		if (old != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(old);
			ft.commit();
		}
		
		ArrayList<Long> playlistIds = new ArrayList<Long>();
		mListManager.playlistKeys(playlistIds);
		
		ArrayList<String> items = new ArrayList<String>();
		items.add(getResources().getString(R.string.create_playlist));
		items.add(getResources().getString(R.string.nowplaying));
		
		int size = playlistIds.size();
		for (int i = 0; i < size; ++i) {
			long id = playlistIds.get(i);
			ListManager.Memberable item = mListManager.getPlaylist(id);
			items.add(item.name);
		}

		String[] arr = new String[items.size()];
		arr = items.toArray(arr);
		
		DialogFragment fragment = ListSelectorDialog.newInstance(arr, this);
		
		Bundle args = fragment.getArguments();
		
		// attach stashes
		args.putLong("albumId", aid);		
		fragment.show(getFragmentManager(), "PlayListSelectorFragmentTag");
	}

	@Override
	public void onListSelected(ListSelectorDialog dialog, int position) {
		dialog.dismiss();
		// Each decrement strips one fixed row: position 0 becomes -1 (create), position 1 becomes
		// -1 after the second decrement (now playing), and position 3 ends as 1, the second
		// playlist id.
		--position;
		
		if (position == -1) {
			; // create PlayList
		} else {
			long albumId = (Long) dialog.getArguments().getLong("albumId");
			ListManager.Album album = mListManager.getAlbum(albumId);
			
			--position;
			if (position == -1) {
				// 'Now Playing'
				ListManager.Memberable playingList = mListManager.nowPlayingList;
				ArrayList<Long> songs = album.getSongs(null);
				for (long sid : songs) {
					playingList.addSong(sid);
				}
			} else {
				// playlist or title	
				ArrayList<Long> playlistIds = new ArrayList<Long>();
				// The ids are fetched again here, so the index matches the dialog's rows only if
				// playlistKeys returns the same order as when the dialog was built.
				mListManager.playlistKeys(playlistIds);
				long plId = playlistIds.get(position);
				ListManager.Memberable playingList = mListManager.getPlaylist(plId);
				ArrayList<Long> songs = album.getSongs(null);
				for (long sid : songs) {
					playingList.addSong(sid);
				}
				Log.d("DEBUG", "onListSelected - aid:" + albumId + ", plid:" + plId + ", pos:" + position);
			}
		}
	}
}
