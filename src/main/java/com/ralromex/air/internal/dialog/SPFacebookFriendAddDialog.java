/*
 * Shows a web page for adding a friend, loaded from FacebookOAuth.getFriendsDialogURI with the app
 * id and callback from SmartPlatform settings plus the friend id given at construction. The
 * WebViewClient watches navigation: once the page heads to the callback's host, it sets isSuccess
 * and cancels the dialog, and callers then query isSuccess(). While a page loads, a progress
 * overlay covers the content and swallows touches. Network failures replace the page with an error
 * text and record an analytics event.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tortetro.util.sns.FacebookOAuth;
import com.ralromex.air.R;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.internal.SPGoogleAnalytics;

public class SPFacebookFriendAddDialog extends SPAbsDialog {

    private String            appID;
    private String            callbackURI;
    private String            friendId;

    private View              vgProgress;
    private WebView           wvContent;

    private SPGoogleAnalytics tracker;

    /**
     * Cleared in onCreate and set only when navigation reaches the callback host.
     */
    private boolean           isSuccess;

    public SPFacebookFriendAddDialog(Context context, DialogInterface.OnCancelListener cancelListener, String friend) {
        super(context, cancelListener);
        friendId = friend;
    }

    public SPFacebookFriendAddDialog(Context context, String friend) {
        super(context);
        friendId = friend;
    }

    protected void initializeWindowFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sp_dialog_webview);

        super.initializeWindowFeature();
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        // Uses whatever title was set on the window before onCreate runs.
        tvTitle.setText(getWindow().getAttributes().getTitle());

        vgProgress = findViewById(R.id.vgProgress);
        wvContent = (WebView) findViewById(R.id.wvContent);
        wvContent.setVerticalScrollbarOverlay(true);
        isSuccess = false;

        SPSettings settings = SmartPlatform.get().getSettings();
        appID = settings.getFacebookAppId();
        callbackURI = settings.getFacebookCallback();

        tracker = SPGoogleAnalytics.get();
        tracker.trackingView("setting", "viewer");

        // Initialize Web View Client
        WebSettings webSettings = wvContent.getSettings();
        webSettings.setJavaScriptEnabled(true); // 자바스크립트 설정 가능하게
        webSettings.setDomStorageEnabled(true);

        vgProgress.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch stops the user from working the page while the overlay is
                // visible.
                return true;
            }
        });

        wvContent.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the callback URL itself; any other
                // URL gets the default decision.
                boolean mReturn = true;

                Uri uri = Uri.parse(url);
                Uri callbackUri = Uri.parse(callbackURI);
                // getHost can return null for URLs without a host; such URLs never match.
                if (uri.getHost() != null && uri.getHost().equals(callbackUri.getHost())) {
                    // Only hosts are compared, so any URL on the callback's host counts as
                    // success, whatever its scheme or path.
                    isSuccess = true;
                    cancel();
                } else {
                    mReturn = super.shouldOverrideUrlLoading(view, url);
                }

                return mReturn;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                vgProgress.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                vgProgress.setVisibility(View.GONE);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);

                // Only host lookup, timeout and connect failures swap in the error text. Other
                // error codes leave the page as the WebView shows it.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT
                        || errorCode == WebViewClient.ERROR_CONNECT) {
                    tracker.trackingView("error", "network");
                    wvContent.loadDataWithBaseURL(null, mContext.getString(R.string.sp_common_error1), "text/html", "utf-8", null);
                }
            }
        });

        // appID and callbackURI must be read from settings above before this URL is built.
        String url = FacebookOAuth.getFriendsDialogURI(appID, callbackURI, friendId);

        wvContent.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public boolean isSuccess() {
        return isSuccess;
    }

}
