/*
 * Contract for the sign-in methods: authorize starts the flow, the host forwards its activity
 * results to onActivityResult, and the outcome reaches Callback.onResult as one of the result
 * codes, with connection info only on success.
 */
package com.tortetro.zimly.ui.connection.auth;

import android.content.Intent;

import com.tortetro.zimly.ui.connection.ConnectionInfo;

public interface Auth {
    
    public interface Callback {
        public static final int RESULT_CANCEL = 0;
        public static final int RESULT_OK = 1;
        public static final int RESULT_ERROR_AUTH = -1;
        public static final int RESULT_ERROR_NETWORK = -2;
        public static final int RESULT_ERROR_NO_SERVER = -3;
        /**
         * FacebookAuth posts a message only when this returns true for a success; the other
         * implementations ignore the return value.
         */
        boolean onResult(int result, ConnectionInfo connectionInfo);
    }
    
    public void authorize();
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    
}
