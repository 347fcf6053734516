/*
 * Lets the signed-in user change the account email after re-entering the password. The field
 * starts with the current email, and submit checks it against a format pattern. A worker thread
 * then verifies the password and, only if the check returns 1, calls changeUserEmail and posts its
 * code. The handler closes the dialog on success, shows a password alert for -1, an inline email
 * error for -2, and a server-error toast otherwise. The menu key toggles an OptionMenu.
 */
package com.ralromex.air.internal.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetro.util.ExtendedRunnable;
import com.tortetro.util.menu.OptionMenu;
import com.ralromex.air.R;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPLoginManager;

/**
 * 이메일 변경 다이얼로그
 * 
 */
public class SPEditEmailDialog extends SPAbsDialog implements
		View.OnClickListener, OptionMenu.OnMenuItemSelectedListener {

	private EditText etEmail;
	private EditText etPassword;
	private TextView tvEmailError;
	private SPLoginManager mLoginManager;

	/**
	 * Set only by a positive code from changeUserEmail. getChangedEmail returns null until then.
	 */
	private boolean isSuccess;
	private Handler mHanlder;
	private OptionMenu mMenu;
	private SPGoogleAnalytics tracker;

	public SPEditEmailDialog(Context context,
			DialogInterface.OnCancelListener onCancelListener) {
		super(context, onCancelListener);
	}

	public SPEditEmailDialog(Context context) {
		super(context);
	}

	@Override
	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_edit_email);

		super.initializeWindowFeature();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);
		View btnSubmit = findViewById(R.id.btnSubmit);

		etEmail = (EditText) findViewById(R.id.etEmail);
		tvEmailError = (TextView) findViewById(R.id.tvEmailError);
		etPassword = (EditText) findViewById(R.id.etPasswd);

		tracker = SPGoogleAnalytics.get();
		tracker.trackingView("setting", "email");
		
		mLoginManager = SPLoginManager.get(mContext);

		mHanlder = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what > 0) {
					isSuccess = true;

					// User info is refreshed on its own thread while cancel() runs at once, so the
					// cancel listener can run before the refresh ends.
					new Thread() {
						public void run() {
							SPLoginManager.get(mContext).updateUserInfo();
						};
					}.start();
					cancel();
				} else if (msg.what == -1) {
					showError(R.string.sp_password_not_match);
				} else if (msg.what == -2) {
					tvEmailError.setText(R.string.sp_signup_email_error_3);
					tvEmailError.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(mContext,  R.string.sp_signup_error_server, Toast.LENGTH_SHORT).show();
				}
			}
		};

		btnSubmit.setOnClickListener(this);

		SPUser user = mLoginManager.getCurrentUser();
		if (user != null) {
			etEmail.setText(user.getEmail());
		}

		etEmail.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				tvEmailError.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					etEmail.setSelection(etEmail.length());
				}
			}
		});

		mMenu = new OptionMenu(mContext, this, getLayoutInflater());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSubmit) {
			String email = etEmail.getText().toString();
			String passwd = etPassword.getText().toString();

			int emaillen = email.length();

			// An empty email shows one message and a malformed email another. With a valid email
			// but an empty password, the click does nothing.
			if (emaillen == 0) {
				tvEmailError.setText(R.string.sp_signup_email_error_2);
				tvEmailError.setVisibility(View.VISIBLE);
			} else if (!email
					.matches("^[a-zA-Z0-9_-][a-zA-Z0-9_\\.\\-`+]*@[a-zA-Z0-9-]{2,}(\\.[a-zA-Z]{2,}){1,2}$")) {
				// Reached when the pattern fails. The pattern needs a first character that is a
				// letter, digit, underscore or hyphen, then '@', then a domain label of two or
				// more letters, digits or hyphens. After that come one or two dot-suffixes of two
				// or more letters. So a one-character label before the first dot is rejected, and
				// so are three suffixes.
				tvEmailError.setText(R.string.sp_signup_email_error_1);
				tvEmailError.setVisibility(View.VISIBLE);
			} else if (passwd.length() != 0){
				new Thread(new ExtendedRunnable(email, passwd) {

					@Override
					public void run() {
						String email = (String) params[0];
						String password = (String) params[1];
						SPDataManager dm = SPDataManager.get();

						int res = dm.checkPassword(mLoginManager
								.getCurrentUser().getId(), password);

						// Any password-check code other than 1 is reported as -1, so the user sees
						// the password alert and the email is left unchanged.
						if (res != 1) {
							mHanlder.sendEmptyMessage(-1);
						} else {
							res = dm.changeUserEmail(mLoginManager
									.getCurrentUser().getId(), email);
							mHanlder.sendEmptyMessage(res);
						}
					}
				}).start();
			}
		}
	}

	@Override
	public void MenuItemSelectedEvent(int itemId) {
	}

	/**
	 * Returns null unless the change succeeded. Callers can use this in the cancel listener to
	 * tell a changed email from a plain close.
	 */
	public String getChangedEmail() {
		String email = null;
		if (isSuccess) {
			email = etEmail.getText().toString();
		}
		return email;
	}

	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent event) {
		// The menu key is consumed and toggles the menu, and other keys go to super. The case has
		// no break, but falling into the empty default changes nothing.
		boolean bResult = false;
		switch (nKeyCode) {
		case KeyEvent.KEYCODE_MENU:
			bResult = true;
			settingMenu();
		default:
		}
		bResult = (bResult) ? bResult : super.onKeyDown(nKeyCode, event);
		return bResult;
	}

	private void settingMenu() {
		if (mMenu.isShowing()) {
			mMenu.hide();
		} else {
			mMenu.show(findViewById(R.id.tvEmail), R.layout.sp_stub_menu);
		}
	}

	/**
	 * Shows a one-button alert whose button only dismisses the alert, leaving this dialog open.
	 */
	private void showError(int id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setMessage(mContext.getString(id));
		dialog.setPositiveButton(
				mContext.getString(R.string.sp_common_complet),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

}
