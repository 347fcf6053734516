/*
 * Collects an email and password for an existing account and checks them against the server.
 * onClick validates in a fixed order: an empty email, then a password shorter than 6 characters,
 * and only then a background SPDataManager.getUserInfoByEmail call. Every outcome is posted to the
 * Handler, which calls showDialog on the UI thread. Success opens SPAddInfoDialog with the
 * submitted email and closes this dialog; each failure shows an alert and leaves the form open for
 * another try.
 */
package com.ralromex.air.internal.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetro.util.ExtendedRunnable;
import com.ralromex.air.R;
import com.ralromex.air.dialog.SPLoginDialog;
import com.ralromex.air.internal.SPDataManager;

public class SPLogintvingAirDialog extends SPAbsDialog implements View.OnClickListener {

	private static final int MSG_FAIL = -1;
	private static final int MSG_PASSWORD = -2;
	private static final int MSG_EMAIL = -3;
	private static final int MSG_SUCCESS = 1;

	private Handler mHanlder;
	/**
	 * Filled in onCreate from getContext() and used for every dialog, toast and string lookup.
	 */
	private Context mContext;
	private Button btnLogin;
	private RelativeLayout rvFindPassword;
	private EditText etEmail;
	private EditText etPassword;
	private TextView tvEmailError;
	private TextView tvPasswdError;

	private boolean isSuccess;

	/**
	 * Kept from the last login click so the success path can pass it to SPAddInfoDialog after the
	 * worker thread finishes.
	 */
	private String email;

	public SPLogintvingAirDialog(Context context, SPLoginDialog.LoginListener loginListener) {
		super(context);

	}

	@Override
	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.sp_dialog_login_tving_air);

		super.initializeWindowFeature();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getContext();

		rvFindPassword = (RelativeLayout) findViewById(R.id.rvLostPass);
		btnLogin = (Button) findViewById(R.id.btnLogin);

		rvFindPassword.setOnClickListener(this);
		btnLogin.setOnClickListener(this);

		etEmail = (EditText) findViewById(R.id.etEmail);
		tvEmailError = (TextView) findViewById(R.id.tvEmailError);
		tvPasswdError = (TextView) findViewById(R.id.tvPasswdError);
		etPassword = (EditText) findViewById(R.id.etPasswd);

		TextView tvFindPasswd = (TextView) findViewById(R.id.tvFindPasswd);
		tvFindPasswd.setText(Html.fromHtml(mContext.getString(R.string.sp_common_find_pw)));

		mHanlder = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Any positive code counts as success; it opens the follow-up dialog and then
				// cancels this one.
				if (msg.what > 0) {
					showDialog(MSG_SUCCESS);
					cancel();
				} else if (msg.what == MSG_FAIL) {
					showDialog(MSG_FAIL);
				} else if (msg.what == MSG_PASSWORD) {
					showDialog(MSG_PASSWORD);
				} else if (msg.what == MSG_EMAIL) {
					showDialog(MSG_EMAIL);
				} else {
					Toast.makeText(mContext, R.string.sp_signup_error_server, Toast.LENGTH_SHORT).show();
				}
			}
		};

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rvLostPass) {
			SPFindPasswordDialog diag = new SPFindPasswordDialog(mContext);
			diag.show();
		} else if (id == R.id.btnLogin) {
			String email = etEmail.getText().toString();
			this.email = email;
			String passwd = etPassword.getText().toString();

			// email
			int emailSize = email.length();
			if (emailSize == 0) {

				mHanlder.sendEmptyMessage(MSG_EMAIL);
			}
			// password
			else if (passwd.length() < 6) {
				mHanlder.sendEmptyMessage(MSG_PASSWORD);
			} else {
				// 이메일 및 비밀번호 체크.
				Thread thread = new Thread(new ExtendedRunnable(email, passwd) {
					@Override
					public void run() {
						String email = (String) params[0];
						String passwd = (String) params[1];
						SPDataManager mDataManager = SPDataManager.get();
						int result = mDataManager.getUserInfoByEmail(email, passwd);

						// Only a server result of exactly 1 is success; every other value,
						// including errors, is reported as a mismatch.
						if (result == 1) {// 이메일, 비밀번호 전부 일치.
							mHanlder.sendEmptyMessage(MSG_SUCCESS);
						} else if (result != 1) {// 불일치
							mHanlder.sendEmptyMessage(MSG_FAIL);
						}
					}
				});
				thread.start();

			}
		}

	}

	/**
	 * Takes one of the MSG_ codes. Any value other than MSG_SUCCESS, MSG_PASSWORD or MSG_EMAIL
	 * falls through to the wrong email or password alert.
	 */
	private void showDialog(int message) {

		if (message == MSG_SUCCESS) {// TVING 계정 정보로 로그인 성공 시.
			SPAddInfoDialog diag = new SPAddInfoDialog(mContext, email);
			diag.show();
		} else if (message == MSG_PASSWORD) {
			AlertDialog.Builder build = new AlertDialog.Builder(mContext);
			build.setMessage(mContext.getString(R.string.sp_signup_passwd_error));
			// The button listener is empty; pressing it only dismisses the alert and leaves the
			// form as it was.
			build.setPositiveButton(mContext.getString(R.string.sp_common_complet), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		} else if (message == MSG_EMAIL) {
			AlertDialog.Builder build = new AlertDialog.Builder(mContext);
			build.setMessage(mContext.getString(R.string.sp_signup_email_error_2));
			build.setPositiveButton(mContext.getString(R.string.sp_common_complet), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		} else {// 이메일, 비밀번호가 맞지 않는경우
			AlertDialog.Builder build = new AlertDialog.Builder(mContext);
			build.setMessage(mContext.getString(R.string.sp_tving_login_msg_fail));
			build.setPositiveButton(mContext.getString(R.string.sp_common_complet), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}

	}
}
