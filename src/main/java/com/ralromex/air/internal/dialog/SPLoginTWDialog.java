/*
 * Runs an OAuth sign-in in a dialog that hosts a WebView and resolves the result to a platform
 * user. On create, a background thread asks TwitterOAuth for the authorize URL and posts it to the
 * WebView. When a page whose host matches the configured callback starts loading, a second thread
 * trades that callback URL for an AccessToken and looks up the matching SPUser. Background results
 * reach the UI through a Handler, which opens the signup or duplicate dialog or closes this one.
 * Closing goes through the cancel listener, which records the login and always notifies the
 * LoginListener, with a null user when none was resolved.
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
import com.tortetro.util.sns.TwitterOAuth;
import com.ralromex.air.R;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.dialog.SPLoginDialog;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPLoginManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SPLoginTWDialog extends SPAbsDialog {

    /**
     * Handler message codes; for MSG_ERROR, arg1 above zero also shows a network-failure toast.
     */
    private static final int MSG_ERROR = -1;
    private static final int MSG_LOAD_SIGNUP_PAGE = 1;
    private static final int MSG_LOAD_SIGNUP_DUPLICATE = 2;

    private SPDataManager mDataManager;

    /**
     * Fetches the authorize URL; interrupted in onStop.
     */
    private Thread mLoadThread;
    /**
     * Exchanges the callback URL for a token and loads the user; created only once a callback page
     * starts, so it may stay null.
     */
    private Thread mAuthThread;

    private String mAppId;
    private String mSecret;
    private String mCallbackUrl;

    //collect info
    private SPLoginDialog.LoginListener mLoginListener;
    /**
     * Set only after a successful lookup of an existing user; the cancel listener reads it to
     * decide whether to record a login.
     */
    private SPUser mUser;
    private AccessToken mAccessToken;

    /**
     * Host of mCallbackUrl, assigned in loadLoginPage before the first page is posted, so it is
     * known by the time any page starts.
     */
    private String callbackHost;

    private Handler mHanlder;

    private View vgProgress;
    private WebView wvContent;

    private CookieSyncManager mCookieSyncManager;

    /**
     * Set only by the three-argument constructor; when non-null, the auth thread calls
     * changeUserId with it and the new token's user id before the user lookup.
     */
    private String userEmail;
    public SPLoginTWDialog(Context context, SPLoginDialog.LoginListener listener) {
        super(context);
        mLoginListener = listener;

        // Every path that closes the dialog ends here, except the signup path, which removes this
        // listener first so the signup dialog reports instead.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mUser != null) {
                    SPLoginManager manager = SPLoginManager.get(mContext);
                    manager.onLogin(mAccessToken, mUser);
                }
                if (mLoginListener != null) {
                    mLoginListener.onLogin(mContext, mUser);
                }
            }
        });
    }

    public SPLoginTWDialog(Context context, SPLoginDialog.LoginListener listener, String userEmail) {
        super(context);
        mLoginListener = listener;
        this.userEmail = userEmail;
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mUser != null) {
                    SPLoginManager manager = SPLoginManager.get(mContext);
                    manager.onLogin(mAccessToken, mUser);
                }
                if (mLoginListener != null) {
                    mLoginListener.onLogin(mContext, mUser);
                }
            }
        });
    }

    /**
     * requestWindowFeature must run before setContentView, because Android rejects feature
     * requests once content has been added.
     */
    @Override
    protected void initializeWindowFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sp_dialog_webview);

        super.initializeWindowFeature();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataManager = SPDataManager.get();

        final TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.getPaint().setFakeBoldText(true);
        tvTitle.setText(R.string.sp_stublogintw_login);

        vgProgress = findViewById(R.id.vgProgress);
        wvContent = (WebView) findViewById(R.id.wvContent);
        
        wvContent.setVerticalScrollbarOverlay(true);

        WebSettings set = wvContent.getSettings();
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);

        // Returning true consumes touches, so the page under the progress overlay cannot be used
        // while it is visible.
        vgProgress.setOnTouchListener(new View.OnTouchListener() {            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        SmartPlatform mgr = SmartPlatform.get();
        SPSettings settings = mgr.getSettings();
        mAppId = settings.getTwitterAppId();
        mSecret = settings.getTwitterSecret();
        mCallbackUrl = settings.getTwitterCallback();

        mHanlder = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch(msg.what) {
                case MSG_ERROR : {
                    // Only the authorize-URL failure (arg1 = 1) or a positive OAuth error code
                    // gives a toast; the auth thread's default of -3 closes silently.
                    if (msg.arg1 > 0) {
                        Toast.makeText(mContext, R.string.sp_network_fail_msg, Toast.LENGTH_SHORT).show();
                    }

                    cancel();
                    break;
                }

                case MSG_LOAD_SIGNUP_PAGE : {
                    // Clears the cancel listener so cancel() neither records a login nor notifies
                    // the listener; SPSignupDialog gets the listener and token and reports
                    // instead.
                    setOnCancelListener(null);

                    SPSignupDialog signupDlg 
                        = new SPSignupDialog(mContext, mLoginListener, mAccessToken, 1);
                    signupDlg.show();

                    cancel();
                    break;
                }

                // The cancel listener stays in place, so the listener is called with a null user
                // because mUser was never set on this path.
                case MSG_LOAD_SIGNUP_DUPLICATE : {
                    SPSignupDuplicateDialog diag = new SPSignupDuplicateDialog(mContext);
                    diag.show();

                    cancel();
                    break;
                }
                }
            }
        };

        mLoadThread = new Thread() {
            @Override
            public void run() {
                loadLoginPage();
            }
        };

        vgProgress.setVisibility(View.VISIBLE);

        // Clears stored cookies before loading, so the sign-in page starts with no saved session,
        // then turns cookie acceptance back on for the new one.
        mCookieSyncManager = CookieSyncManager.createInstance(mContext);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        mCookieSyncManager.sync();
        cookieManager.setAcceptCookie(true);

        wvContent.setWebViewClient(new WebViewClientImpl());

        // Runs loadLoginPage off the UI thread because getAuthorizeURI is called synchronously
        // there.
        mLoadThread.start();
    }
    /**
     * Runs on mLoadThread; sets callbackHost, gets the authorize URL, and posts the load to the
     * WebView, since the WebView is only touched on the UI thread.
     */
    private void loadLoginPage() {
        Uri callbackUrl = Uri.parse(mCallbackUrl);
        callbackHost    = callbackUrl.getHost();

        // Stays null if getAuthorizeURI throws, which leads to the MSG_ERROR branch below.
        String authUrl = null;

        try {
            authUrl = TwitterOAuth.getAuthorizeURI(mAppId, mSecret, mCallbackUrl);
        } catch (TwitterOAuth.OAuthException e) {
            e.printStackTrace();
        }

        // Thread.interrupted() also clears the flag; after onStop interrupts, neither the page
        // load nor the error message is sent.
        if (!Thread.interrupted()) {
            if (authUrl != null) {
                final String url = authUrl;
                wvContent.post(new Runnable() {
                    @Override
                    public void run() {
                        wvContent.loadUrl(url);
                    }
                });
            } else {
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.arg1 = 1;

                mHanlder.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Flushes cookies from the sign-in session, stops the page, and interrupts the workers,
        // which stop only at their Thread.interrupted() checks.
        mCookieSyncManager.sync();

        wvContent.stopLoading();

        if (mAuthThread != null) {
            mAuthThread.interrupt();
        }

        if (mLoadThread != null) {
            mLoadThread.interrupt();
        }
    }

    /**
     * Opens some links outside the dialog, starts the token exchange when the callback host is
     * reached, and shows an inline message on connection failures.
     */
    private class WebViewClientImpl extends WebViewClient {
        /**
         * File names matched against a URL's first path segment; matching links go to an external
         * viewer instead of the dialog.
         */
        private HashSet<String> overridingLoadingSet;

        public WebViewClientImpl() {
            super();
            overridingLoadingSet = new HashSet<String>(5);

            overridingLoadingSet.add("home.php");
            overridingLoadingSet.add("click.php");
            overridingLoadingSet.add("reset.php");
            overridingLoadingSet.add("r.php");
            overridingLoadingSet.add("language.php");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean returnValue;

            Uri    uri = Uri.parse(url);

            if (uri == null) {
                returnValue = super.shouldOverrideUrlLoading(view, url);
            } else {
                String path = null;
                List<String> pathList = uri.getPathSegments();

                if (pathList.size() > 0) {
                    path = pathList.get(0);
                }

                if (overridingLoadingSet.contains(path)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    mContext.startActivity(intent);

                    returnValue = true;
                } else {
                    returnValue = super.shouldOverrideUrlLoading(view, url);
                }
            }

            return returnValue;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            
            // The overlay is shown for every page start; onPageFinished hides it for all hosts
            // except the callback host, so it stays up during the token exchange.
            vgProgress.setVisibility(View.VISIBLE);

            Uri uri = Uri.parse(url);

            if (uri != null) {
                // pages without a host (e.g. loaded data) are never the callback
                if (uri.getHost() != null && uri.getHost().equals(callbackHost)) {
                    // The callback page is not rendered; its URL carries the OAuth result that the
                    // auth thread passes to TwitterOAuth.
                    view.stopLoading();

                    mAuthThread = new Thread(new ExtendedRunnable(url) {
                        @Override
                        public void run() {
                            String      url = (String)params[0];
                            // Default error code for when no exception gives one; being negative,
                            // it closes the dialog without a toast.
                            int         resultCode = -3;

                            try {
                                TwitterOAuth 
                                TwitterOAuth = new TwitterOAuth(mAppId, mSecret, url);
                                mAccessToken = TwitterOAuth.getAccessToken();

                                // Returns with no message after an interrupt, so a stopped dialog
                                // is not closed or redirected from here.
                                if (Thread.interrupted()) {
                                    return;
                                }
                            } catch (TwitterOAuth.OAuthException e) {
                                e.printStackTrace();
                                resultCode = e.getErrorCode();
                            }

                            if (mAccessToken != null) {
                            	if(userEmail != null) {
                            		mDataManager.changeUserId(userEmail,mAccessToken.getUserId(),1,1);
                            	}
                                SPUser user = mDataManager.getUserInfo(mAccessToken.getUserId());

                                if (!Thread.interrupted()) {
                                    // A user lookup returning null leads to signup, status 0 to
                                    // the duplicate dialog, and any other status to a completed
                                    // login.
                                    if (user == null) {
                                        mHanlder.sendEmptyMessage(MSG_LOAD_SIGNUP_PAGE);     
                                    } else if (user.getStatus() == 0) {
                                        mHanlder.sendEmptyMessage(MSG_LOAD_SIGNUP_DUPLICATE); 
                                    } else {
                                        ArrayList<String> userIds = new ArrayList<String>(); 
                                        userIds.add(mAccessToken.getUserId());

                                        // Second lookup whose result only adds app count, last
                                        // view, last view date and video count to the user found
                                        // above; an empty or null list keeps the user as it is.
                                        ArrayList<SPUser> userList = mDataManager.getUserInfo(userIds, 
                                            1, 1, 0, 0);

                                        if (!Thread.interrupted()) {
                                            if (userList != null && userList.size() > 0) {
                                                SPUser temp = userList.get(0);
                                                if (temp != null) {
                                                    user.setAppCount(temp.getAppCount());
                                                    user.setLastView(temp.getLastView());
                                                    user.setLastViewDate(temp.getLastViewDate());
                                                    user.setVideoCount(temp.getVideoCount());
                                                }

                                            }

                                            // mUser must be set before cancel(), since the cancel
                                            // listener reads it to record the login with
                                            // mAccessToken.
                                            mUser = user;

                                            mDataManager.getUserToken(mUser);

                                            cancel();
                                        }
                                    }
                                }
                            } else {
                                // Reached when no token was obtained; arg1 carries the OAuth error
                                // code, or -3 by default, to MSG_ERROR.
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
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Pages with no host, such as the inline error message, also hide the overlay here.
            Uri uri = Uri.parse(url);

            if (uri != null) {
                if (uri.getHost() == null || !uri.getHost().equals(callbackHost)) {
                    vgProgress.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Only timeouts and connection failures replace the page with the network-failure
            // text; other errors keep the WebView's default handling and leave the dialog open.
            switch (errorCode) {
            case ERROR_TIMEOUT :
            case ERROR_CONNECT :
                wvContent.loadDataWithBaseURL(null,
                        mContext.getString(R.string.sp_network_fail_msg),
                        "text/html",
                        "utf-8",
                        null);

                break;
            default :
                break;
            }
        }
    }
}
