/*
 * Checks a typed email address and asks SPDataManager.confirmEmail about it, then shows an alert
 * with the outcome. The submit click checks the address locally, then posts the returned code as
 * the what of a Message to mHandler. The handler turns that code into a success or failure alert
 * through showDialog.
 */
package com.ralromex.air.internal.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralromex.air.R;
import com.ralromex.air.internal.SPDataManager;

public class SPFindPasswordDialog extends SPAbsDialog implements View.OnClickListener {

	/**
	 * These two values also serve as confirmEmail's result codes, because onClick copies that
	 * result straight into msg.what; any other code hits the default branch and shows nothing.
	 */
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_ERROR = -1;

	public SPFindPasswordDialog(Context context) {
		super(context, false);
	}

	private TextView tvEmailError;
	private EditText etEmail;
	private Button btnSubmit;

	@Override
	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_find_password);
		super.initializeWindowFeature();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		etEmail = (EditText) findViewById(R.id.etEmail);
		tvEmailError = (TextView) findViewById(R.id.tvEmailError);

		btnSubmit.setOnClickListener(this);

		// A Handler built without a Looper binds to the thread running onCreate, the main thread,
		// so showDialog always builds its alerts there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case MSG_SUCCESS:
					showDialog(MSG_SUCCESS);
					break;
				case MSG_ERROR:
					showDialog(MSG_ERROR);
					break;
				default:
					break;
				}

			}

		};
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.btnSubmit) {

			String email = etEmail.getText().toString();
			int length = email.length();

			// Empty input gets its own message and is handled before the pattern check, so a blank
			// field never reaches the regex.
			if (length == 0) {
				tvEmailError.setText(R.string.sp_signup_email_error_2);
				tvEmailError.setVisibility(View.VISIBLE);

			} else if (!email
					.matches("^[a-zA-Z0-9_-][a-zA-Z0-9_\\.\\-`+]*@[a-zA-Z0-9-]{2,}(\\.[a-zA-Z]{2,}){1,2}$")) {

				tvEmailError.setText(R.string.sp_dialog_find_pass_msg_fail);
				tvEmailError.setVisibility(View.VISIBLE);

			} else {
				SPDataManager mDataManager = SPDataManager.get();
				// confirmEmail runs synchronously inside the click handler; its code is posted
				// rather than acted on here, so the alert appears on a later pass of the message
				// loop.
				int result = mDataManager.confirmEmail(email);
				Message msg = new Message();
				msg.what = result;
				mHandler.sendMessage(msg);
			}

		}
	}

	private void showDialog(int result) {
		if (result == MSG_SUCCESS) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(mContext.getString(R.string.sp_dialog_find_pass_msg_success));
			builder
					.setPositiveButton(mContext.getString(R.string.sp_common_complet),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only the success alert also cancels this dialog; the failure
									// alert's button does nothing, leaving the form open for
									// another entry.
									SPFindPasswordDialog.this.cancel();
								}
							}).show();

		} else if (result == MSG_ERROR) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(mContext.getString(R.string.sp_dialog_find_pass_msg_fail));
			builder
					.setPositiveButton(mContext.getString(R.string.sp_common_complet),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).show();
		}
	}

	/**
	 * Assigned only in onCreate, so it is set before any click can reach onClick.
	 */
	private Handler mHandler;

}
