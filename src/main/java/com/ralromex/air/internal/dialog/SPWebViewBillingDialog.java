/*
 * Shows a billing web page inside a dialog and reacts to the URLs it navigates to. The
 * WebViewClient set up in onCreate parses each URL with Uri. A URL whose scheme equals the app ID
 * carries an index and a result code in its path. A success code starts a thread that reports the
 * end of billing and opens a completion dialog through showDialog. URLs on two download hosts
 * store the URL and a file name in fields, and showDialog asks for confirmation before
 * DownloadData fetches the file on a worker thread and opens it as a package. A few other schemes
 * go to the system through ACTION_VIEW.
 */
package com.ralromex.air.internal.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.tortetro.util.ExtendedRunnable;
import com.tortetro.util.HttpUtils;
import com.ralromex.air.R;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class SPWebViewBillingDialog extends SPAbsDialog implements View.OnClickListener {
    /**
     * Ids for showDialog: 0 opens the completion dialog, and any id above 0 opens a download
     * prompt whose text depends on the id.
     */
    private static final int BILLING_SUCCESS = 0;
    private static final int DOWNLOAD = 1;
    private static final int HYUNDAE_DOWNLOAD = 2;

    private View vgProgress;
    private Button btnBack;

    private WebView wvContent;

    private SPGoogleAnalytics tracker;
    private String url;
    private String productName;
    /**
     * resCode and idx keep their last values across navigations, so an app-scheme URL without
     * exactly four path segments re-checks the previous code.
     */
    private String resCode = "";
    private String idx = "";
    private Thread mDownloadThread, mSendThread;
    /**
     * Written in shouldOverrideUrlLoading and read only when the user confirms the download
     * prompt, so the prompt always uses the most recently matched URL and file name.
     */
    private String downloadUrl = "";
    private String fileName = "";

    /**
     * Set to true by the success branch of showDialog and never reset; being public, the owner can
     * read it after the dialog closes.
     */
    public boolean isSucceeded = false;

    /**
     * The cancel listener fires whenever cancel() runs: on the back button with no web history
     * left, on result code "9999", or when the completion dialog is cancelled.
     */
    public SPWebViewBillingDialog(Context context, String url, String productName, OnCancelListener cancelListener) {
        super(context, false);
        setOnCancelListener(cancelListener);
        this.url = url;
        this.productName = productName;
    }

    @Override
    protected void initializeWindowFeature() {
        // Android requires window features to be requested before any content is set, so this line
        // must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sp_dialog_webview_billing);

        super.initializeWindowFeature();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.getPaint().setFakeBoldText(true);
        tvTitle.setText(getWindow().getAttributes().getTitle());
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        vgProgress = findViewById(R.id.vgProgress);

        wvContent = (WebView) findViewById(R.id.wvContent);
        wvContent.setVerticalScrollbarOverlay(true);
        // Starts the page at 90 percent zoom, and the wide viewport below lets the page's viewport
        // width drive layout.
        wvContent.setInitialScale(90);

        WebSettings settings = wvContent.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);

        tracker = SPGoogleAnalytics.get();

        vgProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 로딩중에는 화면 터치 이벤트를 무시한다.
                return true;
            }
        });

        wvContent.setWebChromeClient(new WebChromeClient());
        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri purl = Uri.parse(url);

                String scheme = purl.getScheme();
                String host = purl.getHost();
                List<String> paths = purl.getPathSegments();

                if (paths.size() == 3) {

                }

                super.onPageStarted(view, url, favicon);
                // The overlay is shown on every page start and hidden in onPageFinished; because
                // it consumes touches, the page can't be tapped while loading.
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
                // Only timeout, connect and host-lookup errors replace the page with the localized
                // error HTML; other errors keep the WebView's default behaviour.
                if (errorCode == ERROR_TIMEOUT || errorCode == ERROR_CONNECT
                        || errorCode == ERROR_HOST_LOOKUP) {
                    tracker.trackingView("error", "network");
                    wvContent.loadDataWithBaseURL(null, SPWebViewBillingDialog.this.mContext.getString(R.string.sp_common_error1), "text/html", "utf-8", null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri purl = Uri.parse(url);
                boolean isHandled;

                String scheme = purl.getScheme();
                String host = purl.getHost();
                List<String> paths = purl.getPathSegments();
                if (scheme.equals(SmartPlatform.get().getSettings().getAppID())) {
                    paths = purl.getPathSegments();

                    if (paths.size() == 4) {
                        resCode = paths.get(3);
                        idx = paths.get(2);
                    }
                    // Returning true keeps the WebView from trying to load the app-scheme URL,
                    // whatever the result code.
                    isHandled = true;

                    if (resCode.equals("0000")) {
                        // The report runs on its own thread, so shouldOverrideUrlLoading, which is
                        // called on the UI thread, returns without waiting; the runnable reads the
                        // code and idx from params in constructor order.
                        mSendThread = new Thread(new ExtendedRunnable(resCode, idx) {
                            @Override
                            public void run() {
                                String resCode = (String) params[0];
                                String idx = (String) params[1];
                                SPDataManager.get().sendBillingEnd(resCode, idx);
                            }
                        });
                        mSendThread.start();
                        // The completion dialog opens at once and doesn't wait for the report
                        // thread to finish.
                        showDialog(BILLING_SUCCESS);

                    } else if (resCode.equals("9999")) {
                        SPWebViewBillingDialog.this.cancel();
                    }

                } else if ("vguardcheck".equals(scheme)) {
                    // For this scheme, returning true if the given package is installed stops the
                    // load, and returning false lets the WebView load the URL.
                    isHandled = checkedPackage("kr.co.shiftworks.vguardweb");
                } else if ("mobileservice.v3webhard.com".equals(host) || "ansimclick.hyundaicard.com".equals(host)) {
                    // Returning false lets the WebView go on loading these hosts, while the path
                    // decides which prompt appears. For example, the segments [x, v3mobileplus,
                    // f.apk] set fileName to "f.apk" and choose DOWNLOAD.
                    isHandled = false;

                    downloadUrl = url;
                    if ("v3mobileplus".equals(paths.get(1))) {
                        fileName = paths.get(2);
                        showDialog(DOWNLOAD);
                    } else if ("droidx".equals(paths.get(0))) {
                        fileName = paths.get(1);
                        showDialog(HYUNDAE_DOWNLOAD);
                    }
                } else if ("droidxantivirus".equals(scheme) || "ahnlabv3mobile".equals(scheme)
                        || "market".equals(scheme) || "vguardstart".equals(scheme)) {
                    // If no app can handle the intent, startActivity throws, the exception is
                    // caught, and handling falls back to the default.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        mContext.startActivity(i);
                        isHandled = true;
                    } catch (final Exception e) {
                        e.printStackTrace();
                        isHandled = super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    // The default WebViewClient returns false here, so the WebView loads any other
                    // URL in place.
                    isHandled = super.shouldOverrideUrlLoading(view, url);
                }
                return isHandled;
            }
        });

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

    private void showDialog(final int id) {
        if (id == BILLING_SUCCESS) {
            isSucceeded = true;
            // Cancelling the completion dialog cancels this dialog too, so after a success the
            // owner's cancel listener runs once that dialog closes.
            SPBillingCompleteDialog billingdialog = new SPBillingCompleteDialog(mContext, productName, new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SPWebViewBillingDialog.this.cancel();
                }
            });
            billingdialog.show();
        } else if (id > 0) {
            String title = "";
            if (id == HYUNDAE_DOWNLOAD) {
                title = mContext.getString(R.string.sp_dialog_billing_vaccine_hyundae_download);
            } else if (id == DOWNLOAD) {
                title = mContext.getString(R.string.sp_dialog_billing_vaccine_download);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(title);
            // Only the positive button starts the download; dismissing the prompt any other way
            // downloads nothing.
            builder.setPositiveButton(mContext.getString(R.string.sp_common_complet), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DownloadData(downloadUrl, fileName);
                }
            }).show();
        }
    }

    @Override
    public void onClick(View v) {
        // The back button walks back through web history first and closes the dialog only when
        // there is no page to go back to.
        if (wvContent.canGoBack()) {
            wvContent.goBack();
        } else {
            cancel();
        }
    }

    public void DownloadData(String downloadUrl, String fileName) {
        String download = downloadUrl;
        String file = fileName;
        mDownloadThread = new Thread(new ExtendedRunnable(download, file) {
                    @Override
                    public void run() {
                        try {
                            // The target folder is the app's cache/apk directory under external
                            // storage, and mkdirs creates any missing parents.
                            String path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + SmartPlatform.get().getApplicationContext().getPackageName() + "/cache/apk/";
                            File file = new File(path);
                            if (!file.exists()) {
                                file.mkdirs();
                            }

                            File outputFile = new File(path, (String) params[1]);
                            // The file name comes from a URL segment, so its canonical path must
                            // stay inside the folder. For example, "../x.apk" resolves outside it,
                            // and the thread returns without downloading.
                            if (!outputFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                                return;
                            }
                            InputStream is = HttpUtils.requestGet((String) params[0], 0);
                            FileOutputStream fos = new FileOutputStream(outputFile);
                            int totalSize = 0;
                            byte[] buffer = new byte[1024];
                            int bufferLength = 0;
                            // Copies in 1024-byte chunks until read returns 0 or -1.
                            while ((bufferLength = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, bufferLength);
                                totalSize += bufferLength;
                            }
                            fos.close();

                            File downFile = outputFile;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The package-archive MIME type asks the system to open the saved file
                            // as an installable package.
                            intent.setDataAndType(Uri.fromFile(downFile), "application/vnd.android.package-archive");
                            mContext.startActivity(intent);
                        } catch (Exception ex) {//ignore
                        }
                    }
                }
        );
        mDownloadThread.start();
    }

    private boolean checkedPackage(String pkgName) {
        // GET_UNINSTALLED_PACKAGES also lists apps that were removed but kept their data, and the
        // loop does a linear search by exact package name.
        List<ApplicationInfo> mInstalledPkgList = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

        for (ApplicationInfo applicationInfo1 : mInstalledPkgList) {
            if (applicationInfo1.packageName.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }
}
