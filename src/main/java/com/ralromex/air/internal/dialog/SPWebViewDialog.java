/*
 * Shows a general web page in a dialog, with an optional title, a touch-blocking progress overlay
 * while pages load, and a localized error page for network failures. Each navigation is first
 * offered to CustomURL.doCustomURL together with this dialog, its context, the WebView and the app
 * ID. When that call returns true the WebView skips the URL; otherwise default handling loads it
 * in place.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralromex.air.R;
import com.ralromex.air.common.CustomURL;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.internal.SPGoogleAnalytics;

import java.util.HashMap;

public class SPWebViewDialog extends SPAbsDialog {
    private View vgProgress;

    private WebView wvContent;

    private SPGoogleAnalytics tracker;
    /**
     * Decides whether the title view is shown; it defaults to true and only the boolean
     * constructor changes it.
     */
    private boolean view = true;

    private String url;

    /**
     * The cancel listener is handed to the superclass constructor rather than set here.
     */
    public SPWebViewDialog(Context context, DialogInterface.OnCancelListener cancelListener, String url) {
        super(context, cancelListener);
        this.url = url;
    }

    public SPWebViewDialog(Context context, String url) {
        super(context);
        this.url = url;
    }

    public SPWebViewDialog(Context context, String url, HashMap<String, String> headers) {
        super(context);
        this.url = url;
    }

    public SPWebViewDialog(Context context, String url, boolean view) {
        super(context);
        this.url = url;
        this.view = view;
    }

    @Override
    protected void initializeWindowFeature() {
        // Window features must be requested before setContentView, which fixes the order of these
        // two calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sp_dialog_webview);

        super.initializeWindowFeature();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.getPaint().setFakeBoldText(true);
        // The title text is read from the window's layout attributes, the same way as in the
        // billing dialog.
        tvTitle.setText(getWindow().getAttributes().getTitle());

        vgProgress = findViewById(R.id.vgProgress);

        // Runs after the title text is set, so hiding it only affects visibility and not its
        // content.
        if (!view) {
            findViewById(R.id.tvTitle).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvTitle).setVisibility(View.VISIBLE);
        }

        wvContent = (WebView) findViewById(R.id.wvContent);
        wvContent.setVerticalScrollbarOverlay(true);

        WebSettings settings = wvContent.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        tracker = SPGoogleAnalytics.get();

        vgProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 로딩중에는 화면 터치 이벤트를 무시한다.
                return true;
            }
        });

        wvContent.setWebChromeClient(new WebChromeClient() {
        });
        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The overlay stays visible from page start until onPageFinished hides it.
                vgProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                vgProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Only timeout, connect and host-lookup errors swap in the localized error HTML;
                // other errors are left to the WebView.
                if (errorCode == ERROR_TIMEOUT || errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP) {
                    tracker.trackingView("error", "network");
                    wvContent.loadDataWithBaseURL(null, SPWebViewDialog.this.mContext.getString(R.string.sp_common_error1), "text/html", "utf-8", null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The app ID is read on every navigation and passed to CustomURL, which decides
                // whether the URL is handled there.
                String mAppID = SmartPlatform.get().getSettings().getAppID();

                boolean isCustomUrlTrue = new CustomURL().doCustomURL(SPWebViewDialog.this, SPWebViewDialog.this.mContext, view, url, mAppID);
                if (isCustomUrlTrue) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });

        // Loading starts only after both clients are installed, so the first page also goes
        // through these callbacks.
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


}
