/*
 * Collects a nickname, e-mail and password to register an account after an SNS login, prefilling
 * fields from the access token according to mSnsType. Submitting validates all three fields
 * locally and shows every failing field's error at once. When all fields pass, a worker thread
 * calls SPDataManager.addUser and posts the integer result to the handler. The handler stores the
 * user and cancels on a positive result, and otherwise shows a field error, the duplicate dialog
 * or a toast. Cancelling runs the listener installed in the constructor, which completes the login
 * when a user was stored and always notifies the LoginListener.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetro.util.ExtendedRunnable;
import com.tortetro.util.sns.AccessToken;
import com.ralromex.air.R;
import com.ralromex.air.common.Constant;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.dialog.SPLoginDialog;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPLoginManager;

public class SPSignupDialog extends SPAbsDialog implements View.OnFocusChangeListener, View.OnClickListener {
    private SPDataManager mDataManager;

    private SPGoogleAnalytics tracker;

    private SPLoginDialog.LoginListener mLoginListener;

    /**
     * Chooses which token fields prefill the form (0, 2 or any other value), and is passed through
     * to addUser and SPUser.
     */
    private int mSnsType;

    private AccessToken mAccessToken;

    private EditText etNickname;

    private EditText etEmail;

    private EditText etPasswd;

    private TextView tvNicknameError;

    private TextView tvEmailError;

    private TextView tvPasswdError;

    private Handler mHanlder;

    /**
     * Non-null only after a positive addUser result. The cancel listener uses this to tell a
     * completed signup from an abandoned one.
     */
    private SPUser mUser;

    public SPSignupDialog(Context context, SPLoginDialog.LoginListener loginListener, AccessToken accessToken, int snsType) {
        super(context);

        mAccessToken = accessToken;
        mLoginListener = loginListener;
        mSnsType = snsType;

        // Runs on every cancel, including the handler's own cancel() calls. The user is handed to
        // SPLoginManager before the LoginListener is told. The listener is called even when mUser
        // is null, so it receives null when the user backs out or the duplicate path is taken.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mUser != null) {
                    SPLoginManager loginManager = SPLoginManager.get(mContext);

                    loginManager.onLogin(mAccessToken, mUser);
                }
                if (mLoginListener != null) {
                    mLoginListener.onLogin(mContext, mUser);
                }
            }
        };

        setOnCancelListener(cancelListener);
    }

    @Override
    protected void initializeWindowFeature() {
        // The no-title request must precede setContentView, and both happen before the superclass
        // setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sp_dialog_signup);

        super.initializeWindowFeature();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataManager = SPDataManager.get();
        tracker = SPGoogleAnalytics.get();
        tracker.trackingView("signin", "register");

        etNickname = (EditText) findViewById(R.id.etNickName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPasswd = (EditText) findViewById(R.id.etPasswd);
        tvNicknameError = (TextView) findViewById(R.id.tvNickNameError);
        tvEmailError = (TextView) findViewById(R.id.tvEmailError);
        tvPasswdError = (TextView) findViewById(R.id.tvPasswdError);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        TextView tvAgreement = (TextView) findViewById(R.id.tvAgreement);

        CharSequence termsText = mContext.getText(R.string.sp_signup_agreement_terms);
        CharSequence personalText = mContext.getText(R.string.sp_signup_agreement_personal);

        etPasswd.requestFocus();

        // Each time the nickname field gains focus, the nickname is re-derived from the e-mail.
        // This overwrites a typed nickname whenever the e-mail contains '@'.
        etNickname.setOnFocusChangeListener(this);
        tvTitle.getPaint().setFakeBoldText(true);
        btnSubmit.getPaint().setFakeBoldText(true);
        btnSubmit.setOnClickListener(this);

        SpannableString ssTerms = new SpannableString(termsText);
        SpannableString ssPersonal = new SpannableString(personalText);

        // The whole terms text becomes one link that opens the rules page via showInfo(1). The
        // personal-data span below opens the privacy page via showInfo(2).
        ssTerms.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showInfo(1);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
                ds.setColor(0xFF414A50);
            }
        }, 0, termsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssPersonal.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showInfo(2);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
                ds.setColor(0xFF414A50);
            }
        }, 0, personalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The agreement line is assembled as terms, separator and personal-data text.
        // LinkMovementMethod is required, or the ClickableSpans never receive taps.
        tvAgreement.setText(ssTerms);
        tvAgreement.append("  " + mContext.getString(R.string.sp_signup_agreement_partition) + "  ");
        tvAgreement.append(ssPersonal);
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        // Type 0 puts the first extra user datum in the e-mail field. Type 2 does the same and
        // also uses the token name as the nickname. Any other type puts the first extra datum in
        // the nickname field. Each branch needs getExtraUserData() to have at least one element.
        if (mSnsType == 0) {
            etEmail.setText(mAccessToken.getExtraUserData()[0]);
        } else if(mSnsType == 2) {
            etEmail.setText(mAccessToken.getExtraUserData()[0]);
            etNickname.setText(mAccessToken.getName());
        } else {
            etNickname.setText(mAccessToken.getExtraUserData()[0]);
        }

        setNickname();

        // Each of the three watchers hides its own field's error as soon as that field is edited.
        etNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvNicknameError.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvEmailError.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etPasswd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvPasswdError.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mHanlder = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // A positive arg1 means success. -1 and -2 map to the nickname and e-mail errors,
                // and -5 opens SPSignupDuplicateDialog and closes this one. Any other value,
                // including 0, shows the server-error toast and keeps the form open.
                if (msg.arg1 > 0) {
                    mUser = (SPUser) msg.obj;
                    cancel();
                } else if (msg.arg1 == -1) {
                    tvNicknameError.setText(R.string.sp_signup_nickname_error_4);
                    tvNicknameError.setVisibility(View.VISIBLE);
                } else if (msg.arg1 == -2) {
                    tvEmailError.setText(R.string.sp_signup_email_error_3);
                    tvEmailError.setVisibility(View.VISIBLE);
                } else if (msg.arg1 == -5) {
                    SPSignupDuplicateDialog diag = new SPSignupDuplicateDialog(mContext);
                    diag.show();
                    cancel();
                } else {
                    Toast.makeText(mContext, R.string.sp_signup_error_server, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.etNickName && hasFocus) {
            setNickname();
        }
    }

    // Uses the local part of the e-mail address as the nickname
    private void setNickname() {
        // Without '@' the nickname is left unchanged. An address starting with '@' gives an empty
        // nickname.
        String tmp = etEmail.getText().toString();
        int indexOfAt = tmp.indexOf("@");
        if(indexOfAt != -1){
        	etNickname.setText(tmp.substring(0, indexOfAt));
    	}
    }

    private void showInfo(int type) {
        // A type other than 1 or 2 opens the web dialog with an empty title and URL.
        String title = "";
        String url = "";

        if (type == 1) {
            title = mContext.getString(R.string.sp_signup_dialog_rules);
            url = Constant.getRulesPage();
        } else if (type == 2) {
            title = mContext.getString(R.string.sp_signup_dialog_privacy);
            url = Constant.getPrivacyPage();
        }

        SPWebViewDialog dialog = new SPWebViewDialog(mContext, null, url);

        dialog.setTitle(title);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmit) {
            // checkError stays true only if no rule fails. Every field is checked rather than
            // stopping at the first failure.
            boolean checkError = true;
            String nickName = etNickname.getText().toString();
            String email = etEmail.getText().toString();
            String passwd = etPasswd.getText().toString();
            int length = nickName.length();

            // Nickname rules, in order: empty, then a length outside 3 to 15, then any character
            // other than ASCII letters, digits and underscore. For example, "ab" fails on length
            // and "ab-c" fails on characters.
            if (length == 0) {
                tvNicknameError.setText(R.string.sp_signup_nickname_error_3);
                tvNicknameError.setVisibility(View.VISIBLE);
                checkError = false;
            } else if (length < 3 || length > 15) {
                tvNicknameError.setText(R.string.sp_signup_nickname_error_1);
                tvNicknameError.setVisibility(View.VISIBLE);
                checkError = false;
            } else if (!nickName.matches("[a-zA-Z0-9_]+")) {
                tvNicknameError.setText(R.string.sp_signup_nickname_error_2);
                tvNicknameError.setVisibility(View.VISIBLE);
                checkError = false;
            }

            if (email.length() == 0) {
                tvEmailError.setText(R.string.sp_signup_email_error_2);
                tvEmailError.setVisibility(View.VISIBLE);
                checkError = false;
            } else if (!email
                    .matches("^[a-zA-Z0-9_-][a-zA-Z0-9_\\.\\-`+]*@[a-zA-Z0-9-]{2,}(\\.[a-zA-Z]{2,}){1,2}$")) {
                tvEmailError.setText(R.string.sp_signup_email_error_1);
                tvEmailError.setVisibility(View.VISIBLE);
                checkError = false;
            }

            // The password is checked only for a minimum length of 6.
            if (passwd.length() < 6) {
                tvPasswdError.setText(R.string.sp_signup_passwd_error);
                tvPasswdError.setVisibility(View.VISIBLE);
                checkError = false;
            }

            if (checkError) {
                // The values read on the UI thread travel in the runnable's params, so the worker
                // never reads the views.
                new Thread(new ExtendedRunnable(nickName, email, passwd) {
                    @Override
                    public void run() {
                        String nickName = (String) params[0];
                        String email = (String) params[1];
                        String passwd = (String) params[2];

                        String userID = mAccessToken.getUserId();
                        String name = mAccessToken.getName();
                        int result = mDataManager.addUser(userID, name, nickName, email, passwd,  mSnsType);
                        Message msg = new Message();
                        
                        msg.arg1 = result;
                        // The user object is built whatever the result, but the handler keeps it
                        // only when arg1 is positive.
                        SPUser user = new SPUser(userID, email, name, nickName, 0, 1, null, 0, 1, mSnsType);
                        msg.obj = user;
                        
                        // The token lookup finishes before the message is posted, so the handler
                        // sees the result only after getUserToken returns.
                        mDataManager.getUserToken(user);
                        mHanlder.sendMessage(msg);
                    }
                }).start();
            }
        }
    }
}
