/*
 * Reuses the name and registration-number form and the background check of
 * SPCertificationSSNDialog, changing only the title and how a result is shown. The parent's
 * handler passes each result code to the showDialog override here. That override maps 3 to a
 * success alert, 1 to a not-adult alert, and any other code to the name-check failure alert.
 */
package com.ralromex.air.internal.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.ralromex.air.R;

public class SPCertificationAgeDialog extends SPCertificationSSNDialog {

	/**
	 * This is the code from getAdultCheck that counts as a confirmed adult. It is compared with
	 * the value that the parent's worker thread posts.
	 */
	protected static final int MSG_ADULT = 3;

	public SPCertificationAgeDialog(Context context, OnCancelListener onCancel) {
		super(context);

		// Callers can read isSucceeded in this listener, because the success alert and the
		// not-adult alert both end in cancel().
		setOnCancelListener(onCancel);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);
		tvTitle.setText(R.string.sp_confrimation_adult);
	}

	@Override
	protected void showDialog(int check) {
		if (check == MSG_ADULT) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setMessage(mContext.getString(R.string.sp_dialog_adult_check_succesed));
			dialog.setPositiveButton(mContext.getString(R.string.sp_common_complet), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isSucceeded = true;
					cancel();
				}
			}).show();
		} else if (check == 1) { // 성인이 아님
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setMessage(mContext.getString(R.string.sp_dialog_adult_check_age_fail));
			dialog.setPositiveButton(mContext.getString(R.string.sp_common_complet), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cancel();
				}
			}).show();
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setMessage(mContext.getString(R.string.sp_dialog_name_check_fail));
			dialog.setPositiveButton(mContext.getString(R.string.sp_common_complet), new DialogInterface.OnClickListener() {
				// The button does nothing, so this dialog stays open and the user can correct the
				// form and try again.
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}
}
