/*
 * Configures a caller-supplied WebView for JavaScript and DOM storage, routes its navigations
 * through CustomURL with the app ID, and loads a URL that carries an appkey parameter. Each
 * loadUrl call reinstalls the clients and overwrites the stored activity and app ID, so the latest
 * call wins.
 */
package com.ralromex.air.viewer;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralromex.air.common.CustomURL;
import com.ralromex.air.core.SmartPlatform;

public class TvingAirWebView {

	private Activity mContext;
	private String mAppID;

	public void loadUrl(String url, Activity context, WebView wv) {

		this.mContext = context;
		this.mAppID = SmartPlatform.get().getSettings().getAppID();
		
		wv.setVerticalScrollbarOverlay(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);

		
	    wv.setWebChromeClient(new WebChromeClient() {
		    });

	    // Webview를 이용해서 웹페이지를 로드한다.
	    wv.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	
	        	// Reads the fields when a navigation happens, so a later loadUrl call on the same
	        	// instance changes what earlier configured views pass.
	        	boolean rt = new CustomURL().doCustomURL(mContext,view,url,mAppID);
	    		
	        	if(rt){
	        		return true;
	        	}else{
	                // 이외의 주소에 대해서는 안드로이드 시스템에서 직접 처리하도록 넘김
	                return super.shouldOverrideUrlLoading(view, url);
	            }
		        
	        }
        });

		// appkey 파라미터가 없으면 앱 ID를 붙인다.
		if(url.indexOf("appkey") < 0){
			// Example: "page?x=1" gets "&appkey=" plus the ID, while "page" gets "?appkey=" plus
			// the ID; the check above matches "appkey" anywhere in the string.
			url += (url.indexOf("?") > 0 ? "&appkey=" : "?appkey=");
			url += mAppID;
		}
		
        wv.loadUrl(url);
	}
}
