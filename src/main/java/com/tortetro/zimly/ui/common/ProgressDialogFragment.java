/*
 * newInstance sets the arguments, and onCreateDialog reads them each time the dialog is built.
 * onCreateDialog also clears mCancelled, onCancel sets it, and isCancelled reports it, so the flag
 * covers only the current showing.
 */
package com.tortetro.zimly.ui.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog. Arguments: PARAM_MESSAGE, and PARAM_CANCEL_ENABLED (default
 * true). isCancelled tells whether the user cancelled it since it was last shown.
 */
public class ProgressDialogFragment extends DialogFragment {
	public static final String CLASS_NAME = ProgressDialogFragment.class.getName();
	public static final String PARAM_CANCEL_ENABLED = CLASS_NAME + ".PARAM_CANCEL_ENABLED";
	public static final String PARAM_MESSAGE = CLASS_NAME + ".PARAM_MESSAGE";

	private boolean mCancelled;

	public static ProgressDialogFragment newInstance(Bundle args) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Clearing the flag here stops a cancel from an earlier showing from carrying over to a
		// newly built dialog.
		mCancelled = false;
		Bundle args = getArguments();
		// With no arguments or no such key the dialog can be cancelled; only an explicit false
		// stops Back from cancelling it.
		setCancelable(args == null || args.getBoolean(PARAM_CANCEL_ENABLED, true));

		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		if (args != null) {
			// A missing PARAM_MESSAGE gives a null message, so the dialog shows only the spinner.
			dialog.setMessage(args.getString(PARAM_MESSAGE));
		}
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// onCancel runs when the user cancels the dialog, for example with Back; closing it with
		// dismiss() leaves the flag false.
		mCancelled = true;
	}

	public boolean isCancelled() {
		return mCancelled;
	}
}
