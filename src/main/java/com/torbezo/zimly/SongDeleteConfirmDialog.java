/*
 * Shows a confirmation dialog for deleting one song by id and reports a successful delete back to
 * a listener. newInstance puts the song id into the fragment arguments and keeps the listener in a
 * plain field. onCreateDialog reads the id back, picks the message and buttons, and fetches the
 * ListManager. onClick uses that ListManager, so onCreateDialog must have run first.
 */
package com.torbezo.zimly;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torbezo.zimly.service.AudioService;

import java.util.Locale;

public final class SongDeleteConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {
	/**
	 * Argument key under which newInstance stores the song id and onCreateDialog reads it back.
	 */
	public static final String SELECTED_SONG = "SELECTED_PLAY_LIST";

	private ListManager listManager;
	/**
	 * Stays -1 until onCreateDialog copies the id out of the arguments.
	 */
	private long mSelectedSongId = -1;
	private SongDeleteListener mSongDeleteListener;
	
	public static final SongDeleteConfirmDialog newInstance(long songId, SongDeleteListener listener){
		SongDeleteConfirmDialog dialog = new SongDeleteConfirmDialog();
		dialog.mSongDeleteListener = listener;
		
		Bundle args = new Bundle();
		args.putLong(SELECTED_SONG, songId);
		dialog.setArguments(args);
		
		return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// The listener is told only when deleteSong returns true, so a failed delete leaves
			// the caller's list untouched; a null listener is skipped.
			if (listManager.deleteSong(mSelectedSongId) && mSongDeleteListener != null)
				mSongDeleteListener.onDelete(mSelectedSongId);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AudioService audioService = AudioService.getInstance();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String msg;

		long currentSongId = audioService.getCurrentSongId();
		
		mSelectedSongId = getArguments().getLong(SELECTED_SONG);
		
		// When the selected song is the one playing, the error text is shown and no positive
		// button is added.
		boolean songPlaying = audioService.isPlaying() && currentSongId == mSelectedSongId;
		if(songPlaying) {
			msg = getString(R.string.toast_delete_error);
		} else {
			// Math.random() is in [0, 1), so rand is 0 to 6 and always indexes the seven-entry
			// msgs array; for example 0.99 * 7 = 6.93 truncates to 6.
			int rand = (int) (Math.random() * 7);			
			int[] msgs = {R.string.alert_song_deleted_01,
					R.string.alert_song_deleted_02,
					R.string.alert_song_deleted_03,
					R.string.alert_song_deleted_04,
					R.string.alert_song_deleted_05,
					R.string.alert_song_deleted_06,
					R.string.alert_song_deleted_07};
			int deleteMessage;
			// Only a default language of "zh" (compared upper-cased) gets one of the seven random
			// texts; every other language gets the single fixed confirmation text.
			if(Locale.getDefault().getLanguage().toUpperCase().equals("ZH"))
				deleteMessage = msgs[rand];
			else
				deleteMessage = R.string.dialog_confirm_delete;
			msg = getString(deleteMessage);
		}

		listManager = ListManager.getInstance(getActivity());
		ListManager.Song selectedSong = listManager.getSong(mSelectedSongId);
		String selectedSongName = selectedSong.name;
		
		// Each "{name}" placeholder in the chosen text becomes the song's name; a text without the
		// placeholder is left unchanged.
		msg = msg.replace("{name}", selectedSongName);
		
		builder.setMessage(msg);
		if (!songPlaying)
			builder.setPositiveButton(getString(R.string.dialog_confirm_delete_yes), this);
		builder.setNegativeButton(getString(R.string.dialog_confirm_delete_no), this);

		return builder.create();
	}
	
	/**
	 * Implemented by callers that must drop a song from their own lists once ListManager has
	 * deleted it.
	 */
	public interface SongDeleteListener {
		public void onDelete(long songId);
	}
}
