/*
 * Extends the action-mode helper to count checked rows by type and hide the play, playlist and
 * favorite actions while any non-audio row is checked. The list must report every check change
 * through onListItemClick so the counters stay accurate. A successful start resets all counters.
 */
package com.tortetro.zimly.ui;

import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torbezo.zimly.R;

public class FolderActionModeHelper extends ActionModeHelper {

	/**
	 * Mirrors the current visibility of the three actions so they are toggled only when the state
	 * flips, not on every click.
	 */
	private boolean audioItemVisible = true;
	private int checkedVideoCount;
	private int checkedAudioCount;
	private int checkedFolderCount;
	
	public FolderActionModeHelper(ActionBarActivity activity, ListView listView, BaseAdapter adapter,
			int menuResource, ActionMenuCallback callback) {
		super(activity, listView, adapter, menuResource, callback);
	}

	@Override
	public boolean startActionMode(int startAt) {
		boolean result = super.startActionMode(startAt);
		if(result) {
			checkedVideoCount = 0;
			checkedAudioCount = 0;
			checkedFolderCount = 0;
			audioItemVisible = true;
		}
		
		return result;
	}
	
	public void onListItemClick(int type, boolean isChecked) {

		// type 3: video, type 2: audio, anything else: folder
		if(type == 3) {
			checkedVideoCount = isChecked ? checkedVideoCount+1 : checkedVideoCount-1;
		} else if(type == 2) {
			checkedAudioCount = isChecked ? checkedAudioCount+1 : checkedAudioCount-1;
		} else {
			checkedFolderCount = isChecked ? checkedFolderCount+1 : checkedFolderCount-1;
		}
		
		final int[] menuItemIds = new int[]{
				R.id.actionbar_mode_play,
				R.id.actionbar_mode_playlist,
				R.id.actionbar_mode_favorite
		};

		Menu menu = getMenu();
		
		// Example: checking a video makes video+folder 1 and hides the items; unchecking it brings
		// the sum back to 0 and shows them again, even if audio rows stay checked.
		if((checkedVideoCount + checkedFolderCount)==0){
			if(!audioItemVisible) {
				for(int id : menuItemIds) {
					setMenuItemVisible(menu, id, true);
				}

				audioItemVisible = true;
			}
		} else {
			if(audioItemVisible) {
				for(int id : menuItemIds) {
					setMenuItemVisible(menu, id, false);
				}

				audioItemVisible = false;
			}
		}
	}
	
	/**
	 * getMenu returns null when no mode is open, and findItem can return null for an id missing
	 * from the menu; either case ends in the caught NullPointerException and nothing changes.
	 */
	private void setMenuItemVisible(Menu menu, int itemId, boolean visible){
		try{
			MenuItem item = menu.findItem(itemId);
			item.setVisible(visible);
		}
		catch(NullPointerException e){
			
		}
	}
}
