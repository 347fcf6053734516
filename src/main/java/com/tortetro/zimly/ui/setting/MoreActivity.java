/*
 * Builds the "more" menu as a preference screen whose entries open other screens or, for one
 * entry, post a photo with a message through a Facebook SDK session. The entries are built once
 * the parent activity has bound to DataService: onServiceConnected creates a fresh
 * PreferenceScreen and adds the post entry only when the remote connector reports connection type
 * 1. A UiLifecycleHelper is created in onCreate and is passed every lifecycle call and activity
 * result, so the SDK can track the session. Its status callback stores an opened session in
 * mSession, which postMessage reuses. Posting runs on an AsyncTask and reports back through
 * dialogs on the parent's fragment manager, and nothing is shown while the activity is paused.
 */
package com.tortetro.zimly.ui.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.torbezo.zimly.R;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.remote.RemoteDataConnector;
import com.tortetro.zimly.ui.common.MessageDialogFragment;
import com.tortetro.zimly.ui.common.ProgressDialogFragment;
import com.tortetro.zimly.ui.common.WebViewActivity;
import com.tortetro.zimly.ui.common.WrapperActivity;
import com.tortetro.zimly.ui.connection.ConnectionInfo;

/**
 * Implements ServiceConnection itself, so the same instance is passed to both bindService and
 * unbindService.
 */
public class MoreActivity extends PreferenceActivity implements ServiceConnection {
    public static final String DMCA_URL = "http://app.example/dmca/dmca.html";
    public static final String TUTORIAL_URL = "http://app.example/support/tutorial_android.html";

