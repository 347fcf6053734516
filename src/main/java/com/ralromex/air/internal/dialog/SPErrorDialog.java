/*
 * Shows a message given at construction as a full-screen page with no title bar, no dimming and no
 * window background. When that message matches one of two particular error strings from resources,
 * onCreate also records a "friends"/"none" analytics view.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralromex.air.R;
import com.ralromex.air.internal.SPGoogleAnalytics;

public class SPErrorDialog extends SPAbsDialog {

    private SPGoogleAnalytics tracker;

    private String            mMessage;

    public SPErrorDialog(Context context, DialogInterface.OnCancelListener cancelListener, String message) {
        super(context, cancelListener);

        mMessage = message;
    }

    public SPErrorDialog(Context context, String message) {
        super(context);

        mMessage = message;
    }

    protected void initializeWindowFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sp_dialog_error);

        // Sets the size, the full-screen flag, an activity-style animation, zero dim and a null
        // background directly on the window, instead of calling super.initializeWindowFeature().
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.windowAnimations = android.R.style.Animation_Activity;
        layoutParams.dimAmount = 0.0f;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(null);

    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.getPaint().setFakeBoldText(true);

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        tvMessage.setText(mMessage);

        // The message must be non-null because equals is called on it. Matching is by exact text,
        // so any other message is shown without tracking.
        if (mMessage.equals(mContext.getString(R.string.sp_viewer_dialog_error))) {
            tracker = SPGoogleAnalytics.get();
            tracker.trackingView("friends", "none");
        } else if (mMessage.equals(mContext.getString(R.string.sp_user_detail_dialog_error))) {
            tracker = SPGoogleAnalytics.get();
            tracker.trackingView("friends", "none");
        }
    }

}
