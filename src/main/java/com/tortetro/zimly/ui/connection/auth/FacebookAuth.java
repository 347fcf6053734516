/*
 * Signs in through Facebook, exchanges the Facebook token for a service token and chooses a
 * streaming server. authorize ends any active session and opens a new one. SessionStatusCallback
 * then runs ConnectionTask with the token, which authenticates in the background, reads name,
 * email and token from the JSON reply, and fetches the servers. On the main thread, onPostExecute
 * reports success with the single server, opens StreamingServerListDialog, or reports an error
 * code. After a success that the callback answers with true, postMessage posts a photo. The host
 * must forward onActivityResult so the session can finish its login screen.
 */
package com.tortetro.zimly.ui.connection.auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.torbezo.zimly.R;
import com.tortetro.zimly.App;
import com.tortetro.zimly.network.RendezConnector;
import com.tortetro.zimly.ui.connection.ConnectionInfo;
import com.tortetro.zimly.ui.connection.Server;
import com.tortetro.zimly.ui.connection.StreamingServerListDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth implements Auth {
    
    private ActionBarActivity mActivity;
    private Callback mCallback;
    
    public FacebookAuth(ActionBarActivity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }
    
    /* (non-Javadoc)
     * @see com.tortetro.zimly.ui.connection.auth.Auth#authorize()
     */
    @Override
    public void authorize() {
        
        if (Session.getActiveSession() != null) {
            // Clears any cached Facebook token, so each sign-in starts from a fresh session.
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        
        if (Session.getActiveSession() != null && 
                Session.getActiveSession().isOpened()) {
            String accessToken = Session.getActiveSession().getAccessToken();
            if (accessToken != null && accessToken.length() != 0) {
                new ConnectionTask(mActivity).execute(accessToken);
            }
        } else {
            // Passing true allows the login UI to be shown; session state changes arrive in
            // SessionStatusCallback.
            Session.openActiveSession(mActivity, true, new SessionStatusCallback());
        }
    }

    /* (non-Javadoc)
     * @see com.tortetro.zimly.ui.connection.auth.Auth#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Relies on the active session that authorize set up, so it must only be called after
        // authorize.
        Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
    }
    
    /**
     * Posts a photo link with the localized message to the user's own photos; the request runs
     * asynchronously and its response is not read.
     */
    public void postMessage() {
        Session session = Session.getActiveSession();

        Bundle photoPostParams = new Bundle();
        photoPostParams.putString("url", "http://app.example/images/banner_20140102.jpg");
        photoPostParams.putString("message", mActivity.getString(R.string.more_facebook_post));
        photoPostParams.putString("privacy", "{'value':'EVERYONE'}");

        Request request = new Request(session, "me/photos", photoPostParams, HttpMethod.POST);
        request.executeAsync();
    }
    
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Called on every session state change; a call carrying a non-empty token starts a
            // ConnectionTask, and a call without one does nothing.
            String accessToken = session.getAccessToken();
            if (accessToken != null && accessToken.length() != 0) {
                new ConnectionTask(mActivity).execute(accessToken);
            }
        }
    }
    
    private class ConnectionTask extends AsyncTask<String, Void, Integer> {
        /**
         * Task-local codes: 1, -1, -2 and -3 are mapped to the matching Callback codes in
         * onPostExecute, while 2 is handled here by showing the chooser.
         */
        public static final int RESULT_OK = 1;
        public static final int RESULT_ERROR_AUTH = -1;
        public static final int RESULT_ERROR_NETWORK = -2;
        public static final int RESULT_ERROR_NO_SERVER = -3;
        public static final int RESULT_SERVER_CHOOSER_DIALOG = 2;

        private ActionBarActivity activity;

        ConnectionTask(ActionBarActivity activity) {
            this.activity = activity;
        }

        /**
         * Written in doInBackground and read in onPostExecute and the chooser listener; AsyncTask
         * makes these writes visible on the main thread.
         */
        private String account;
        private String email;
        private String zcToken;
        private ArrayList<Server> servers;

        @Override
        protected Integer doInBackground(String... params) {
            return authenticateZimly(params[0]);
        }

        private Integer authenticateZimly(String accessToken) {
            String ret = RendezConnector.authenticate(App.sDeviceId, "facebook", accessToken);
            Integer integer;
            try {
                JSONObject jRoot = new JSONObject(ret);
                // The name is preferred; the email becomes the account only when no name was
                // given.
                if (jRoot.has("name")) {
                    account = jRoot.getString("name");
                }
                if (jRoot.has("email")) {
                    email = jRoot.getString("email");
                    if (account == null) {
                        account = email;
                    }
                }

                // Uses the first entry of deviceAuthInfoList. A missing key, an empty array or a
                // reply that is not JSON throws JSONException, which is reported as an auth error.
                JSONArray jDev = jRoot.getJSONArray("deviceAuthInfoList");
                JSONObject jObjectVals = jDev.getJSONObject(0);
                zcToken = jObjectVals.getString("authToken");

                // a single server with a supported version is used directly, otherwise the user picks one
                servers = new ArrayList<Server>();
                int size = RendezConnector.getStreamingServers(zcToken, servers);
                if (size == 1) {
                    // Needs at least four characters: "3.25.1" becomes 3.25 and succeeds at once,
                    // "3.2" throws IndexOutOfBoundsException and falls through to the chooser,
                    // whose own check compares it whole.
                    String versionString = servers.get(0).version.substring(0, 4);
                    if (Float.parseFloat(versionString) > 3.24f) {
                        return RESULT_OK;
                    }
                } else if (size < 1) {
                    return RESULT_ERROR_NO_SERVER;
                }

                integer = RESULT_SERVER_CHOOSER_DIALOG;

            } catch (JSONException e) {
                integer = RESULT_ERROR_AUTH;
            } catch (NullPointerException e) {
                integer = RESULT_ERROR_NETWORK;
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                integer = RESULT_SERVER_CHOOSER_DIALOG;
            }
            return integer;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // RESULT_OK implies exactly one server, so get(0) is the server that passed the
            // version check.
            switch (result) {
            
            case RESULT_OK:
                ConnectionInfo connectionInfo = 
                    new ConnectionInfo(account, zcToken, email, 1, servers.get(0));
                // The photo is posted only when the callback returns true for this success.
                boolean isComplete = mCallback.onResult(Callback.RESULT_OK, connectionInfo);
                if (isComplete) {
                    postMessage();
                }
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
                        ConnectionInfo connectionInfo = 
                            new ConnectionInfo(account, zcToken, email, 1, server);
                        boolean isComplete = mCallback.onResult(Callback.RESULT_OK, connectionInfo);
                        if (isComplete) {
                            postMessage();
                        }
                    }
                }
            };

            // Shown on the activity's support fragment manager, tagged with the dialog class name.
            StreamingServerListDialog diag = StreamingServerListDialog.newInstance(servers,
                    serverSelectListener);
            FragmentManager fm = activity.getSupportFragmentManager();
            diag.show(fm, StreamingServerListDialog.class.getName());
        }

    }
    
}
