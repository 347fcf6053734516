/*
 * Shows the signed-in user's account settings and routes each tapped row to a follow-up dialog.
 * onCreate finds the title, email and nickname views, wires the five rows to onClick and records a
 * "setting" view. onStart then fills in email and nickname from SPLoginManager's current user each
 * time the dialog starts. The email and nickname editors report back through their cancel
 * listeners, so the labels update without re-reading the user, while the password and drop dialogs
 * are only shown. Logging out needs a yes/no confirmation, and on yes the manager logs out and
 * this dialog is cancelled.
 */
package com.ralromex.air.internal.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tortetro.util.menu.OptionMenu;
import com.ralromex.air.R;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPLoginManager;

public class SPMySettingDialog extends SPAbsDialog implements View.OnClickListener, OptionMenu.OnMenuItemSelectedListener {

    private SPLoginManager spLoginManager;

    private SPGoogleAnalytics tracker;

    private TextView tvEmail;
    private TextView tvNickName;


    public SPMySettingDialog(Context context, OnCancelListener l) {
        super(context, l);
    }

    public SPMySettingDialog(Context context) {
        super(context);
    }

    @Override
    protected void initializeWindowFeature() {
        // The no-title feature is requested before setContentView installs the layout, because
        // Android rejects requestWindowFeature once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sp_dialog_my_setting);

        // The base window setup runs only after this dialog's own feature and layout are in place.
        super.initializeWindowFeature();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = SPGoogleAnalytics.get();

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvEmail = (TextView) findViewById(R.id.tvEmail);
        tvNickName = (TextView) findViewById(R.id.tvNickname);


        // Fake bold is drawn by the paint itself, so the title looks bold without a bold typeface.
        tvTitle.getPaint().setFakeBoldText(true);

        tvEmail.setOnClickListener(this);
        tvNickName.setOnClickListener(this);
        findViewById(R.id.tvPasswd).setOnClickListener(this);
        findViewById(R.id.tvLogout).setOnClickListener(this);
        findViewById(R.id.tvDrop).setOnClickListener(this);

        // The manager is fetched in onCreate, before onStart reads the current user from it to
        // fill the labels.
        spLoginManager = SPLoginManager.get(mContext);

        tracker.trackingView("setting", null);

    }
    @Override
    protected void onStart() {
        super.onStart();

        // getCurrentUser is used with no null check, so a signed-in user is a precondition for
        // showing this dialog.
        tvEmail.setText(spLoginManager.getCurrentUser().getEmail());
        tvNickName.setText(spLoginManager.getCurrentUser().getNickname());

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; a click from any other view is ignored.
        if (v.getId() == R.id.tvEmail) {
            // 이메일변경
            showEmailEdit();

        } else if (v.getId() == R.id.tvNickname) {
            // 닉네임
            showNicknameEdit();

        } else if (v.getId() == R.id.tvDrop) {
            // 회원탈퇴
            showDrop();

        } else if (v.getId() == R.id.tvLogout) {
            // 로그아웃
            showLogout();

        } else if (v.getId() == R.id.tvPasswd) {
            // 비밀번호
            showPassEdit();
        }
    }


    private void showEmailEdit() {
        SPEditEmailDialog editEmailDialog = new SPEditEmailDialog(mContext);
        // The editor reports through cancel: a non-null getChangedEmail replaces the shown email,
        // and null leaves the label as it was.
        editEmailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                String email = ((SPEditEmailDialog) dialog).getChangedEmail();
                if ( email != null) tvEmail.setText(email);
            }
        });
        editEmailDialog.show();
    }

    private void showNicknameEdit() {
        SPEditNicknameDialog editNicknameDialog = new SPEditNicknameDialog(mContext);
        // Same pattern as the email editor: only a non-null changed nickname updates the label.
        editNicknameDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                String nickname = ((SPEditNicknameDialog) dialog).getChangedNickname();
                if ( nickname != null) tvNickName.setText(nickname);
            }
        });
        editNicknameDialog.show();
    }

    /**
     * No listener is set here, so nothing on this screen changes after the password dialog closes.
     */
    private void showPassEdit() {
        SPEditPassDialog editPassDialog = new SPEditPassDialog(mContext);
        editPassDialog.show();
    }

    private void showDrop() {
        SPDropDialog dropDialog = new SPDropDialog(mContext);
        dropDialog.show();
    }

    private void showLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.sp_common_logout_question))
                .setPositiveButton(mContext.getString(R.string.sp_common_question_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Logout runs first, then cancel() closes this settings dialog itself, not
                        // just the confirmation.
                        spLoginManager.onLogout();
                        cancel();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.sp_common_question_no), new DialogInterface.OnClickListener() {
                    // No action is taken, so the confirmation closes and the settings dialog stays
                    // open.
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                }).show();
    }

}
