package com.tortetro.zimly.ui.media.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torbezo.zimly.R;
import com.tortetro.zimly.data.DataService;

import java.util.ArrayList;

/**
 * 재생목록 삭제 다이얼로그
 */
public class DeletePlaylistDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /* FIELDS ================================================================ */

	/** 선택한 재생목록 ID 배열의 인자 key */
    public static final String IDS = "IDS";

    /** 인터페이스 콜백 */
    private OnFinish callback;

    /** 메인 데이터 서비스*/
    private DataService mDataService;


    /* CONSTRUCTOR =========================================================== */

	/*
	 * 재생목록 삭제 다이얼로그를 생성하여 반환
	 * @param ids 선택된 재생목록 ID 배열
	 * @return DeletePlaylistDialog
	 */
	public static DeletePlaylistDialog newInstance(long[] ids, DataService dataService) {
		DeletePlaylistDialog fragment = new DeletePlaylistDialog();

		Bundle args = new Bundle();
		args.putLongArray(IDS, ids);
		fragment.setArguments(args);
		// As with the argument bundle, the service set here is not restored if the system
		// recreates the fragment.
		fragment.setDataService(dataService);

		return fragment;
	}

    /**
	 * Constructs a new <code>DeletePlaylistDialog</code>
	 */
	public DeletePlaylistDialog() {}


    /* INTERFACE =========================================================== */

    /**
     * 재생목록 삭제 후, 동작시킬 함수 정의
     */
    public interface OnFinish {
        void onFinish();
    }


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
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.libPlaylistDelete);
		builder.setMessage(R.string.libPlaylistDeleteMessage);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);

		Dialog dialog = builder.create();
		// The fragment is its own dismiss listener, so DialogFragment's dismiss handling still
		// runs when the dialog closes.
		dialog.setOnDismissListener(this);

		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than cancel counts as confirmation, including the positive button.
		if (which != Dialog.BUTTON_NEGATIVE) {	// OK 버튼
		    long[] ids = getArguments().getLongArray(IDS);
		    // With no ids in the arguments nothing is deleted and the callback is not called.
		    if (ids != null) {
		        ArrayList<Long> idList = new ArrayList<Long>(ids.length);
		        for (long id : ids) {
		            idList.add(id);
		        }
                // The callback runs only after deleting, so the caller can reload a list that no
                // longer has the deleted playlists.
                mDataService.deletePlaylists(idList);	// 재생목록 삭제 후,
                if (callback != null) {
                    callback.onFinish();	// 콜백 호출
                }
		    }
		}
	}

    /*
     * 재생목록 삭제 후 호출할 콜백 설정
     * @param callback
     */
    public void setCallback(OnFinish callback) {
        this.callback = callback;
    }
}
