/*
 * Shows a string array as a single-choice list in a dialog and reports the tapped row index to a
 * listener. newInstance stores the items in the arguments bundle and the listener in a field.
 * Callers may add their own values to that bundle and read them back from the dialog in the
 * callback.
 */
package com.torbezo.zimly.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

public class ListSelectorDialog extends DialogFragment implements DialogInterface.OnClickListener {
	
	private OnListSelectedListener mOnClickListener;
	private Object stash;
	
	public static final ListSelectorDialog newInstance(String[] items, OnListSelectedListener listener) {
		Bundle args = new Bundle();
		args.putStringArray("items", items);
		ListSelectorDialog dialog = new ListSelectorDialog();
		dialog.setArguments(args);
		dialog.mOnClickListener = listener;
		return dialog;	
	}
	
	public Object getStash() {
		return stash;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("song list");
		
		String[] items = getArguments().getStringArray("items");
		
		if (items != null) {
			ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, items);
			// Passing -1 starts the list with no row checked.
			builder.setSingleChoiceItems(adapter, -1, this);
		}
		
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The listener is held only in a field, not in the arguments, so an instance built without
		// newInstance has none and the tap is ignored; the dialog is not dismissed here, so the
		// listener must do it.
		if (mOnClickListener != null) {
			mOnClickListener.onListSelected(this, which);
		}
	}

	public static interface OnListSelectedListener {
		public void onListSelected(ListSelectorDialog dialog, int option);
	}
}
