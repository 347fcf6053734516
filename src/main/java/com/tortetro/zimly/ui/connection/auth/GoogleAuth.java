/*
 * Signs in with a Google account, exchanges the Google credential for a service token and chooses
 * a streaming server. When Play Services is available, authorize opens the account picker;
 * otherwise it opens a web OAuth screen. Both routes return through onActivityResult, which the
 * host must forward with the request codes unchanged. ConnectionTask turns an account name into a
 * token, or takes a token as is, then authenticates. It reports success with the single supported
 * server, opens StreamingServerListDialog, or reports an error through the Callback. When Google
 * asks for consent, the task opens that screen, and its result comes back under
 * REQUEST_AUTHORIZATION and starts a new task.
 */
package com.tortetro.zimly.ui.connection.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.torbezo.lib.account.OAuthWebViewActivity;
import com.tortetro.zimly.App;
import com.tortetro.zimly.network.RendezConnector;
import com.tortetro.zimly.ui.connection.ConnectionInfo;
import com.tortetro.zimly.ui.connection.Server;
import com.tortetro.zimly.ui.connection.StreamingServerListDialog;

import java.util.ArrayList;

import lib.zimly.cloud.account.ZimlyCloudOAuthActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuth implements Auth {

    /**
     * These three codes are matched in onActivityResult; any other code is ignored there.
     */
    private static final int REQUEST_AUTHORIZATION = 20001;
    private static final int REQUEST_ACCOUNT_CHOOSER = 20002;
    private static final int REQUEST_AUTHORIZATION_ACTIVITY = 20003;
    
    /**
     * Two space-separated scopes; getToken receives them with the "oauth2:" prefix.
     */
    private static final String SCOPE = "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
    
    private ActionBarActivity mActivity;
    private Callback mCallback;
    
    public GoogleAuth(ActionBarActivity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }
    
    /* (non-Javadoc)
     * @see com.tortetro.zimly.ui.connection.auth.Auth#authorize()
     */
    @Override
    public void authorize() {
        Context context = mActivity.getApplicationContext();
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Only SUCCESS uses the native account picker; every other status, including one the user
        // could resolve, falls back to the web flow.
        if (errorCode == ConnectionResult.SUCCESS) {
            // Limits the picker to Google accounts.
            String[] allowableAccountTypes = new String[] { GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE }; 
            Intent intent = 
                    AccountPicker.newChooseAccountIntent(null, null, allowableAccountTypes, false, null, null, null, null);
            mActivity.startActivityForResult(intent, REQUEST_ACCOUNT_CHOOSER);
        } else {
            Intent intent = new Intent(mActivity, ZimlyCloudOAuthActivity.class);
            intent.putExtra(OAuthWebViewActivity.BASE_URI, "https://accounts.google.com/o/oauth2/auth");
            intent.putExtra(OAuthWebViewActivity.CLIENT_ID, "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com");
            intent.putExtra(OAuthWebViewActivity.REDIRECT_URI, "http://auth.app.example/oauth2/google");
            // The same two scopes as SCOPE, already URL-encoded for the query string.
            intent.putExtra(OAuthWebViewActivity.SCOPE, 
                    "https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.profile+https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.email");
            // The state value carries the device id along with the request.
            intent.putExtra(OAuthWebViewActivity.STATE, "Client:" + App.sDeviceId);
            // putExtra returns the same Intent, so assigning it back leaves the object unchanged.
            intent = intent.putExtra(OAuthWebViewActivity.EXTRA_PARAMETERS, "response_type=code");
            intent.putExtra("EXTRA_ACCOUNT_TYPE", "google");
            intent = intent.putExtra(OAuthWebViewActivity.LOAD_START_URL, "https://accounts.google.com/ServiceLoginAuth");
            mActivity.startActivityForResult(intent, REQUEST_AUTHORIZATION_ACTIVITY);
        }
    }
    
    /* (non-Javadoc)
     * @see com.tortetro.zimly.ui.connection.auth.Auth#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        switch (requestCode) {
        case REQUEST_ACCOUNT_CHOOSER:
        case REQUEST_AUTHORIZATION:
            // A cancelled chooser or consent screen is reported to the callback as a cancel.
            if (resultCode != Activity.RESULT_OK || data == null) {
                mCallback.onResult(Callback.RESULT_CANCEL, null);
                break;
            }
            // Reached from both the picker and the consent screen; the account name starts a task
            // that asks getToken again.
            String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            new ConnectionTask(mActivity, ConnectionTask.PARAM_TYPE_ACCOUNT).execute(account);
            break;
            
        case REQUEST_AUTHORIZATION_ACTIVITY:
            if (resultCode != Activity.RESULT_OK || data == null) {
                mCallback.onResult(Callback.RESULT_CANCEL, null);
                break;
            }
            // The web screen returns a ready token, so the task skips getToken.
            String accessToken = data.getStringExtra(ZimlyCloudOAuthActivity.RESULT_AUTH_TOKEN);
            new ConnectionTask(mActivity, ConnectionTask.PARAM_TYPE_TOKEN).execute(accessToken);
            break;
        }
    
    }
    
    
    private class ConnectionTask extends AsyncTask<String, Void, Integer> {

        /**
         * Selects how doInBackground reads params[0]: as an account name to turn into a token, or
         * as a token to use as is.
         */
        public static final int PARAM_TYPE_TOKEN = 0; 
        public static final int PARAM_TYPE_ACCOUNT = 1; 

        public static final int RESULT_OK = 1;
        public static final int RESULT_ERROR_AUTH = -1;
        public static final int RESULT_ERROR_NETWORK = -2;
        public static final int RESULT_ERROR_NO_SERVER = -3;
        /**
         * Falls to the default branch of onPostExecute, so nothing is reported yet; the flow
         * resumes when the consent result reaches onActivityResult.
         */
        public static final int RESULT_ERROR_USER_RECOVERABLE = 0;
        public static final int RESULT_SERVER_CHOOSER_DIALOG = 2;

        private ActionBarActivity activity;

        private int paramType;
        private String account;
        private String zcToken;
        private String email;
        private ArrayList<Server> servers;

        ConnectionTask(ActionBarActivity activity, int paramType) {
            this.activity = activity;
            this.paramType = paramType;
        }

        @Override
        protected Integer doInBackground(String... params) {
            
            String accessToken;
            if (paramType == PARAM_TYPE_ACCOUNT) {
                this.account = params[0];
                Context context = activity.getApplicationContext();
                try {
                    // Blocking network call, which is why it runs in doInBackground.
                    accessToken = GoogleAuthUtil.getToken(context, account, "oauth2:" + SCOPE);
                    if (accessToken == null) {
                        return RESULT_ERROR_AUTH;
                    }
                } catch (UserRecoverableAuthException e) {
                    // Opens Google's consent screen; its result is routed back as
                    // REQUEST_AUTHORIZATION.
                    activity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    return RESULT_ERROR_USER_RECOVERABLE;
                } catch (Exception e) {
                    return RESULT_ERROR_AUTH;
                }
            } else {
                accessToken = params[0];
            }
            return authenticateZimly(accessToken);
        }

        private Integer authenticateZimly(String accessToken) {
            String ret = RendezConnector.authenticate(App.sDeviceId, "google", accessToken);
            Integer integer;
            try {
                JSONObject jRoot = new JSONObject(ret);
                // No name is read here, so account keeps what doInBackground set: the picked
                // account name on the picker route, null on the web route.
                if (jRoot.has("email")) {
                    email = jRoot.getString("email");
                }

                // A missing key, an empty array or a reply that is not JSON throws JSONException
                // and becomes an auth error.
                JSONArray jDev = jRoot.getJSONArray("deviceAuthInfoList");
                JSONObject jObjectVals = jDev.getJSONObject(0);
                zcToken = jObjectVals.getString("authToken");

                // a single server with a supported version is used directly, otherwise the user picks one
                servers = new ArrayList<Server>();
                int size = RendezConnector.getStreamingServers(zcToken, servers);
                if (size == 1) {
                    // A version shorter than four characters throws IndexOutOfBoundsException, and
                    // one that is not a number throws NumberFormatException; both lead to the
                    // chooser.
                    String versionString = servers.get(0).version.substring(0, 4);
                    if (Float.parseFloat(versionString) > 3.24f) {
                        return RESULT_OK;
                    }
                } else if (size < 1) {
                    return RESULT_ERROR_NO_SERVER;
                }

                integer = RESULT_SERVER_CHOOSER_DIALOG;

            } catch (JSONException e1) {
                integer = RESULT_ERROR_AUTH;
            } catch (NullPointerException e) {
                // A null reply from authenticate surfaces as NullPointerException and is reported
                // as a network error.
                integer = RESULT_ERROR_NETWORK;
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                integer = RESULT_SERVER_CHOOSER_DIALOG;
            }
            return integer;
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
            case RESULT_OK:
                // Exactly one server exists on this path. The callback's return value is ignored,
                // so nothing is posted afterwards.
                ConnectionInfo connectionInfo = new ConnectionInfo(account, zcToken, email, 2, servers.get(0));
                mCallback.onResult(Callback.RESULT_OK, connectionInfo);
                break;

            case RESULT_SERVER_CHOOSER_DIALOG:
                showServerChooser();
                break;

            case RESULT_ERROR_AUTH:
                mCallback.onResult(Callback.RESULT_ERROR_AUTH, null);
                break;

            case RESULT_ERROR_NETWORK:
                mCallback.onResult(Callback.RESULT_ERROR_NETWORK, null);
                break;

            case RESULT_ERROR_NO_SERVER:
                mCallback.onResult(Callback.RESULT_ERROR_NO_SERVER, null);
                break;

            default:
                break;
            }

        }

        private void showServerChooser() {
            StreamingServerListDialog.ServerSelectListener serverSelectListener = new StreamingServerListDialog.ServerSelectListener() {
                @Override
                public void onServerSelect(Server server) {
                    // A null server means the dialog was cancelled.
                    if (server == null) {
                        mCallback.onResult(Callback.RESULT_CANCEL, null);
                    } else {
                        ConnectionInfo connectionInfo = new ConnectionInfo(account, zcToken, email, 2, server);
                        mCallback.onResult(Callback.RESULT_OK, connectionInfo);
                    }
                }
            };

            // Shown on the activity's support fragment manager, tagged with the dialog class name.
            StreamingServerListDialog diag = StreamingServerListDialog.newInstance(servers, serverSelectListener);
            FragmentManager fm = activity.getSupportFragmentManager();
            diag.show(fm, StreamingServerListDialog.class.getName());
        }
    }

}
