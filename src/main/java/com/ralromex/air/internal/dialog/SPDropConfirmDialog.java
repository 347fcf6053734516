/*
 * Asks for the current password before deactivation. On confirm, a non-empty entry is checked on a
 * worker thread, and the checkPassword code is posted in arg1. A code of 1 sets mResult and
 * cancels the dialog; any other code clears the field and shows an error hint. The constructor's
 * OnCancelListener runs both after that cancel and after the cancel button, so it must call
 * getResult to tell them apart.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.tortetro.util.ExtendedRunnable;
import com.ralromex.air.R;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPLoginManager;

public class SPDropConfirmDialog extends SPAbsDialog implements View.OnClickListener {

	/**
	 * Reset to false in onCreate and set to true only when the password matches.
	 */
	private boolean mResult;
	private EditText etPasswd;
	private SPLoginManager mLoginManager;
	private Handler mHandler;
	private SPGoogleAnalytics tracker;
	

	public SPDropConfirmDialog(Context context,
			DialogInterface.OnCancelListener onCancelListener) {
		super(context, onCancelListener, false);
	}

	@Override
	protected void initializeWindowFeature() {
		// Sizes the window to its content, makes it fullscreen, turns off background dimming and
		// gives it the login-box background.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.sp_dialog_drop_confirm);
		Window win = getWindow();
		WindowManager.LayoutParams par = win.getAttributes();

		par.width = WindowManager.LayoutParams.WRAP_CONTENT;
		par.height = WindowManager.LayoutParams.WRAP_CONTENT;

		par.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

		par.dimAmount = 0;

		win.setAttributes(par);
		win.setBackgroundDrawableResource(R.drawable.sp_bg_loginbox);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLoginManager = SPLoginManager.get(mContext);
		mResult = false;
		
		tracker = SPGoogleAnalytics.get();
		tracker.trackingView("setting", "deactivite");
		
		etPasswd = (EditText) findViewById(R.id.etPasswd);

		etPasswd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit, including the setText("") calls below, restores the normal prompt.
				// That is why each error hint is set after the text is cleared.
				etPasswd.setHint(R.string.sp_drop_confirm_dialog_passwd);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		findViewById(R.id.btnConfirm).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the UI thread that built the handler, so the field can be changed here.
				if (msg.arg1 == 1) {
					mResult = true;
					cancel();
				} else {
					etPasswd.setText("");
					etPasswd.setHint(R.string.sp_drop_confirm_dialog_passwd_error);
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
			String pass = etPasswd.getText().toString();
			int lenght = pass.length();

			if (lenght == 0) {
				etPasswd.setText("");
				etPasswd.setHint(R.string.sp_drop_confirm_dialog_passwd_insert);
			} else {
				new Thread(new ExtendedRunnable(pass) {

					@Override
					public void run() {
						// Runs off the UI thread. The current user's id is read when the request
						// is sent, not when the dialog opened.
						String pass = (String) params[0];
						SPUser user = mLoginManager.getCurrentUser();
						String id = user.getId();

						SPDataManager dm = SPDataManager.get();
						int res = dm.checkPassword(id, pass);

						Message msg = new Message();
						msg.arg1 = res;

						mHandler.sendMessage(msg);
					}
				}).start();
			}

		} else if (v.getId() == R.id.btnCancel) {
			cancel();
		}
	}
	
	public boolean getResult() {
		return mResult;
	}
}
