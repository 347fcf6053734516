package com.tortetro.zimly.ui.media.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Playlist;

import java.util.ArrayList;

/**
 * 플레이리스트 생성 다이얼로그
 */
public class NewPlaylistDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /* FIELDS ================================================================ */

	/** ID key */
	public static final String PARAM_PLAYLIST_ID = "param_playlist_id";

	/** 미디어 key의 리스트 */
	public static final String PARAM_MEDIA_KEYS = "param_media_keys";

	/** 현재 Activity */
	private Activity mActivity;

	/** 이름 입력 */
	private EditText mName;

	/** 전달받은 인자 */
	private Bundle mArguments;

    /** Data service */
    private DataService mDataService;


    /* CONSTRUCTOR =========================================================== */

	/**
	 * Called <code>NewPlaylistDialog</code> with a DataService object as param
	 *
	 * @param dataService The service for accessing to data like playlist
	 * @return The instance of called NewPlaylistDialog
	 */
	public static NewPlaylistDialog newInstance(DataService dataService) {
		NewPlaylistDialog fragment = new NewPlaylistDialog();
		fragment.setDataService(dataService);

		return fragment;
	}

	/**
	 * Called <code>NewPlaylistDialog</code> with a DataService object and a
	 * collection of media keys as params
	 *
	 * @param mediaKeys	The collection of media keys
	 * @param dataService The service for accessing to data like playlist
	 * @return The instance of called NewPlaylistDialog
	 */
	public static NewPlaylistDialog newInstance(DataService dataService, ArrayList<String> mediaKeys) {
		NewPlaylistDialog fragment = new NewPlaylistDialog();

		Bundle args = new Bundle();
		args.putStringArrayList(PARAM_MEDIA_KEYS, mediaKeys);
		fragment.setArguments(args);
		fragment.setDataService(dataService);

		return fragment;
	}

	/**
	 * Called <code>NewPlaylistDialog</code> with a DataService object and an id
	 * of playlist as params
	 *
	 * @param playlistId The Id of playlist
	 * @param dataService The service for accessing to data like playlist
	 * @return The instance of called NewPlaylistDialog
	 */
	public static NewPlaylistDialog newInstance(DataService dataService, long playlistId) {
		NewPlaylistDialog fragment = new NewPlaylistDialog();

		Bundle args = new Bundle();
		args.putLong(PARAM_PLAYLIST_ID, playlistId);
		fragment.setArguments(args);
		fragment.setDataService(dataService);

		return fragment;
	}

	/**
	 * Called <code>NewPlaylistDialog</code> with a DataService object, a
	 * collection of media keys and an id of playlist as params
	 *
	 * @param mediaKeys	The collection of media keys
	 * @param playlistId The Id of playlist
	 * @param dataService The service for accessing to data like playlist
	 * @return The instance of called NewPlaylistDialog
	 */
	public static NewPlaylistDialog newInstance(DataService dataService, ArrayList<String> mediaKeys, long playlistId) {
		NewPlaylistDialog fragment = new NewPlaylistDialog();

		Bundle args = new Bundle();
		args.putStringArrayList(PARAM_MEDIA_KEYS, mediaKeys);
		args.putLong(PARAM_PLAYLIST_ID, playlistId);
		fragment.setArguments(args);
		fragment.setDataService(dataService);

		return fragment;
	}

	/**
	 * Constructs a new <code>NewPlaylistDialog</code>
	 */
	public NewPlaylistDialog() {}


	/* METHODS =============================================================== */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		closeWithoutService(this, mDataService);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	/**
	 * Closes a playlist dialog made anew by the system on a restore: it lacks the service that the
	 * list opening it handed it.
	 */
	static void closeWithoutService(DialogFragment dialog, DataService dataService) {
		if (dataService == null) {
			dialog.setShowsDialog(false);
			dialog.dismiss();
		}
	}

	/**
	 * Inject the data service for accessing to data like playlist
	 *
	 * @param dataService	The service for accessing to data like playlist
	 */
	public void setDataService(DataService dataService) {
		mDataService = dataService;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = View.inflate(getActivity(), R.layout.lib_dialog_input, null);
		mName = (EditText) dialogView.findViewById(R.id.etName);

		// Kept so onClick reads the same bundle; it is null when the no-argument factory was used.
		mArguments = getArguments();
		if (mArguments != null) {
			// -1 marks "no playlist id"; a lookup that finds nothing means a new playlist is being
			// created rather than renamed.
			long playlistId = mArguments.getLong(PARAM_PLAYLIST_ID, -1);
			Playlist playlist = mDataService.getPlaylist(playlistId);
			if (playlist != null) {
				mName.setText(playlist.title);
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.libPlaylistAddNew);
		builder.setView(dialogView);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);

		Dialog dialog = builder.create();
		// Posted so the keyboard is requested after the input view is attached and can take focus.
		mName.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mName, 0);
			}
		});
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	    // Any button other than cancel saves.
	    if (which != DialogInterface.BUTTON_NEGATIVE) {

		    int message;
		    ArrayList<String> mediaKeys = null;
		    Playlist playlist = null;

			if (mArguments != null) {
				mediaKeys = mArguments.getStringArrayList(PARAM_MEDIA_KEYS);
				long playlistId = mArguments.getLong(PARAM_PLAYLIST_ID, -1);
				playlist = mDataService.getPlaylist(playlistId);
			}

			String name = mName.getText().toString();
			// A name that is blank after trimming is rejected, but the name is stored untrimmed.
			if (name.trim().length() == 0) {	// 공백인 경우
				Toast.makeText(getActivity(), R.string.libPlaylistNameErrorMessage, Toast.LENGTH_SHORT).show();
			} else if (playlist != null) {	// 기존의 플레이리스트인 경우
				boolean result = mDataService.renamePlaylist(playlist.id, name);
				if (result) {
					// The in-memory title is updated only when the rename worked.
					playlist.title = name;
					message = R.string.libPlaylistModifyMessage;
				} else {
					message = R.string.libPlaylistModifyErrorMessage;
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			} else {	// 새로운 플레이리스트인 경우
				long id = mDataService.addNewPlaylist(name);
				// A negative id means the playlist couldn't be created, and no media keys are
				// added.
				if (id < 0) {
					message = R.string.libPlaylistAddErrorMessage;
				} else if (mediaKeys != null) {
					mDataService.addToPlaylist(id, mediaKeys);
					message = R.string.libPlaylistAddToPlayListMessage;
				} else {
					message = R.string.libPlaylistAddMessage;
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The field is cleared and the keyboard hidden on every dismiss, whether OK or cancel.
		mName.setText("");	// 다음번째 등록위해 텍스트 초기화
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
	}
}
