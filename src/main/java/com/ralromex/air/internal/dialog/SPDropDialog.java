/*
 * Starts account deactivation. Confirm opens SPDropConfirmDialog. Only when that dialog closes
 * with a verified password does a worker thread call deleteForUser for the current user and post
 * the code as msg.what. On a positive code the handler shows SPDropCompleteDialog, sets result,
 * logs the user out and closes this dialog; otherwise it shows a server-error toast. Callers read
 * getResult after this dialog is cancelled.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetro.util.ExtendedRunnable;
import com.ralromex.air.R;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPLoginManager;

public class SPDropDialog extends SPAbsDialog implements View.OnClickListener {

	private SPLoginManager spLoginManager;
	private Handler mHanlder;
	private boolean result = false;
	private SPGoogleAnalytics tracker;

	public SPDropDialog(Context context) {
		super(context);
		mContext = context;
	}

	public SPDropDialog(Context context,
			DialogInterface.OnCancelListener onCancelListener) {
		super(context, onCancelListener);
		mContext = context;
	}

	@Override
	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_drop);

		super.initializeWindowFeature();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);

		findViewById(R.id.btnConfirm).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		
		tracker = SPGoogleAnalytics.get();
		tracker.trackingView("setting", "deactivite");
		
		spLoginManager = SPLoginManager.get(mContext);

		mHanlder = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// sendEmptyMessage leaves arg1 at 0, so with the sender shown here every code of 0
				// or below reaches the toast.
				if (msg.what > 0) {
					showCompleteDialog();
					result = true;
					
					spLoginManager.onLogout();
					
					cancel();
				} else {
					if (msg.arg1 != -1) {
						Toast.makeText(mContext, R.string.sp_signup_error_server, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnConfirm) {
			showConfirmDialog();
		} else {
			cancel();
		}

	}

	public void showConfirmDialog() {
		SPDropConfirmDialog dialog = new SPDropConfirmDialog(mContext,
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
						// The cast holds because this listener is attached only to the confirm
						// dialog built here. That dialog also cancels when the user backs out,
						// which is why the result is checked.
						SPDropConfirmDialog confirmDialog = (SPDropConfirmDialog)dialog;
						boolean result = confirmDialog.getResult();
						
						if (result) {
							new Thread(new ExtendedRunnable() {

								@Override
								public void run() {

									SPDataManager dm = SPDataManager.get();
									String id = spLoginManager.getCurrentUser().getId();
									
									// The deletion runs on this worker thread, and the handler
									// turns its code back into UI work.
									int res = dm.deleteForUser(id, 0);
									mHanlder.sendEmptyMessage(res);
								}
							}).start();
						}

					}
				});
		
		dialog.show();
	}

	public void showCompleteDialog() {
		SPDropCompleteDialog dialog = new SPDropCompleteDialog(mContext);
		dialog.show();
	}

	public boolean getResult() {
		return result;
	}

}
