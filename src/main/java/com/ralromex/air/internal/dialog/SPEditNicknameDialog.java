/*
 * Lets the signed-in user change their nickname. onCreate fills the field with the current
 * nickname and creates a Handler on the UI thread. onClick checks the text locally and, if it
 * passes, calls SPDataManager.changedUsernickName on a background thread and forwards the integer
 * result to that Handler as msg.what. The Handler closes the dialog on a positive code, shows an
 * inline error for -1 and shows a toast otherwise. Once the dialog is closed, callers read the
 * accepted nickname from getChangedNickname, which is non-null only after a success.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetro.util.ExtendedRunnable;
import com.ralromex.air.R;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPLoginManager;

public class SPEditNicknameDialog extends SPAbsDialog implements View.OnClickListener {

    private EditText					etNickname;
    private TextView					tvNicknameError;

    private SPLoginManager				spLoginManager;

    /**
     * Set only by the Handler on a positive server result, and it decides whether
     * getChangedNickname returns anything.
     */
    private boolean						isSuccess;

    private Handler						mHanlder;

    public SPEditNicknameDialog(Context context, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelListener);
    }

    public SPEditNicknameDialog(Context context) {
        super(context);
    }

    protected void initializeWindowFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sp_dialog_edit_nickname);

        super.initializeWindowFeature();
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.getPaint().setFakeBoldText(true);
        View btnSubmit = findViewById(R.id.btnSubmit);

        etNickname = (EditText) findViewById(R.id.etNickname);
        tvNicknameError = (TextView) findViewById(R.id.tvNicknameError);

        spLoginManager = SPLoginManager.get(mContext);

        // Created in onCreate, so it is bound to the UI thread's Looper and handleMessage may
        // touch views even though the result comes from a worker thread.
        mHanlder = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what > 0) { // 변경 성공
                    isSuccess = true;

                    // The refresh runs on its own thread, and cancel() below does not wait for it.
                    new Thread() { // 마이 정보를 업데이트 해야하기 때문
                        public void run() {
                            SPLoginManager.get(mContext).updateUserInfo();
                        }
                    }.start();
                    cancel();
                } else { // 변경 실패
                    if (msg.what == -1) { // 기존의 닉네임 변경 실패(사용중인 닉네임)
                        tvNicknameError.setText(R.string.sp_signup_nickname_error_4);
                        tvNicknameError.setVisibility(View.VISIBLE);
                    } else { // msg.what == 0 ->서버 에러
                        Toast.makeText(mContext, R.string.sp_signup_error_server, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        btnSubmit.setOnClickListener(this);

        // Needs a current user when the dialog is created, because getCurrentUser() is
        // dereferenced directly.
        etNickname.setText(spLoginManager.getCurrentUser().getNickname());

        etNickname.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides an error shown earlier, so the error only reflects the last
                // submit.
                tvNicknameError.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        etNickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Puts the cursor after the prefilled nickname instead of at its start.
					etNickname.setSelection(etNickname.length());
				}
			}
		});

    }

    public String getChangedNickname() {
        // Returns the field's text at call time, not a value saved at submit, so it should be read
        // once the dialog has closed.
        if (isSuccess)
            return etNickname.getText().toString();
        else
            return null;
    }

    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btnSubmit) {
            String nickName = etNickname.getText().toString();

            // The checks run in order and stop at the first failure. Empty text gives error_3, and
            // "ab" (length 2) gives error_1. "ab-cd" passes the length test but fails the pattern,
            // so it gives error_2.
            int len = nickName.length();
            if (len == 0) { // 닉네임 값이 없음
                tvNicknameError.setText(R.string.sp_signup_nickname_error_3);
                tvNicknameError.setVisibility(View.VISIBLE);
                return;
            } else if (len < 3 || len > 15) { // 닉네임 3~15 사이
                tvNicknameError.setText(R.string.sp_signup_nickname_error_1);
                tvNicknameError.setVisibility(View.VISIBLE);
            } else if (!nickName.matches("[a-zA-Z0-9_]+")) {  // 영문 대소문자, 숫자, _
                tvNicknameError.setText(R.string.sp_signup_nickname_error_2);
                tvNicknameError.setVisibility(View.VISIBLE);
            } else { // 닉네임 값이 올바르게 입력됨
                // The nickname handed to ExtendedRunnable is read back from params[0] inside
                // run().
                new Thread(new ExtendedRunnable(nickName) {
                    public void run() {

                        String nickName = (String) params[0];
                        SPDataManager dataManager = SPDataManager.get();

                        int isChangedNickAndPasswd = dataManager.changedUsernickName(spLoginManager.getCurrentUser().getId(), nickName);
                        // The server result reaches the Handler unchanged: above 0 means changed,
                        // -1 means the nickname is taken, and any other value is shown as a server
                        // error.
                        mHanlder.sendEmptyMessage(isChangedNickAndPasswd);
                    }
                }).start();
            }

        }
    }
}
