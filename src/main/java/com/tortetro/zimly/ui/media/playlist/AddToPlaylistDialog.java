package com.tortetro.zimly.ui.media.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * 플레이리스트에 추가하는 다이얼로그
 */
public class AddToPlaylistDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /* FIELDS ================================================================ */

    private DataService mDataService;

    /**
     * Playlist ids in the same order as the dialog rows, offset by one because row 0 is the "new
     * playlist" entry.
     */
    private List<Long> mPlaylistIds;

	/** Argument key for the keys of checked items */
	private static final String KEY_CHECKED_KEYS = "KEYS";


    /* CONSTRUCTOR =========================================================== */

	/**
	 * Called <code>AddToPlaylistDialog</code> with specify arguments
	 *
	 * @param keys The list of key of checked items
	 * @param dataService The service for accessing to data like playlist
	 * @return the instance of called <code>AddToPlaylistDialog</code>
	 */
	public static AddToPlaylistDialog newInstance(ArrayList<String> keys, DataService dataService) {
		// The DataService goes into a field, not the argument bundle, so a fragment recreated by
		// the system after a restore has a null service.
		AddToPlaylistDialog fragment = new AddToPlaylistDialog();

		Bundle args = new Bundle();
		args.putStringArrayList(KEY_CHECKED_KEYS, keys);
		fragment.setArguments(args);
		fragment.setDataService(dataService);

		return fragment;
	}

	/**
	 * Constructs a new <code>AddToPlaylistDialog</code>
	 */
	public AddToPlaylistDialog() {}


	/* METHODS =============================================================== */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewPlaylistDialog.closeWithoutService(this, mDataService);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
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
	public void onClick(DialogInterface dinterface, int which) {
		// The checked keys are passed on both branches: to the new-playlist dialog or directly to
		// the chosen playlist.
		ArrayList<String> keys = getArguments().getStringArrayList(KEY_CHECKED_KEYS);
		if (which == 0) {	// 새로 만들기 선택시
			NewPlaylistDialog dialog = NewPlaylistDialog.newInstance(mDataService, keys);
			FragmentManager fm = getFragmentManager();
			dialog.show(fm, "newplaylist");	// 플레이리스트 이름 입력창 Dialog 띄우기
		} else {
			// Row "which" maps to playlist index which - 1, e.g. row 3 adds the keys to the third
			// playlist id.
			mDataService.addToPlaylist(mPlaylistIds.get(which - 1), keys);
			Toast.makeText(getActivity(), R.string.libPlaylistAddToPlayListMessage, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The id list is read fresh each time the dialog is built, so onClick indexes the same
		// snapshot the rows were built from.
		mPlaylistIds = mDataService.getPlaylists();
		int size = mPlaylistIds.size();
		// One extra slot for the leading "new playlist" row.
		CharSequence[] items = new CharSequence[size + 1];

		items[0] = Html.fromHtml("<i>" + getString(R.string.libPlaylistAddNew) + "</i>");
		for (int i = 0; i < size; i++) {
			long playlistId = mPlaylistIds.get(i);
			Playlist playlist = mDataService.getPlaylist(playlistId);
			// A playlist that can't be found leaves its row null, but the row still exists so row
			// indices keep matching mPlaylistIds.
			if (playlist != null) {
				items[i + 1] = playlist.title;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.libPlaylistAddToPlaylist);	// "플레이리스트에 추가"
		builder.setItems(items, this);

		return builder.create();
	}
}
