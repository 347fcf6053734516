/*
 * Signs a user in with Facebook OAuth, either by reusing a stored parent token or by showing the
 * authorize page in a WebView, then looks the user up to choose between login, signup and a
 * duplicate notice. onCreate picks the path: a background thread converts the stored token, or
 * loadLoginPage loads the page and WebViewClientImpl catches the redirect to the callback host and
 * exchanges it for a token on another thread. Both paths end in loginOrSignup, which either posts
 * a message to mHanlder so the UI thread opens the signup or duplicate dialog, or stores mUser and
 * cancels. Every cancel runs the cancel listener, which reports the result; onStop interrupts the
 * worker threads.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetro.util.ExtendedRunnable;
import com.tortetro.util.sns.AccessToken;
import com.tortetro.util.sns.FacebookOAuth;
import com.ralromex.air.R;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.dialog.SPLoginDialog;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPLoginManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Dialog whose outcome is delivered only through the cancel listener, since every path ends in
 * cancel().
 */
public class SPLoginFBDialog extends SPAbsDialog {
    private SPGoogleAnalytics tracker;

    /**
     * Message codes handled by mHanlder on the UI thread; worker threads never touch views
     * directly and post one of these instead.
     */
    private static final int MSG_ERROR = -1;
    private static final int MSG_LOAD_SIGNUP_PAGE = 1;
    private static final int MSG_LOAD_SIGNUP_DUPLICATE = 2;

    private View vgProgress;

    private WebView wvContent;

    private SPDataManager mDataManager;
    private SPLoginManager mLoginManager;

    private SPLoginDialog.LoginListener mLoginListener;
    /**
     * Host of the configured callback URI, set in loadLoginPage; any page whose host equals it is
     * treated as the OAuth redirect, whatever its path or query.
     */
    private String callbackHost;

    private CookieSyncManager mCookieSyncManager;

    /**
     * Both workers are interrupted in onStop; they check Thread.interrupted() after their blocking
     * calls and return without posting anything.
     */
    private Thread mLoadThread;
    private Thread mAuthThread;
    private Handler mHanlder;

    /**
     * Written by the worker threads and read by the signup handler case and the cancel listener.
     */
    private AccessToken mAccessToken;

    /**
     * Set only when an existing user with non-zero status is found, so the listener receives null
     * for signup, duplicate, error and back-button outcomes.
     */
    private SPUser mUser;

    /**
     * When non-null, the web login path calls changeUserId with this value before loginOrSignup;
     * the stored-token path ignores it.
     */
    private String userEmail;

