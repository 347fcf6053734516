package com.tortetro.zimly.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torbezo.zimly.R;

/**
 * Shown when a cast device appears: tells the user how to play on it.
 */
public class CastInstructionDialogFragment extends DialogFragment {

	/**
	 * The dialog needs nothing of the activity that shows it.
	 */
	public static CastInstructionDialogFragment newInstance(Activity activity) {
		return new CastInstructionDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Built from resources alone, so a recreated fragment shows the same dialog without
		// arguments; OK only dismisses it.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.cast_instruction_title)
				.setMessage(R.string.cast_instruction_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
