/*
 * Opens a web page for sending an invitation message to the recipient given at construction.
 * loadThread builds the page URL with FacebookOAuth.getSendDialogURI from the invite link, a fixed
 * picture address, an empty name, the invite caption and the recipient, and the URL is then loaded
 * on the UI thread. Reaching the callback's host sets mResult to RESULT_OK and cancels the dialog.
 * Network failures show an error text, and a progress overlay blocks touches while pages load.
 * onStop interrupts loadThread so that a URL built late is not loaded.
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

/**
 * 다른 사용자에게 메세지를 보내는 Dialog
 */
public class SPFacebookSendDialog extends SPAbsDialog {

    /**
     * Result codes for comparing against getResult().
     */
    public static final int   RESULT_OK        = 1;
    public static final int   RESULT_ERROR     = -1;

    /**
     * Fixed image address passed as the picture parameter of the send URL.
     */
    private static final String	SEND_PICTURE = "http://static.example/images/common/footer/logo.png";

    private String            appID;
    private String            callbackURI;

    private View              vgProgress;
    private WebView           wvContent;

    private SPGoogleAnalytics tracker;

    private Thread            loadThread;

    private String            messageTo;
    /**
     * Stays 0 until navigation reaches the callback host; the only value this class assigns is
     * RESULT_OK.
     */
    private int               mResult;

    public SPFacebookSendDialog(Context context, DialogInterface.OnCancelListener cancelListener, String to) {
        super(context, cancelListener);
        messageTo = to;
    }

    protected void initializeWindowFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sp_dialog_webview);

        super.initializeWindowFeature();
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

        tracker = SPGoogleAnalytics.get();
        tvTitle.setText(getWindow().getAttributes().getTitle());

        vgProgress = findViewById(R.id.vgProgress);
        wvContent = (WebView) findViewById(R.id.wvContent);
        wvContent.setVerticalScrollbarOverlay(true);
        wvContent.setHorizontalScrollBarEnabled(false);
        wvContent.setVerticalScrollBarEnabled(false);
        // Consumes drag moves so the page cannot be scrolled, while taps and other actions still
        // reach it; the scrollbars are hidden to match.
        wvContent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });

        // Read before loadThread starts, because that thread uses appID and callbackURI.
        SPSettings settings = SmartPlatform.get().getSettings();
        appID = settings.getFacebookAppId();
        callbackURI = settings.getFacebookCallback();

        // Initialize Web View Client
        WebSettings webSettings = wvContent.getSettings();
        webSettings.setJavaScriptEnabled(true); // 자바스크립트 설정 가능하게
        webSettings.setDomStorageEnabled(true);

        vgProgress.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        wvContent.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean mReturn = true;

                Uri uri = Uri.parse(url);
                Uri callbackUri = Uri.parse(callbackURI);
                // Only hosts are compared, so any URL on the callback's host counts as success,
                // whatever its scheme or path. Returning true keeps the WebView from loading that
                // URL.
                if (uri.getHost() != null && uri.getHost().equals(callbackUri.getHost())) {
                    mResult = RESULT_OK;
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
                // codes keep the WebView's own handling.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT
                        || errorCode == WebViewClient.ERROR_CONNECT) {
                    tracker.trackingView("error", "network");
                    wvContent.loadDataWithBaseURL(null, mContext.getString(R.string.sp_common_error1), "text/html", "utf-8", null);
                }
            }
        });

        // The URL is built on a background thread, and loadUrl is then posted to the UI thread.
        loadThread = new Thread(new Runnable() {

            @Override
            public void run() {
            	// Runs off the UI thread, so it only reads resources and fields and reaches
            	// wvContent only through post.
            	String link = mContext.getString(R.string.sp_invite_link);
            	String picture = SEND_PICTURE;
            	String name = "";
            	String caption = mContext.getString(R.string.sp_invite);
            	final String url = FacebookOAuth.getSendDialogURI(appID, callbackURI, link, picture, name, caption, messageTo);
                // Thread.interrupted() also clears the flag. An interrupt from onStop before this
                // point skips the load, but one that arrives after the post does not undo it.
                if (!Thread.interrupted()) {
                    // post runs the load on the UI thread, where WebView calls must be made.
                    wvContent.post(new Runnable() {

                        @Override
                        public void run() {
                            wvContent.loadUrl(url);
                        }
                    });
                }
            }
        });
        loadThread.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (loadThread != null) {
            // Has no effect if the thread has already finished; it only matters for the check
            // before the load is posted.
            loadThread.interrupt();
        }
    }

    public String getMessageTo() {
        return messageTo;
    }

    /**
     * Read after the dialog closes; RESULT_OK means the callback host was reached.
     */
    public int getResult() {
        return this.mResult;
    }
}
