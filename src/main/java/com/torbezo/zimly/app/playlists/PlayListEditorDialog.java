/*
 * Shows a one-field dialog that either creates a playlist or renames an existing one, chosen by
 * the id passed to newInstance, and reports the outcome to a listener. The id travels in the
 * fragment arguments, while the listener passed to newInstance is only a field; when that field is
 * null, onCreateDialog takes the target fragment or else the activity as listener. On the positive
 * button, onClick validates the name against ListManager and then creates or renames.
 */
package com.torbezo.zimly.app.playlists;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.R;

public final class PlayListEditorDialog extends DialogFragment implements DialogInterface.OnClickListener  {
	
	public static final String SELECTED_PLAY_LIST = "SELECTED_PLAY_LIST";
	/**
	 * Id sentinel meaning no playlist is selected, so the dialog creates a new one.
	 */
	public static final long SELECTED_NEW = -1;
	/**
	 * Error codes passed to onPlayListEditorError.
	 */
	public static final int ERROR_INVALID_NAME = 0;
	public static final int ERROR_NAME_DUPLICATION = 1;
	
	public interface PlayListEditorListner {
		public void onCreatePlayList(PlayListEditorDialog dialog, long id);
		public void onUpdatePlayLists(PlayListEditorDialog dialog);
		public void onPlayListEditorError(PlayListEditorDialog dialog, int errorCode);
	}
	
	private PlayListEditorListner mPlayListEditListener;
	
	private EditText mListNameInput;
	private long mSelectedPlayList = SELECTED_NEW;
	
	public static PlayListEditorDialog newInstance(long selectedPlayList, PlayListEditorListner listener) {
		PlayListEditorDialog listEditorDialog = new PlayListEditorDialog();
		listEditorDialog.mPlayListEditListener = listener;
		Bundle args = new Bundle();
		args.putLong(SELECTED_PLAY_LIST, selectedPlayList);
		listEditorDialog.setArguments(args);
		
		return listEditorDialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing happens without a listener, so a dialog whose listener could not be resolved
		// makes no change.
		if (which == DialogInterface.BUTTON_POSITIVE && mPlayListEditListener != null) {
			ListManager listManager = ListManager.getInstance(this.getActivity());
			String newListName = mListNameInput.getText().toString();
			
			// Checks run in order: empty name, a name already a key of playlistMapForId, then
			// create or rename; only the first match acts, so a taken name never reaches the
			// create or rename calls.
			if (newListName.equals("")) { //invalid list name
				mPlayListEditListener.onPlayListEditorError(this, ERROR_INVALID_NAME);
			} else if (listManager.playlistMapForId.containsKey(newListName)) {
				mPlayListEditListener.onPlayListEditorError(this, ERROR_NAME_DUPLICATION);
			} else if (mSelectedPlayList == SELECTED_NEW) {
				boolean result = listManager.createPlaylist(newListName);
				// When createPlaylist returns false no callback fires; on success the new id is
				// looked up by name afterwards.
				if (result) {
					long id = listManager.getPlaylistId(newListName);
					mPlayListEditListener.onCreatePlayList(this, id);
				}
			} else { // rename
				boolean result = listManager.renamePlaylist(mSelectedPlayList, newListName);
				if (result) {
					mPlayListEditListener.onUpdatePlayLists(this);
				}
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View textEntryView = inflater.inflate(R.layout.dialog_default, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(textEntryView);
		mListNameInput = (EditText) textEntryView.findViewById(R.id.et_name);
		mListNameInput.setBackgroundResource(R.drawable.edit_text);

		// Read from the arguments rather than the field so the mode survives re-creation of the
		// fragment.
		mSelectedPlayList = this.getArguments().getLong(SELECTED_PLAY_LIST);
		if (mPlayListEditListener == null && getTargetFragment() instanceof PlayListEditorListner) {
			mPlayListEditListener = (PlayListEditorListner) getTargetFragment();
		} else if (mPlayListEditListener == null && getActivity() instanceof PlayListEditorListner) {
			mPlayListEditListener = (PlayListEditorListner) getActivity();
		}
		int positiveButtonText = 0;
		if (mSelectedPlayList == SELECTED_NEW) { //newly create 
			((TextView)textEntryView.findViewById(R.id.tv_dialog_label)).setText(R.string.create_playlist);
			positiveButtonText = R.string.dialog_create_playlist_yes;
		} else {
			ListManager.Memberable list = null;			
			ListManager listManager = ListManager.getInstance(getActivity());
			list = listManager.getPlaylist(mSelectedPlayList);		
			positiveButtonText = R.string.dialog_change_playlist_name;
			// For rename, the field is prefilled with the current name when the playlist is found;
			// otherwise it starts empty.
			if (list != null && list.name != null) {
				mListNameInput.setText(list.name);
			}
		}
		// Cancel has no listener, so it only dismisses; the positive text differs between create
		// and rename.
		builder.setPositiveButton(positiveButtonText, this)
				.setNegativeButton(R.string.dialog_create_playlist_cancel, null);
		return builder.create();
	}
}
