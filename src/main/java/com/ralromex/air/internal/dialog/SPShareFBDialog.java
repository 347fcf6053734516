/*
 * Builds a Facebook feed-post page for one video, shows it in a WebView and records whether the
 * post went through. onCreate sets up the web view and a client that watches each page start. A
 * background thread then loads the video's details and viewer count, builds the share link and the
 * feed-dialog URL, and posts the URL load back to the main thread through mHandler. When a page
 * starts on the configured callback host, the dialog cancels itself, first setting isSuccess if
 * the URL carries post_id. onStop interrupts the loader, so one that has not yet reached its final
 * check skips the page load.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;

public class SPShareFBDialog extends SPAbsDialog {

    private WebView wvContent;
    private Handler mHandler;
    private Thread loadThread;

    private SPGoogleAnalytics tracker;

    private String videoID;
    private String appID;
    private String callbackURI;
    /**
     * Stays false unless the callback URL carries post_id; read it through isSuccess() once the
     * dialog is cancelled.
     */
    private boolean isSuccess;

    /**
     * This progress overlay is shown while a page loads and swallows touches, so the page cannot
     * be used beneath it.
     */
    private View vgProgress;
    public SPShareFBDialog(Context context, DialogInterface.OnCancelListener l, String videoID) {
        super(context, l);
        this.videoID = videoID;
    }

    public SPShareFBDialog(Context context, String videoID) {
        super(context);
        this.videoID = videoID;
    }

    @Override
    protected void initializeWindowFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.initializeWindowFeature();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sp_dialog_webview);

        View vgLogoBar = findViewById(R.id.vgLogoBar);
        vgLogoBar.setVisibility(View.GONE);

        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.GONE);

        tvTitle.setText(getWindow().getAttributes().getTitle());
        vgProgress = findViewById(R.id.vgProgress);
        wvContent = (WebView) findViewById(R.id.wvContent);
        wvContent.setVerticalScrollbarOverlay(true);

        // Reset on every create, so a recreated dialog starts out as not successful.
        this.isSuccess = false;

        tracker = SPGoogleAnalytics.get();
        tracker.trackingView("setting", "viewer");

        SPSettings settings = SmartPlatform.get().getSettings();
        // Both values come from the platform settings. The callback's host is what marks the end
        // of the feed flow in onPageStarted.
        appID = settings.getFacebookAppId();
        callbackURI = settings.getFacebookCallback();

        WebSettings s = wvContent.getSettings();
        // JavaScript and DOM storage are switched on for the web feed page.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);

        // Returning true consumes every touch on the overlay while it is visible.
        vgProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        wvContent.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                vgProgress.setVisibility(View.VISIBLE);
                // A null URL closes the dialog without marking success.
                if (url == null) {
                    cancel();
                } else {
                    Uri uri = Uri.parse(url);

                    // Only hosts are compared. With a callback host H, any page on H ends the flow
                    // whatever its path: H/?post_id=123 sets isSuccess and cancels, while
                    // H/?error=1 only cancels.
                    String callHost = Uri.parse(callbackURI).getHost();

                    // pages without a host (e.g. the local error page) never match the callback
                    if (uri.getHost() != null && uri.getHost().equals(callHost)) {
                        if (uri.getQueryParameter("post_id") != null) {
                            isSuccess = true;
                        }
                        cancel();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Hidden when any page finishes, including the local error page.
                vgProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Only lookup, connect and timeout failures are replaced by the local error text;
                // other error codes get no handling beyond the superclass call.
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                    tracker.trackingView("error", "network");
                    wvContent.loadDataWithBaseURL(null, mContext.getString(R.string.sp_common_error1), "text/html", "utf-8" , null);
                }
            }
        });

        // Created on the main thread in onCreate, so runnables posted to it run there; the loader
        // uses it to touch wvContent safely from its own thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // This network work runs off the main thread, fetching the details and then the
                // viewer count in sequence.
                SPVideoInfo video = SPDataManager.get().getVideoInfo(videoID);
                // With no video info there is nothing to share, so the dialog is cancelled and no
                // page loads.
                if (video == null) {
                    mHandler.sendEmptyMessage(0);
                    cancel();
                } else {
                    int userCount = SPDataManager.get().getUserCountForVideo(videoID);
                    video.setViewerCount(userCount);

                    String link = null;
                    String appId = SmartPlatform.get().getSettings().getAppID();

                    // Ids starting with C are split on slashes and need exactly three parts, which
                    // fill the live template as first, third, second: C1/a/b gives C1, b, a. Any
                    // other part count leaves link null.
                    if (videoID.startsWith("C")) {
                        String[] idValue = videoID.split("/");
                        if (idValue.length == 3) {
                            link = String.format(SPShareDialog.LINK_LIVE, idValue[0], idValue[2], idValue[1], appId);
                        }
                    } else {
                        // Other ids use the VOD link when the video has no code, and the clip link
                        // when it has one.
                        if (video.getCode() == null) {
                            link = String.format(SPShareDialog.LINK_VOD, videoID, appId);
                        } else {
                            link = String.format(SPShareDialog.LINK_CLIP, videoID, appId);
                        }
                    }

                    String picture = video.getImgThumb();
                    String name = video.getName();
                    // The caption uses the video's frequency and its duration as rendered by
                    // timeToString; the description uses the viewer count set just above.
                    String caption = String.format(mContext.getString(R.string.sp_facebook_feed_dialog_caption), video.getFrequency(), SPVideoInfo.timeToString(video.getDuration()));
                    String description = String.format(mContext.getString(R.string.sp_facebook_feed_dialog_description), video.getViewerCount());
                    String actions = "";

                    final String url = FacebookOAuth.getFeedDialogURI(appID, callbackURI, link, picture, name, caption, description, actions);

                    // Thread.interrupted() reads and clears the flag that onStop sets; if it is
                    // set, the URL is never loaded.
                    if (!Thread.interrupted()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread through mHandler, as WebView calls
                                // require.
                                wvContent.loadUrl(url);
                            }
                        });
                    }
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

        // Interrupting only sets the flag checked before the load is posted; a URL that has
        // already been posted will still load.
        if (loadThread != null) {
            loadThread.interrupt();
        }
    }

    /**
     * Becomes true only after a callback URL with post_id has been seen, so it is meaningful once
     * the dialog has closed.
     */
    public boolean isSuccess() {
        return isSuccess;
    }
}
