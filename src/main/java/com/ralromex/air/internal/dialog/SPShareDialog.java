/*
 * Offers one share button for each sign-in service that SmartPlatform reports as enabled, and
 * turns a completed sign-in into that service's share dialog for one video id. onCreate makes only
 * the enabled buttons visible and wires them, plus Cancel. onClick opens the matching login dialog
 * with a listener that, on a non-null user, asks OAuthUtil for a share dialog keyed by the user's
 * type, shows it and cancels this one. The optional OnDialogShowListener is told each time a login
 * dialog is opened. The link templates are public so the Facebook feed dialog can fill them in.
 */
package com.ralromex.air.internal.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tortetro.util.sns.OAuthUtil;
import com.ralromex.air.R;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.dialog.SPLoginDialog;

public class SPShareDialog extends SPAbsDialog implements View.OnClickListener {

    /**
     * These are format templates for share links. CLIP and VOD take the video id and then the app
     * key. LIVE takes three id segments and then the app key.
     */
    public final static String LINK_CLIP = "http://air.ralromex.com/%s.tv?appkey=%s";
    public final static String LINK_VOD = "http://air.ralromex.com/%s.vod?appkey=%s";
    public final static String LINK_LIVE = "http://air.ralromex.com/%s/%s/%s.rt?appkey=%s";

    /**
     * Set from getContext() in onCreate, so it is null until the dialog is created; the login and
     * share dialogs are built on it.
     */
    private Context mContext;

    /**
     * This id is passed unchanged to OAuthUtil for the share dialog that follows a login.
     */
    private String mVideoId;
    private OnDialogShowListener mListener;
    public SPShareDialog(Context context, String videoId) {
        super(context, false);
        mVideoId = videoId;
    }


    @Override
    protected void initializeWindowFeature() {
        // Requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sp_dialog_share);
        Window window = this.getWindow();
        WindowManager.LayoutParams lpWindow = window.getAttributes();
        // Wrap-content sizing fits the window to its visible buttons, and the fullscreen flag
        // hides the status bar while it is shown.
        lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lpWindow.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(lpWindow);
        window.setBackgroundDrawableResource(R.drawable.sp_bg_dialog_small);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getContext();

        SmartPlatform tvingAir = SmartPlatform.get();

        // Only buttons whose login is enabled are made visible and given a listener here; the rest
        // keep the layout's visibility and get no click handling.
        if (tvingAir.hasFacebookLogin()) {
            Button btnLoginFB = (Button)findViewById(R.id.btnShareFB);
            btnLoginFB.setOnClickListener(this);
            btnLoginFB.setVisibility(View.VISIBLE);
        }

        if (tvingAir.hasTwitterLogin()) {
            Button btnLoginTW = (Button)findViewById(R.id.btnShareTW);
            btnLoginTW.setOnClickListener(this);
            btnLoginTW.setVisibility(View.VISIBLE);
        }

        if (tvingAir.hasNateLogin()) {
            Button btnLoginNT = (Button)findViewById(R.id.btnShareNT);
            btnLoginNT.setOnClickListener(this);
            btnLoginNT.setVisibility(View.VISIBLE);
        }

        if (tvingAir.hasMe2dayLogin()) {
            Button btnLoginMD = (Button)findViewById(R.id.btnShareMD);
            btnLoginMD.setOnClickListener(this);
            btnLoginMD.setVisibility(View.VISIBLE);
        }

        if (tvingAir.hasYozmLogin()) {
            Button btnLoginYZ = (Button)findViewById(R.id.btnShareYZ);
            btnLoginYZ.setOnClickListener(this);
            btnLoginYZ.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.btnCancel).setOnClickListener(this);

    }
    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onClick(View v) {

        // Each share branch follows the same steps with its own login dialog: show the login,
        // notify the listener, and on a non-null user open the share dialog and close this one. A
        // null user leaves this dialog open.
        if (v.getId() == R.id.btnShareFB) {
            SPLoginFBDialog loginFB = new SPLoginFBDialog(mContext, new SPLoginDialog.LoginListener() {
                @Override
                public void onLogin(Context context, SPUser user) {
                    if (user != null) {
                        // The share dialog type comes from the logged-in user's type, not from
                        // which button was pressed.
                        Dialog dlg = OAuthUtil.getDialaog(user.getType(), mContext, mVideoId);
                        dlg.show();
                        cancel();
                    }
                }
            });
            loginFB.show();
            // Fires right after the login dialog appears, whether or not the login later succeeds.
            if (mListener != null) mListener.onDialogShow();

        } else if (v.getId() == R.id.btnShareTW) {
            SPLoginTWDialog loginTW = new SPLoginTWDialog(mContext, new SPLoginDialog.LoginListener() {
                @Override
                public void onLogin(Context context, SPUser user) {
                    if (user != null) {
                        Dialog dlg = OAuthUtil.getDialaog(user.getType(), mContext, mVideoId);
                        dlg.show();
                        cancel();
                    }
                }
            });
            loginTW.show();
            if (mListener != null) mListener.onDialogShow();

        } else if (v.getId() == R.id.btnShareNT) {
            SPLoginNTDialog loginNT = new SPLoginNTDialog(mContext, new SPLoginDialog.LoginListener() {
                @Override
                public void onLogin(Context context, SPUser user) {
                    if (user != null) {
                        Dialog dlg = OAuthUtil.getDialaog(user.getType(), mContext, mVideoId);
                        dlg.show();
                        cancel();
                    }
                }
            });
            loginNT.show();
            if (mListener != null) mListener.onDialogShow();

        } else if (v.getId() == R.id.btnShareMD) {
            SPLoginMDDialog loginMD = new SPLoginMDDialog(mContext, new SPLoginDialog.LoginListener() {
                @Override
                public void onLogin(Context context, SPUser user) {
                    if (user != null) {
                        Dialog dlg = OAuthUtil.getDialaog(user.getType(), mContext, mVideoId);
                        dlg.show();
                        cancel();
                    }
                }
            });
            loginMD.show();
            if (mListener != null) mListener.onDialogShow();

        } else if ( v.getId() == R.id.btnShareYZ) {
            SPLoginYZDialog loginYZ = new SPLoginYZDialog(mContext, new SPLoginDialog.LoginListener() {
                @Override
                public void onLogin(Context context, SPUser user) {
                    if (user != null) {
                        Dialog dlg = OAuthUtil.getDialaog(user.getType(), mContext, mVideoId);
                        dlg.show();
                        cancel();
                    }
                }
            });
            loginYZ.show();
            if (mListener != null) mListener.onDialogShow();

        } else if (v.getId() == R.id.btnCancel) {
            // Cancel closes this dialog without opening any other.
            cancel();

        }
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops the notifications.
     */
    public void setListener(OnDialogShowListener l) {
        mListener = l;
    }
    /**
     * Only flag 1 does anything: it shows the memo text under the title, and any other value
     * leaves that view as the layout has it. The view is found with findViewById, so the layout
     * must already be set, meaning the dialog has been created.
     */
    public void setInformText(int flag) {
        if (flag == 1) {
            TextView textInform = (TextView) findViewById(R.id.tvTitleInform);
            textInform.setText(R.string.sp_login_dialog_memo);
            textInform.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Implemented by callers that need to know when a login dialog is opened from here.
     */
    public static interface OnDialogShowListener {
        public void onDialogShow();
    }

}
