/*
 * Shows a video's detail page in a WebView that has JavaScript and DOM storage enabled. The id
 * chooses the page: an id not starting with 'C' is a single video, while one starting with 'C'
 * must split on '/' into exactly three parts. An empty id, or a 'C' id that does not split into
 * three parts, shows a local error page instead. Links first go to CustomURL, and network failures
 * replace the page with a local error message.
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
import com.ralromex.air.common.Constant;
import com.ralromex.air.common.CustomURL;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.internal.SPGoogleAnalytics;

public class SPVideoDetailDialog extends SPAbsDialog
{
	private WebView wvContent;
	private View vgProgress;
			
	private SPAbsDialog mDialog;
	private SPGoogleAnalytics tracker;
	
	private String videoID;
	private String mAppID;
	
	public SPVideoDetailDialog(Context context, DialogInterface.OnCancelListener cancelListener, String videoID)
	{
		super(context, cancelListener);
		this.videoID = videoID;
	}
	
	public SPVideoDetailDialog(Context context, String videoID)
	{
		super(context);
		this.videoID = videoID;
	}
	
	@Override
	protected void initializeWindowFeature()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_webview);
		
		super.initializeWindowFeature();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		// A plain reference to this dialog, which the WebViewClient passes to CustomURL.
		mDialog = this;
		
		SmartPlatform smartPlatform = SmartPlatform.get();
		mAppID = smartPlatform.getSettings().getAppID();
		
		//Title
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setVisibility(View.GONE);
		
		//Contents
		vgProgress = findViewById(R.id.vgProgress);
		wvContent  = (WebView)findViewById(R.id.wvContent);
		wvContent.setVerticalScrollbarOverlay(true);

		WebSettings settings = wvContent.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		tracker = SPGoogleAnalytics.get();
		tracker.trackingView("videodetail", null);
		
		// The overlay consumes every touch, so the page cannot be used while it is loading.
		vgProgress.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		//Web ChromeClient
		wvContent.setWebChromeClient(new WebChromeClient());
		wvContent.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				//커스텀 URL처리
				boolean result = new CustomURL().doCustomURL(mDialog, mContext, view, url, mAppID);
				// A link CustomURL handles is consumed; any other link falls back to the default
				// WebViewClient behaviour.
				return result ? true : super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{				
				super.onPageStarted(view, url, favicon);
				
				vgProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				vgProgress.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int err, String desc, String irl) {
				super.onReceivedError(view, err, desc, irl);
						
				// Only timeout, connect and host-lookup errors swap in the local error page; any
				// other error leaves whatever the WebView shows.
				if( err == WebViewClient.ERROR_TIMEOUT 
					|| err == WebViewClient.ERROR_CONNECT 
					|| err == WebViewClient.ERROR_HOST_LOOKUP) 
				{
					tracker.trackingView("error", "network");
					wvContent.loadDataWithBaseURL(null, mContext.getString(R.string.sp_common_error1), "text/html", "utf-8", null);
					return;
				}
			}
		});
		
		
		//Load URL
		boolean isError = false; 
		if (videoID == null || videoID.length() < 1) {
			isError = true;
		} else {
			if (videoID.charAt(0) != 'C') {
				wvContent.loadUrl(Constant.getDetailPage(videoID));
			} else {
				// An id such as "Cx/y/z" yields three parts, which go to the three-argument detail
				// page.
				String[] spit = videoID.split("/");
				if (spit.length != 3) {
					isError = true;
				} else {
					wvContent.loadUrl(Constant.getDetailPage(spit[0], spit[1], spit[2]));
				}
			}
		}
		
		if(isError) {			
			wvContent.loadDataWithBaseURL(null, mContext.getString(R.string.sp_viewer_dialog_error), "text/html", "utf-8", null);
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
}
