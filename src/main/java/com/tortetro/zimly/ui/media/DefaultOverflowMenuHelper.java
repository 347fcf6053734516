/*
 * Handles clicks on a list row's overflow menu by turning the row tag into media keys and running
 * the matching DefaultMediaAction call. onMenuItemClick maps the clicked item, identified by a
 * string resource ID, to one handler. Favorite, download and undo-download show a toast, and the
 * two download handlers also refresh the adapter. Every handler except undo-download sends an
 * analytics event under the category and action given to the constructor.
 */
package com.tortetro.zimly.ui.media;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;

import java.util.ArrayList;

public class DefaultOverflowMenuHelper extends OverflowMenuHelper {
	private final Context mContext;
	private final DefaultMediaAction mDefaultMediaAction;
	private final BaseAdapter mAdapter;
	private final Category mCategory;
	private final Action mAction;
	
	public DefaultOverflowMenuHelper(Context context, BaseAdapter adapter, DefaultMediaAction defaultMediaAction, Category category, Action action) {
		mContext = context;
		mDefaultMediaAction = defaultMediaAction;
		mAdapter = adapter;
		mCategory = category;
		mAction = action;
	}
	
	/**
	 * Returns an empty array, so this class offers no menu items by itself.
	 */
	@Override
	public int[] getMenuItems(Object tag) {
		return new int[] {};
	}
	
	@Override
	public void onMenuItemClick(int id, Object tag) {
		final ArrayList<String> mediaKeys = getMediaKeys(tag);
		// A null key list skips every action, and an id matching no case falls through the switch
		// and does nothing.
		if (mediaKeys != null) {
			switch (id) {
			case R.string.overflow_download:
				onClickDownload(mediaKeys);
				break;
			case R.string.overflow_play:
				onClickPlay(mediaKeys);
				break;
			case R.string.overflow_favorite:
				onClickFavorite(mediaKeys);
				break;
			case R.string.overflow_playlist:
				onClickPlaylist(mediaKeys);
				break;
            case R.string.overflow_undo_download:
                onClickUndoDownload(mediaKeys);
                break;
            }				
		}
	}
	
	/**
	 * Returns an empty list whatever the tag, so unless it is overridden each action runs on no
	 * keys.
	 */
	protected ArrayList<String> getMediaKeys(Object tag) {
		return new ArrayList<String>();
	}
	
	protected void onClickPlay(ArrayList<String> songKeys) {
		if (mDefaultMediaAction != null) {
			// Playback always starts at the first key of the list.
			mDefaultMediaAction.playSongs(songKeys, 0);
	
			sendAnalyticEvent("OverClick/Play");
		}
	}

	protected void onClickPlaylist(ArrayList<String> songKeys) {
		if (mDefaultMediaAction != null) {
			mDefaultMediaAction.addToPlaylist(songKeys);

			sendAnalyticEvent("Overflow/Playlist");
		}
	}

	protected void onClickFavorite(ArrayList<String> songKeys) {
		if (mDefaultMediaAction != null) {
			mDefaultMediaAction.addToFavorite(songKeys);
			Toast.makeText(mContext, R.string.overflow_action_favorite, Toast.LENGTH_SHORT).show();

			sendAnalyticEvent("Overflow/Favorite");
		}
	}

	protected void onClickDownload(ArrayList<String> mediaKeys) {
		if (mDefaultMediaAction != null) {
			mDefaultMediaAction.addToDownload(mediaKeys);
			Toast.makeText(mContext, R.string.overflow_action_download, Toast.LENGTH_SHORT).show();

			sendAnalyticEvent("OverClick/Download");
			// Notifies the adapter so the rows redraw after the download request.
			mAdapter.notifyDataSetChanged();
		}
	}

    /**
     * Unlike the other handlers, this one sends no analytics event.
     */
    protected void onClickUndoDownload(ArrayList<String> mediaKeys) {
        if (mDefaultMediaAction != null) {
            mDefaultMediaAction.removeDownload(mediaKeys);
            Toast.makeText(mContext, R.string.overflow_action_undo_download, Toast.LENGTH_SHORT).show();
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Events are sent with value 0 and skipped entirely when the category or the action passed to
     * the constructor is null.
     */
    protected void sendAnalyticEvent(String label) {
    	if (mCategory != null && mAction != null) {
    		Analytics.sendEvent(mCategory, mAction, label, 0L);
    	}
    }
}
