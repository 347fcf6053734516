/*
 * Lets the signed-in user change their password through three fields: etPass1 is checked as the
 * current password, etPass2 holds the new one and etPass3 must repeat it. onClick checks the
 * fields locally and reports the first problem through showError. If all checks pass, a worker
 * thread calls checkPassword and then changedUserPasswd, and maps their results to message codes
 * for mHanlder, which runs on the UI thread. Code 1 shows an error and keeps the dialog open, code
 * 2 confirms and closes, and any other code shows a server error and closes.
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
import com.ralromex.air.internal.SPLoginManager;

public class SPEditPassDialog extends SPAbsDialog implements View.OnClickListener, OptionMenu.OnMenuItemSelectedListener {

	private EditText		etPass1;
	private EditText		etPass2;
	private EditText		etPass3;

	private TextView		tvPass1Error;
	private TextView		tvPass2Error;
	private TextView		tvPass3Error;

	private SPLoginManager	spLoginManager;

	/**
	 * Holds the field from the latest showError call. The alert's button reads it when clicked,
	 * not when the alert was built.
	 */
	EditText				focusView;

	private Handler         mHanlder;
	
	public SPEditPassDialog(Context context, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelListener);
	}

	public SPEditPassDialog(Context context) {
		super(context);
	}

	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_edit_pass);

		super.initializeWindowFeature();
	}

	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);
		View btnSubmit = findViewById(R.id.btnSubmit);

		etPass1 = (EditText) findViewById(R.id.etPass1);
		etPass2 = (EditText) findViewById(R.id.etPass2);
		etPass3 = (EditText) findViewById(R.id.etPass3);

		tvPass1Error = (TextView) findViewById(R.id.tvPass1Error);
		tvPass2Error = (TextView) findViewById(R.id.tvPass2Error);
		tvPass3Error = (TextView) findViewById(R.id.tvPass3Error);

		spLoginManager = SPLoginManager.get(mContext);
		
		// Created in onCreate, so its messages are handled on the UI thread, where views and
		// toasts may be used.
		mHanlder = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){ // 현재 비밀번호 불일치		
					showError(R.string.sp_edit_pass_dialog_passwd_error, etPass1.getId());
				}else if(msg.what == 2){ // 비밀번호 변경 완료
					Toast.makeText(mContext, R.string.sp_edit_pass_dialog_passwd_changed, Toast.LENGTH_SHORT).show();
					cancel();
				}else{ // 서버 에러
					Toast.makeText(mContext, R.string.sp_edit_pass_dialog_server_error, Toast.LENGTH_SHORT).show();
					cancel();
				}
					
			}
		};

		btnSubmit.setOnClickListener(this);

		// Each watcher hides only its own field's error, as soon as that field is edited.
		etPass1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tvPass1Error.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		etPass2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tvPass2Error.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		etPass3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tvPass3Error.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.btnSubmit) {
			String pass1 = etPass1.getText().toString();
			String pass2 = etPass2.getText().toString();
			String pass3 = etPass3.getText().toString();

			// The checks run in order and stop at the first failure. A current password of "abc"
			// fails on length before anything else. Equal current and new passwords such as
			// "secret1" and "secret1" fail the reuse check. A new "newpass1" with confirmation
			// "newpass2" fails the match check on etPass3. The confirmation has no length check of
			// its own because it must equal the new password.
			if (pass1.length() < 6) { // 6자 보다 작은 경우
				showError(R.string.sp_edit_pass_dialog_passwd_length_error, etPass1.getId());
			} else if (pass2.length() < 6) { // 6자 보다 작은 경우
				showError(R.string.sp_edit_pass_dialog_passwd_length_error, etPass2.getId());
			} else if (pass1.equals(pass2)) { // 기존 비번과 다른 비번
				showError(R.string.sp_edit_pass_dialog_passwd_prev_match, etPass2.getId());
			} else if (!pass3.equals(pass2)) { // 새 비번과 확인 비번일치
				showError(R.string.sp_edit_pass_dialog_passwd_not_match, etPass3.getId());
			} else { // 아이디와 비번 검증
				// pass1 and pass2 reach the worker through ExtendedRunnable and are read back as
				// params[0] and params[1].
				new Thread(new ExtendedRunnable(pass1, pass2) {
					public void run() {

						SPUser user = spLoginManager.getCurrentUser();
						// 유저 정보가 없을경우 창을 닫아줌
						if (user == null) {
							cancel();
							return;
						}

						String id = user.getId();
						String pass1 = (String) params[0];
						String pass2 = (String) params[1];

						SPDataManager dataManager = SPDataManager.get();

						// A checkPassword result of 0 becomes code 1 and -1 becomes -1. Any other
						// value goes on to changedUserPasswd, whose 1 becomes code 2 and anything
						// else -1.
						int isChangedNickAndPasswd = dataManager.checkPassword(id, pass1);
						if(isChangedNickAndPasswd == 0){ // 비번 불일치		
							mHanlder.sendEmptyMessage(1);
						}else if(isChangedNickAndPasswd == -1){ // 서버 오류
							mHanlder.sendEmptyMessage(-1);
						}else{
							// 비밀번호 변경 
							int isChange = dataManager.changedUserPasswd(id, pass2);
							if(isChange == 1){ // 변경 성공
								mHanlder.sendEmptyMessage(2);
							}else{ // 변경 실패
								mHanlder.sendEmptyMessage(-1);
							}
						}
						
					}
				}).start();
			}
		}
	}

	private void showError(int stringid, int focusid) {
		// The cast fails if focusid names a view in this layout that is not an EditText.
		focusView = (EditText) findViewById(focusid);
		// The message appears in a separate AlertDialog, and the field gets focus only after the
		// user presses its button.
		AlertDialog.Builder Msgbuilder = new AlertDialog.Builder(mContext);
		Msgbuilder.setMessage(mContext.getString(stringid));
		Msgbuilder.setPositiveButton(mContext.getString(R.string.sp_common_complet), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						focusView.requestFocus();

					}
				}).show();
		return;
	}

	/**
	 * Required by OptionMenu.OnMenuItemSelectedListener; selecting an item has no effect here.
	 */
	public void onMenuItemSelected(boolean checked) {
	}

}
