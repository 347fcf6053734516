/*
 * Keeps this activity's window visible over the lock screen and asks the system to dismiss the
 * keyguard, then finishes itself half a second after the window gains focus.
 */
package com.torbezo.zimly;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

public class KeyguardUnlock extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // close shortly after the keyguard has been dismissed
            Handler h = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    finish();
                }
            };
            // Each focus gain posts its own delayed message; handleMessage ignores the message and
            // only finishes the activity.
            h.sendEmptyMessageDelayed(0, 500);
        }
    }

}