    public SPLoginFBDialog(Context context, SPLoginDialog.LoginListener loginListener) {
        super(context);
        mLoginListener = loginListener;
        userEmail = null;

        // The login manager is updated only for a resolved user, but the listener is told on every
        // cancel, possibly with a null user.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mUser != null) {
                    SPLoginManager lm = SPLoginManager.get(mContext);
                    lm.onLogin(mAccessToken, mUser);
                }
                if (mLoginListener != null) {
                    mLoginListener.onLogin(mContext, mUser);
                }
            }
        });
    }
    
    /**
     * Same as the first constructor except that userEmail is kept for the web login path.
     */
    public SPLoginFBDialog(Context context, SPLoginDialog.LoginListener loginListener, String userEmail) {
        super(context);
        mLoginListener = loginListener;
        this.userEmail = userEmail;

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mUser != null) {
                    SPLoginManager lm = SPLoginManager.get(mContext);
                    lm.onLogin(mAccessToken, mUser);
                }
                if (mLoginListener != null) {
                    mLoginListener.onLogin(mContext, mUser);
                }
            }
        });
    }

    @Override
    protected void initializeWindowFeature() {
        // Android requires window features to be requested before content is set, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sp_dialog_webview);
        super.initializeWindowFeature();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataManager = SPDataManager.get();
        mLoginManager = SPLoginManager.get(mContext);

        TextView tvTitle = ((TextView) findViewById(R.id.tvTitle));
        tvTitle.getPaint().setFakeBoldText(true);
        tvTitle.setText(R.string.sp_login_fb_dialog_title);

        vgProgress = findViewById(R.id.vgProgress);

        wvContent = (WebView) findViewById(R.id.wvContent);
        wvContent.setVerticalScrollbarOverlay(true);

        tracker = SPGoogleAnalytics.get();
        tracker.trackingView("signin", "facebook");

        WebSettings settings = wvContent.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Consuming every touch on the progress overlay blocks taps on the WebView underneath
        // while it is visible.
        vgProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Created in onCreate on the main thread, so messages sent from the worker threads are
        // handled where dialogs may be shown.
        mHanlder = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MSG_LOAD_SIGNUP_PAGE:
                        // Removing the listener first keeps this cancel from reporting a null
                        // user; the signup dialog receives the listener and token and reports
                        // instead.
                        setOnCancelListener(null);
                        SPSignupDialog diag = new SPSignupDialog(mContext, mLoginListener, mAccessToken, 0);
                        diag.show();
                        cancel();
                        break;
                    case MSG_LOAD_SIGNUP_DUPLICATE:
                        SPSignupDuplicateDialog diag2 = new SPSignupDuplicateDialog(mContext);
                        diag2.show();
                        cancel();
                        break;
                    case MSG_ERROR:
                        // arg1 is positive only when an OAuthException supplied a positive error
                        // code; the default -3 (token null without an exception) cancels silently
                        // with no toast.
                        if (msg.arg1 > 0) {
                            Toast.makeText(mContext, R.string.sp_network_fail_msg, Toast.LENGTH_SHORT).show();
                        }
                        cancel();
                        break;
                }
            }
        };

        vgProgress.setVisibility(View.VISIBLE);

        // Stored parent credentials skip the web page entirely; both values must be present,
        // otherwise the authorize page is loaded.
        String userId = mLoginManager.getParentUserId();
        String userToken = mLoginManager.getParentAccessToken();

        if (userId != null && userToken != null) {
            mLoadThread = new Thread(new ExtendedRunnable(userToken) {

                @Override
                public void run() {
                    String userToken = (String) params[0];

                    // Any exception from the token conversion or from loginOrSignup lands in the
                    // catch, which clears the parent login and cancels, so the listener gets a
                    // null user.
                    try {
                        mAccessToken = FacebookOAuth.getAccessTokenFromStringToken(userToken);
                        loginOrSignup();

                    } catch (Exception e) {
                        // 자체 계정으로 로그인을 시도하려 했으나 이미 로그아웃되어있다
                        mLoginManager.onParentLogout();
                        cancel();
                    }
                }

            });

            mLoadThread.start();

        } else {
            loadLoginPage();
        }
    }

    /**
     * Clears all cookies before loading so an earlier Facebook session in the WebView is not
     * reused, then installs the client that watches for the callback.
     */
    private void loadLoginPage() {
        SPSettings spSettings = SmartPlatform.get().getSettings();
        String appID = spSettings.getFacebookAppId();
        String callbackURI = spSettings.getFacebookCallback();

        callbackHost = Uri.parse(callbackURI).getHost();

        String authorizeURI = FacebookOAuth.getAuthorizeURI(appID, callbackURI);

        // The sync manager is created only here, and the client that calls sync() in
        // onPageFinished is installed only here, so that call never sees it null.
        mCookieSyncManager = CookieSyncManager.createInstance(mContext);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        wvContent.setWebViewClient(new WebViewClientImpl());

        // With no authorize URI the dialog shows the network failure toast and closes at once.
        if (authorizeURI != null) {
            wvContent.loadUrl(authorizeURI);
        } else {
            Toast.makeText(mContext, R.string.sp_network_fail_msg, Toast.LENGTH_SHORT).show();
            cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops a page load in progress so no callback redirect starts a new auth thread after the
        // dialog has stopped.
        wvContent.stopLoading();
        if (mAuthThread != null) {
            mAuthThread.interrupt();
        }
        if (mLoadThread != null) {
            mLoadThread.interrupt();
        }
    }

    /**
     * Runs on a worker thread. A null user leads to signup, status 0 to the duplicate notice, and
     * any other status to a full login with extra profile fields merged in.
     */
    private void loginOrSignup() {
        SPUser user = mDataManager.getUserInfo(mAccessToken.getUserId());

        // Thread.interrupted() also clears the flag; returning here means no message is posted and
        // the dialog is not cancelled by this thread.
        if (Thread.interrupted()) {
            return;
        }

        if (user == null) {
            mHanlder.sendEmptyMessage(MSG_LOAD_SIGNUP_PAGE);
        } else if (user.getStatus() == 0) {
            mHanlder.sendEmptyMessage(MSG_LOAD_SIGNUP_DUPLICATE);
        } else {
            ArrayList<String> userIDs = new ArrayList<String>();
            userIDs.add(mAccessToken.getUserId());

            // Only the first returned entry is used, and only its app count, last view, last view
            // date and video count are copied onto the user fetched above.
            ArrayList<SPUser> users = mDataManager.getUserInfo(userIDs, 1, 1, 0, 0);
            if (Thread.interrupted()) {
                return;
            }
            if (users != null && users.size() > 0) {
                SPUser userView = users.get(0);
                if (userView != null) {
                    user.setAppCount(userView.getAppCount());
                    user.setLastView(userView.getLastView());
                    user.setLastViewDate(userView.getLastViewDate());
                    user.setVideoCount(userView.getVideoCount());
                }
            }

            // mUser is set before cancel() so the cancel listener sees it and forwards the token
            // and user to SPLoginManager.
            mUser = user;
            mDataManager.getUserToken(mUser);
            cancel();
        }
    }

    private class WebViewClientImpl extends WebViewClient {
        /**
         * First path segments whose pages open in the external browser instead of the dialog.
         */
        private HashSet<String> overridingLoadingSet;

        public WebViewClientImpl() {
            overridingLoadingSet = new HashSet<String>(5);
            overridingLoadingSet.add("home.php");
            overridingLoadingSet.add("click.php");
            overridingLoadingSet.add("reset.php");
            overridingLoadingSet.add("r.php");
            overridingLoadingSet.add("language.php");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            if (uri == null) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            String firstSegment = null;
            List<String> paths = uri.getPathSegments();

            // A URL with no path segments leaves firstSegment null; HashSet.contains(null) is then
            // false and the WebView loads it normally.
            if (paths.size() > 0) {
                firstSegment = paths.get(0);
            }

            // For example a path of /r.php gives first segment r.php, so an ACTION_VIEW intent
            // opens it outside and the WebView does not navigate.
            if (overridingLoadingSet.contains(firstSegment)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                mContext.startActivity(intent);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The overlay appears at the start of every page load and is hidden again in
            // onPageFinished, except for the callback host.
            vgProgress.setVisibility(View.VISIBLE);

            Uri uri = Uri.parse(url);
            if (uri == null) {
                return;
            }

            // Stopping the load keeps the WebView from requesting the callback page; the full
            // redirect URL is handed to the auth thread to extract the token.
            if (uri.getHost() != null && uri.getHost().equals(callbackHost)) {
                view.stopLoading();

                mAuthThread = new Thread(new ExtendedRunnable(url) {
                    @Override
                    public void run() {
                        String url = (String) params[0];
                        // Stays -3 when no OAuthException is thrown, which the handler treats as
                        // an error without a toast.
                        int resultCode = -3;

                        try {
                            FacebookOAuth oAuth = new FacebookOAuth(url);
                            mAccessToken = oAuth.getAccessToken();
                            if (Thread.interrupted()) {
                                return;
                            }
                        } catch (FacebookOAuth.OAuthException e) {
                            e.printStackTrace();
                            resultCode = e.getErrorCode();
                        }

                        // A token here means web login succeeded; otherwise the error message with
                        // resultCode closes the dialog.
                        if (mAccessToken != null) {
                            if(userEmail != null){
                                mDataManager.changeUserId(userEmail, mAccessToken.getUserId(), 0, 1);
                            }
                            
                            loginOrSignup();
                        } else {
                            Message msg = new Message();
                            msg.arg1 = resultCode;
                            msg.what = MSG_ERROR;

                            mHanlder.sendMessage(msg);
                        }
                    }
                });

                mAuthThread.start();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Cookies are synced after each page so the session stored by the WebView is kept.
            mCookieSyncManager.sync();

            Uri uri = Uri.parse(url);
            if (uri != null) {
                // On the callback host the overlay stays visible while the auth thread works,
                // until the dialog is closed; a page without a host still hides it.
                if (uri.getHost() == null || !uri.getHost().equals(callbackHost)) {
                    vgProgress.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only timeout and connection failures replace the page with the network failure text;
            // other errors keep the WebView default handling.
            if (errorCode == WebViewClient.ERROR_TIMEOUT
                    || errorCode == WebViewClient.ERROR_CONNECT) {
                wvContent.loadDataWithBaseURL(null, mContext.getString(R.string.sp_network_fail_msg), "text/html",
                        "utf-8", null);
            }

        }
    }
}
