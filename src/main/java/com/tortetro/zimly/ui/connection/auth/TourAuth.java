/*
 * Runs a guest sign-in off the UI thread and reports the outcome through the Auth.Callback given
 * to the constructor. authorize() starts a ConnectionTask. Its doInBackground authenticates with a
 * fixed token, reads the account name and the first device auth token from the JSON reply, then
 * fetches the streaming servers. onPostExecute runs on the UI thread and turns the integer outcome
 * into one of three results: a ConnectionInfo for a single recent server, a server chooser dialog,
 * or an error code with null info.
 */
package com.tortetro.zimly.ui.connection.auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import com.tortetro.zimly.App;
import com.tortetro.zimly.network.RendezConnector;
import com.tortetro.zimly.ui.connection.ConnectionInfo;
import com.tortetro.zimly.ui.connection.Server;
import com.tortetro.zimly.ui.connection.StreamingServerListDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TourAuth implements Auth {

    private Auth.Callback mCallback;
    private ActionBarActivity mActivity;

    public TourAuth(ActionBarActivity activity, Auth.Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    @Override
    public void authorize() {
        // A fresh task is created on each call, because an AsyncTask instance can be executed only
        // once.
        new ConnectionTask(mActivity).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private  class ConnectionTask extends AsyncTask<String, Void, Integer> {

        /**
         * Outcome codes passed from doInBackground to onPostExecute and then on to the callback;
         * the negative ones are errors.
         */
        public static final int RESULT_OK = 1;
        public static final int RESULT_SERVER_CHOOSER_DIALOG = 2;
        public static final int RESULT_ERROR_AUTH = -1;
        public static final int RESULT_ERROR_NETWORK = -2;
        public static final int RESULT_ERROR_NO_SERVER = -3;

        private ActionBarActivity activity;
        /**
         * Written by authenticateZimly on the background thread, then read in onPostExecute and in
         * the chooser listener on the UI thread.
         */
        private String account, zcToken;

        private ArrayList<Server> servers ;

        ConnectionTask(ActionBarActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Integer doInBackground(String... params) {

            // The same fixed token is sent on every attempt; any params given to execute() are
            // ignored.
            String guestId = "GUEST_USER_ACCESS_TOKEN::PLACEHOLDER_TOKEN";

            return authenticateZimly(guestId);
        }

        private Integer authenticateZimly(String accessToken){

            // The reply is a JSON string that the block below parses.
            String ret = RendezConnector.authenticate(App.sDeviceId, "zimlycloud", accessToken);

            try {
                JSONObject jRoot = new JSONObject(ret);
                if (jRoot.has("name")) {
                    account = jRoot.getString("name");
                }

                // Only the first entry of deviceAuthInfoList is used; a missing or empty array
                // throws JSONException and ends as RESULT_ERROR_AUTH.
                JSONArray jArray = jRoot.getJSONArray("deviceAuthInfoList");
                JSONObject zimlyServer = jArray.getJSONObject(0);
                zcToken = zimlyServer.getString("authToken");

                // Fetch the available streaming servers
                servers = new ArrayList<>();
                // The call fills servers, and its return value picks the branch: 1 may connect
                // directly, below 1 is an error, and above 1 goes to the chooser.
                int streamingServers = RendezConnector.getStreamingServers(zcToken, servers);
                if (streamingServers == 1){
                    // Only the first four characters of the server version are compared, so
                    // "3.25.1" reads as 3.25; a version shorter than four characters is compared
                    // whole.
                    String version = servers.get(0).version;
                    version = version.substring(0, Math.min(4, version.length()));
                    // Worked example: "3.30" parses to 3.3 and connects at once; "3.2" gives 3.2,
                    // which is not above 3.24, so the single server is still offered through the
                    // chooser.
                    if (Float.parseFloat(version) > 3.24f){
                        return RESULT_OK;
                    }
                }else if (streamingServers < 1){
                    return RESULT_ERROR_NO_SERVER;
                }
                return RESULT_SERVER_CHOOSER_DIALOG;
            } catch (JSONException e) {
                return RESULT_ERROR_AUTH;
            }catch (NullPointerException e){
                return RESULT_ERROR_NETWORK;
            }catch (NumberFormatException e){
                // When the version can't be parsed, the user can still pick the server by hand.
                return RESULT_SERVER_CHOOSER_DIALOG;
            }
        }


        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {

                case RESULT_OK: {
                    // servers has at least one entry here, because RESULT_OK is returned only when
                    // the count was 1.
                    ConnectionInfo connectionInfo = new ConnectionInfo(account, zcToken, null, 3, servers.get(0));
                    mCallback.onResult(RESULT_OK, connectionInfo);
                    break;
                }

                case RESULT_SERVER_CHOOSER_DIALOG : {
                    showServerChooser();
                    break;
                }

                case RESULT_ERROR_AUTH: {
                    mCallback.onResult(RESULT_ERROR_AUTH, null);
                    break;
                }

                case RESULT_ERROR_NETWORK: {
                    mCallback.onResult(RESULT_ERROR_NETWORK, null);
                    break;
                }
                case RESULT_ERROR_NO_SERVER : {
                    mCallback.onResult(RESULT_ERROR_NO_SERVER, null);
                    break;
                }
            }

        }

        private void showServerChooser(){
            StreamingServerListDialog.ServerSelectListener selectListener = new StreamingServerListDialog.ServerSelectListener() {
                @Override
                public void onServerSelect(Server selectedServer) {
                    // Closing the chooser without a choice reports code 0, which matches none of
                    // the task's constants, with null info.
                    if (selectedServer == null) mCallback.onResult(0, null);
                    else{
                        ConnectionInfo connectionInfo = new ConnectionInfo(account, zcToken, null, 3, selectedServer);
                        mCallback.onResult(RESULT_OK, connectionInfo);
                    }
                }
            };

            StreamingServerListDialog dialog = StreamingServerListDialog.newInstance(servers, selectListener);
            FragmentManager fm = activity.getSupportFragmentManager();
            // The dialog is tagged with its class name in the activity's support fragment manager.
            dialog.show(fm, StreamingServerListDialog.class.getName());
        }
    }
}
