/*
 * Turns user actions on lists of media keys into work for the audio, playlist, favorite and
 * download services. Playback goes to the running AudioService and the playlist choice to a dialog
 * shown through the held FragmentManager. Downloads look each key up in the shared DataService and
 * go to DownloadService through an intent.
 */
package com.tortetro.zimly.ui.media;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.torbezo.zimly.service.audio.AudioService;
import com.torbezo.zimly.service.audio.AudioServiceContext;
import com.torbezo.zimly.service.download.DownloadService;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Media;
import com.tortetro.zimly.data.remote.RemoteMedia;
import com.tortetro.zimly.ui.media.playlist.AddToPlaylistDialog;

import java.util.ArrayList;

public class DefaultMediaAction {
	final DataService mDataService;
	final FragmentManager mFragmentManager;
	
	public DefaultMediaAction(FragmentManager fm, DataService ds) {
		mFragmentManager = fm;
		mDataService = ds;
	}
	
	public void playSongs(ArrayList<String> songKeys, int position) {
		// The list is copied into an array because the audio queue is set from a String[]; key
		// order is kept, so position 2 plays the third key.
		final String[] keys = new String[songKeys.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = songKeys.get(i);
		}
		
		AudioServiceContext asc = new AudioServiceContext();
		asc.setQueue(keys).setCurrentIndex(position);
		
		// With no running AudioService instance the call does nothing and raises no error.
		AudioService service = AudioService.getInstance();
		if (service != null) {
			service.playAudio(asc);
		}
	}
	
	public void addToPlaylist(ArrayList<String> songKeys) {
		DialogFragment dialog = AddToPlaylistDialog.newInstance(songKeys, mDataService);
		dialog.show(mFragmentManager, AddToPlaylistDialog.class.getName());		
	}
	
	public void addToFavorite(ArrayList<String> songKeys) {
		mDataService.addToFavorite(songKeys);
	}
	
	public void addToDownload(ArrayList<String> mediaKeys) {
		// Only keys whose media is a RemoteMedia are queued; a key that getMedia cannot resolve
		// yields null, fails instanceof and is dropped too.
		ArrayList<String> keys = new ArrayList<String>();
		for(String mediaKey : mediaKeys) {
			Media media = mDataService.getMedia(mediaKey);
			
			if (media instanceof RemoteMedia) {
				keys.add(mediaKey);
			}
		}
		
		final Context applicationContext = mDataService.getApplicationContext();
		Intent intent = new Intent(applicationContext, DownloadService.class);
		// The filtered list goes under the "keys" extra, and the service is started even when no
		// key survived the filter.
		intent.putExtra("keys", keys);
		assert applicationContext != null;
		applicationContext.startService(intent);
	}

    public void removeDownload(ArrayList<String> mediaKeys) {
        for (String key: mediaKeys) {
            Media media = mDataService.getMedia(key);
            if (media != null && media instanceof RemoteMedia) {
                ((RemoteMedia)media).undoDownload();
            }
        }
    }
}
