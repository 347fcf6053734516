/*
 * Shows an SNS user's profile page in a WebView inside a dialog, choosing the page by the user's
 * type. For type 0 a profile URL is built directly from the user ID. Type 2 loads nothing. Any
 * other type first fetches user info on a background thread, reads screen_name from it, and posts
 * the page load back to the UI thread. The WebViewClient shows the progress overlay while pages
 * load, syncs cookies when they finish, and replaces the page with a local error message on
 * timeout, connect or host-lookup failures. onStop interrupts the lookup thread.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tortetro.util.HttpUtils;
import com.tortetro.util.sns.TwitterOAuth;
import com.ralromex.air.R;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.SPGoogleAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class SPSnsUserInfoDialog extends SPAbsDialog {
    private Thread loadThread;

    private SPUser mUser;

    private WebView wvContent;

    private View vgProgress;

    private SPGoogleAnalytics tracker;

    private CookieSyncManager mCookieSyncManager;

    public SPSnsUserInfoDialog(Context context, DialogInterface.OnCancelListener cancelListener, SPUser user) {
        // The listener passed here goes to the superclass. The other constructor takes none.
        super(context, cancelListener);

        mUser = user;
    }

    public SPSnsUserInfoDialog(Context context, SPUser user) {
        super(context);

        mUser = user;
    }

    @Override
    protected void initializeWindowFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sp_dialog_webview);

        super.initializeWindowFeature();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = SPGoogleAnalytics.get();

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

        tvTitle.getPaint().setFakeBoldText(true);
        // The header shows whatever title the window carries when onCreate runs.
        tvTitle.setText(getWindow().getAttributes().getTitle());

        vgProgress = findViewById(R.id.vgProgress);

        wvContent = (WebView) findViewById(R.id.wvContent);

        wvContent.setVerticalScrollbarOverlay(true);

        WebSettings settings = wvContent.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Swallow touches while the progress overlay is shown
        vgProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The sync manager must exist before onPageFinished calls sync().
        mCookieSyncManager = CookieSyncManager.createInstance(mContext);

        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);

        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                vgProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Cookies are synced after every finished page so that session state persists.
                mCookieSyncManager.sync();

                vgProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Only these three network errors are replaced with the local error page, and
                // other errors keep the WebView's default handling.
                if (errorCode == ERROR_TIMEOUT || errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP) {
                    tracker.trackingView("error", "network");
                    wvContent.loadDataWithBaseURL(null, mContext.getString(R.string.sp_common_error1), "text/html", "utf-8",
                            null);
                }
            }
        });

        if (mUser.getType() == 0) {
            wvContent.loadUrl("http://m.facebook.com/#!/profile.php?v=info&id=" + mUser.getId());
        }
        else if(mUser.getType() != 2){
            // Interrupts any earlier lookup before a new one starts.
            if (loadThread != null) {
                loadThread.interrupt();
            }

            // The overlay is shown by hand here because no page load, and so no onPageStarted, has
            // begun yet.
            vgProgress.setVisibility(View.VISIBLE);

            // Resolve the screen name first, then open the profile page
            loadThread = new Thread() {
                @Override
                public void run() {
                    try {
                        InputStream is = HttpUtils.requestGet(TwitterOAuth.getUserInfoURI(mUser.getId()), 0);
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader br = new BufferedReader(isr);
                        // Only the first line is parsed. The response must be one JSON object with
                        // a screen_name, or the catch below shows the error page.
                        String readLine = br.readLine();
                        JSONObject obj = new JSONObject(readLine);
                        final String screen_name = obj.getString("screen_name");
                        
                        // interrupted() clears the flag; a stop after this check still loads.
                        // loadUrl is posted to the UI thread.
                        if (!interrupted()) {
                            wvContent.post(new Runnable() {
                                @Override
                                public void run() {
                                    wvContent.loadUrl("https://api.twitter.com/" + screen_name);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A failed lookup shows the local error page in place of the progress.
                        wvContent.post(new Runnable() {
                            @Override
                            public void run() {
                                vgProgress.setVisibility(View.GONE);
                                wvContent.loadDataWithBaseURL(null, mContext.getString(R.string.sp_common_error1), "text/html",
                                        "utf-8", null);
                            }
                        });
                    }
                }
            };
            loadThread.start();

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (loadThread != null) {
            loadThread.interrupt();
        }
    }
}
