/*
 * Drives a contextual action bar over a multi-choice ListView. startActionMode opens the support
 * action mode, checks the first row and titles the bar with the number of checked rows.
 * setActionModeCount keeps that title current and ends the mode once nothing is checked. The mode
 * field is the shared state: it is set while a mode is open and reset by the destroy callback,
 * which also clears the choices. A menu click goes to the caller's ActionMenuCallback first, then
 * some items show a toast, and the mode closes.
 */
package com.tortetro.zimly.ui;

import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.torbezo.zimly.R;

public class ActionModeHelper {
	
	private ActionBarActivity activity;
	private ListView listView;
	private BaseAdapter adapter;
	private ActionMode mode;
	private ActionMenuCallback actionMenuCallback;
	
	private int menuResource;
	
	/**
	 * menuResource is the menu inflated into the bar each time a mode is created.
	 */
	public ActionModeHelper(ActionBarActivity activity, ListView listView, BaseAdapter adapter,
			int menuResource, ActionMenuCallback callback) {
		this.activity = activity;
		this.listView = listView;
		this.adapter = adapter;
		this.actionMenuCallback = callback;
		this.menuResource = menuResource;
	}
	
	/**
	 * Returns false and changes nothing if a mode is already open; mode must be assigned before
	 * setActionModeCount runs, or the title would not be set.
	 */
	public boolean startActionMode(int startAt) {
		if (mode == null) {
			enableMutiSelectionMode();
			listView.setItemChecked(startAt, true);
			setActionModeCount();
			adapter.notifyDataSetChanged();
			return true;
		}
		
		return false;
	}
	
	public void finishActionMode() {
		if (mode != null) {
			mode.finish();
		}
	}
	
	/**
	 * Returns true whenever a mode exists, even when it just finished it; unchecking the last row
	 * gives a count of 0, which finishes the mode and so clears all choices.
	 */
	public boolean setActionModeCount() {
		if (mode != null) {
			int selectedCount;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				selectedCount = listView.getCheckItemIds().length;
			} else {
				selectedCount = listView.getCheckedItemCount();
			}
			if (selectedCount == 0) {
				mode.finish();
			} else {
				mode.setTitle(String.valueOf(selectedCount));
			}
			return true;
		}
		
		return false;
	}
	
	private void enableMutiSelectionMode() {
		mode = activity.startSupportActionMode(new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(menuResource, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				listView.clearChoices();
				adapter.notifyDataSetChanged();
				// Resetting the field lets the next startActionMode open a fresh mode.
				ActionModeHelper.this.mode = null;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				
				int itemId = item.getItemId();
				
				// The callback runs before finish, so it still sees the checked rows that
				// onDestroyActionMode is about to clear.
				actionMenuCallback.onActionItemClick(itemId);
				
				switch (itemId) {
				case R.id.actionbar_mode_favorite:
					Toast.makeText(activity, R.string.overflow_action_favorite, Toast.LENGTH_SHORT).show();
					break;
				case R.id.actionbar_mode_download:
					Toast.makeText(activity, R.string.overflow_action_download, Toast.LENGTH_SHORT).show();
					break;
				case R.id.actionbar_mode_undo_download:
					Toast.makeText(activity, R.string.overflow_action_undo_download, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				
				mode.finish();
				return true;
			}
		});
	}
	
	/**
	 * Null when no mode is open, so callers must handle a missing menu.
	 */
	protected Menu getMenu() {
		return mode == null ? null : mode.getMenu();
	}

	public interface ActionMenuCallback {
		void onActionItemClick(int itemId);
	}
}
