/*
 * Signs in by PIN: authorize opens PinLoginActivity, and onActivityResult, which the host must
 * forward, builds the connection info from the PIN, token and server that screen returns and
 * reports success. No background work happens here.
 */
package com.tortetro.zimly.ui.connection.auth;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;

import com.tortetro.zimly.ui.connection.ConnectionInfo;
import com.tortetro.zimly.ui.connection.PinLoginActivity;
import com.tortetro.zimly.ui.connection.Server;

public class PinAuth implements Auth {

    /**
     * Only this request code is handled; results for other codes are ignored.
     */
    private static final int REQUEST_AUTHORIZATION = 10001;
    
    private ActionBarActivity mActivity;
    private Callback mCallback;
    
    public PinAuth(ActionBarActivity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }
    
    /* (non-Javadoc)
     * @see com.tortetro.zimly.ui.connection.auth.Auth#authorize()
     */
    @Override
    public void authorize() {
        Intent intent = new Intent(mActivity, PinLoginActivity.class);
        mActivity.startActivityForResult(intent, REQUEST_AUTHORIZATION);
    }
    
    /* (non-Javadoc)
     * @see com.tortetro.zimly.ui.connection.auth.Auth#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled PIN screen, or one that returns no data, is reported as a cancel.
        switch (requestCode) {
        case REQUEST_AUTHORIZATION:
            
            if (resultCode != ActionBarActivity.RESULT_OK || data == null) {
                mCallback.onResult(Callback.RESULT_CANCEL, null);
                break;
            }
            
            // These keys must match the extras PinLoginActivity sets; a missing extra becomes a
            // null field in the connection info.
            String pin = data.getStringExtra("RESULT_PIN");
            String zcToken = data.getStringExtra("RESULT_ZCTOKEN");
            Server server = data.getParcelableExtra("RESULT_SERVER");
            
            // The PIN takes the account position, there is no email, and the type value is 0.
            ConnectionInfo connectionInfo = new ConnectionInfo(pin, zcToken, null, 0, server);
            mCallback.onResult(Callback.RESULT_OK, connectionInfo);
            
            break;
        
        }
        
    }
    
}
