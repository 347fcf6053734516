/*
 * Builds an AlertDialog with the MESSAGE string argument and an OK button that only closes it; the
 * arguments must be set, or getArguments returns null and onCreateDialog fails.
 */
package com.tortetro.zimly.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the argument MESSAGE with an OK button.
 */
public class MessageDialogFragment extends DialogFragment {
	public static final String CLASS_NAME = MessageDialogFragment.class.getName();
	/**
	 * The class-name prefix keeps this key apart from other keys in the same arguments bundle.
	 */
	public static final String MESSAGE = CLASS_NAME + ".MESSAGE";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(MESSAGE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