    /**
     * True only between onResume and onPause; the post task's onPostExecute checks it so it never
     * shows dialogs on a paused activity.
     */
    private boolean isResumed;
    private UiLifecycleHelper nUiHelper;
    /**
     * Null until the status callback reports an opened session or postMessage opens one.
     */
    private Session mSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper must exist before any other lifecycle method forwards to it; onDestroy
        // releases it and sets it to null.
        nUiHelper = new UiLifecycleHelper(this, fbCallback);
        nUiHelper.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_more);

        // Binds through getParent(), so this activity must run inside a hosting activity.
        // BIND_AUTO_CREATE creates the service if it is not running, and onDestroy unbinds through
        // the same parent.
        getParent().bindService(new Intent(this, DataService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        nUiHelper.onResume();
        isResumed = true;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast requires the service to return its DataService.LocalBinder, which means a
        // service in the same process.
        DataService dataService = ((DataService.LocalBinder)iBinder).getService();

        // A new screen is built on each connection and replaces the one loaded from XML in
        // onCreate when setPreferenceScreen runs.
        PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
        // Calls the local helper, not PreferenceScreen.addPreference, so the preferences entry
        // comes first.
        addPreference(root);

        // Facebook
        RemoteDataConnector rdc = (RemoteDataConnector)dataService.getDataConnector(RemoteDataConnector.class.getName());
        if (rdc != null) {
            ConnectionInfo connectionInfo = rdc.getConnectionInfo();
            // The post entry is added only for connection type 1; a null connector or any other
            // type leaves it out.
            if (connectionInfo.type == 1) {
                addPostPreference(root);
            }
        }
        addFeedbackPreference(root);
        addInvitePreference(root);
        addRatePreference(root);
        addDmcaPreference(root);
        addTutorialPreference(root);

        setPreferenceScreen(root);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

    @Override
    public void onPause() {
        super.onPause();
        nUiHelper.onPause();
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        nUiHelper.onDestroy();
        nUiHelper = null;
        this.getParent().unbindService(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        nUiHelper.onSaveInstanceState(outState);
    }

    private void addPreference(PreferenceScreen root) {
        Preference preferences = new Preference(this);
        preferences.setKey("more_preferences");
        preferences.setTitle(R.string.more_preferences);
        Intent intent = new Intent(this, WrapperActivity.class);
        intent.putExtra(WrapperActivity.KEY_FRAGMENT_NAME, PreferencesWrapperFragment.class.getName());
        preferences.setIntent(intent);
        root.addPreference(preferences);
    }

    private void addFeedbackPreference(PreferenceScreen root) {
        Preference feedback = new Preference(this);
        feedback.setKey("more_feedback");
        feedback.setTitle(R.string.more_feedback);
        Intent intent = new Intent(this, WrapperActivity.class);
        intent.putExtra(WrapperActivity.KEY_FRAGMENT_NAME, FeedbackFragment.class.getName());
        feedback.setIntent(intent);
        root.addPreference(feedback);
    }

    private void addInvitePreference(PreferenceScreen root) {
        Preference invite = new Preference(this);
        invite.setKey("more_invite");
        invite.setTitle(R.string.more_invite);
        Intent intent = new Intent(this, WrapperActivity.class);
        intent.putExtra(WrapperActivity.KEY_FRAGMENT_NAME, InviteFragment.class.getName());
        invite.setIntent(intent);
        root.addPreference(invite);
    }

    private void addPostPreference(PreferenceScreen root) {
        Preference post = new Preference(this);
        post.setKey("more_post");
        post.setTitle(R.string.more_post);
        root.addPreference(post);
        // No intent is set on this entry, and returning true marks the click as handled, so
        // postMessage is the only effect.
        post.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                postMessage();
                return true;
            }
        });
    }

    private void addRatePreference(PreferenceScreen root){
        Preference rate = new Preference(this);
        rate.setKey("more_rate");
        rate.setTitle(R.string.more_rate);

        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        rate.setIntent(goToMarket);
        root.addPreference(rate);
        rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Analytics.sendPageView(Screen.RATE);
                // Returning false lets the preference go on to start goToMarket after the page
                // view is sent.
                return false;
            }
        });
    }

    private void addDmcaPreference(PreferenceScreen root) {
        Preference dmca = new Preference(this);
        dmca.setKey("more_dmca");
        dmca.setTitle(R.string.more_dmca);
        Intent intent = new Intent(this, WebViewActivity.class);
        // Passes the title resolved from the resource set just above.
        intent.putExtra(WebViewActivity.TITLE, dmca.getTitle());
        intent.putExtra(WebViewActivity.URL, DMCA_URL);
        dmca.setIntent(intent) ;
        root.addPreference(dmca);
    }

    private void addTutorialPreference(PreferenceScreen root) {
        Preference tutorial = new Preference(this);
        tutorial.setKey("more_tutorial");
        tutorial.setTitle(R.string.more_tutorial);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.TITLE, tutorial.getTitle());
        intent.putExtra(WebViewActivity.URL, TUTORIAL_URL);
        tutorial.setIntent(intent);
        root.addPreference(tutorial);
    }

    public void postMessage(){
        // Reuses the session stored by the callback. Otherwise it opens the active session with
        // login UI allowed, and later state changes arrive through the helper's callback.
        if (mSession == null)
            mSession = Session.openActiveSession(this, true, null);
        Bundle params = new Bundle();
        params.putString("url", "http://app.example/images/banner_20140102.jpg");
        params.putString("message", this.getString(R.string.more_facebook_post));
        params.putString("privacy", "{'value':'EVERYONE'}");
        // Builds a POST to the user's photos with the image URL, the localized message and public
        // privacy as parameters.
        final Request request = new Request(mSession, "me/photos", params, HttpMethod.POST);
        // Both dialogs use the parent's support fragment manager, so the parent must be an
        // ActionBarActivity.
        final FragmentManager fm = ((ActionBarActivity)getParent()).getSupportFragmentManager();

        // Progress!
        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(null);
        progressDialog.show(fm, ProgressDialogFragment.CLASS_NAME);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // executeAndWait blocks, which is why it runs in doInBackground. Success means
                // only that the response carries no FacebookRequestError.
                Response response = request.executeAndWait();
                FacebookRequestError error = response.getError();
                return error == null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // When paused or cancelled, the method returns before dismissing, so the progress
                // dialog stays and no result is shown.
                if (!isResumed || this.isCancelled()) {
                    return;
                }

                // Remove progress dialog
                if (progressDialog != null) {
                    // If the user cancelled the progress dialog, the result is dropped without a
                    // message.
                    if (progressDialog.isCancelled()) {
                        return;
                    }
                    progressDialog.dismiss();
                }

                String message = "";
                if (result) {
                    message = getString(R.string.more_facebook_post_result_ok);
                } else {
                    message = getString(R.string.more_facebook_post_result_fail);

                }

                // report!!
                Bundle args = new Bundle();
                args.putString(MessageDialogFragment.MESSAGE, message);
                String fname = MessageDialogFragment.CLASS_NAME;
                // Instantiates the message dialog with the chosen text and shows it on the same
                // manager, tagged with its class name.
                MessageDialogFragment fragment = (MessageDialogFragment) Fragment.instantiate(MoreActivity.this, fname, args);
                fragment.show(fm, fname);

            }
        }.execute();

        // Sent as soon as the task starts, whatever the outcome.
        Analytics.sendPageView(Screen.FB_POST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the helper can finish a login flow started by openActiveSession.
        nUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    private Session.StatusCallback fbCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            // Only opened states are stored; closed or failed states leave mSession unchanged.
            if (sessionState.isOpened()) {
                mSession = session;
            }
        }
    };
}
