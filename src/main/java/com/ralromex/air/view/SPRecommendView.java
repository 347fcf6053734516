/*
 * Embeds a WebView-based recommendation page as a component view. onCreate builds the layout,
 * configures the WebView and installs its clients, and the loadView methods then fetch a page. A
 * progress overlay is shown while a page loads and hidden when it finishes, at which point any
 * registered OnViewLoadedListener is notified. Navigations go first to CustomURL with the app ID
 * read in onCreate, and timeout, connect and host-lookup failures are tracked in analytics and
 * replaced by a bundled error page. onCreate must run before any loadView call, since it sets the
 * WebView and tracker those methods use.
 */
package com.ralromex.air.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ralromex.air.R;
import com.ralromex.air.common.Constant;
import com.ralromex.air.common.CustomURL;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.view.SPAbsComponentView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public final class SPRecommendView extends SPAbsComponentView {

	/**
	 * Target codes accepted by loadView(int); any other value loads nothing.
	 */
	public static final int TARGET_VIDEO = 0;
	public static final int TARGET_APP   = 1;
	
	public interface OnViewLoadedListener {
		void onViewLoaded();
	}
	
	private Context mContext;
	private String mAppID;
	
	private SPGoogleAnalytics tracker;
	
	private View vgProgress;
	private WebView wvContent;		
	
	/**
	 * Becomes true as soon as a load is requested in loadView, not when the page finishes; only
	 * onCreate sets it back to false.
	 */
	private boolean isLoaded;
	private Thread mAuthThread;
	/**
	 * May be null; when set it is called from onPageFinished after every completed page load.
	 */
	private OnViewLoadedListener onViewLoadedListener;
	
	public SPRecommendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public SPRecommendView(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	public void onCreate(Context context) {
	    // Read once here and captured by the URL handler below, so later changes to the settings
	    // are not seen by this view.
	    this.mAppID = SmartPlatform.get().getSettings().getAppID();
		
	    View contentView = View.inflate(context, R.layout.sp_view_webview, null);
        vgProgress = contentView.findViewById(R.id.vgProgress);
        wvContent = (WebView)contentView.findViewById(R.id.wvContent);
        wvContent.setVerticalScrollbarOverlay(true);
        
        WebSettings settings = wvContent.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
       
        // 로딩 중에는 터치 입력을 가로챈다.
        vgProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every event keeps taps from passing through the overlay to the WebView
                // underneath.
                return true;
            }
        });
        
        
        
        this.tracker = SPGoogleAnalytics.get();
        
        wvContent.setWebChromeClient(new WebChromeClient() {
		    });
        
        //Webview를 이용해서 웹페이지를 로드한다.
        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	
            	// CustomURL reports whether it handled the URL itself; true stops the WebView from
            	// loading it.
            	boolean rt = new CustomURL().doCustomURL(mContext,view,url,mAppID);
        		Log.d("SP", "shouldOverrideUrlLoading_url:"+url);
                
            	if(rt){
            		return true;
            	}else{
                    // 이외의 주소에 대해서는 안드로이드 시스템에서 직접 처리하도록 넘김
                    return super.shouldOverrideUrlLoading(view, url);
                }
                
            }
            
            /*
             * (non-Javadoc)
             * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
             * @desc
             *    loadUrl 함수로 페이지 호출 시, 페이지 로딩을 시작하면서 실행되는 메소드
             */
            @Override
			public void onPageStarted(WebView view, String url,	Bitmap favicon) {
            	super.onPageStarted(view, url, favicon);
            	Log.d("SP", "onPageStarted:"+url);
            	// Shows the overlay, which also blocks touches until onPageFinished hides it
            	// again.
            	vgProgress.setVisibility(View.VISIBLE);
            }
        	
        	/*
        	 * (non-Javadoc)
             * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
             * @desc
        	 *    loadUrl 함수로 페이지 호출 시 페이지 로딩이 완료 되면 실행되는 메소드
        	 */
        	@Override
    		public void onPageFinished(WebView view, String url) {
    			super.onPageFinished(view, url);
    			vgProgress.setVisibility(View.GONE);
    			
    			// The listener is notified before the page-dump script below is run.
    			if(onViewLoadedListener != null){
    			    onViewLoadedListener.onViewLoaded();
    			}
    			//--- JS 적용
    			view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
    		}
        	
            /*
             *  (non-Javadoc)
             * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
             * @desc
             *    WebView의 ERROR가 발생한 경우 실행되는 메소드.
             *    errorCode에 따라 '네트워크 에러 처리'를 해준다.
             */
            @Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				// -8, -6 and -2 are WebViewClient's ERROR_TIMEOUT, ERROR_CONNECT and
				// ERROR_HOST_LOOKUP; other error codes are neither tracked nor replaced.
				if(errorCode == -8 || errorCode == -6 || errorCode == -2){ 
				    tracker.trackingView("error", "network");
					// With a null base URL, the localized error string is shown as inline HTML in
					// place of the failing page.
					wvContent.loadDataWithBaseURL(null, mContext.getString(R.string.sp_common_error1), "text/html", "utf-8", null);
				}
			}
        });
        
        // The inflated layout fills this view in both directions.
        addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    
	    // A freshly created view reports not loaded until loadView is called.
	    this.isLoaded = false;
	}

	/**
	 * Splits the given markup into lines and logs each one under the HTML tag; an IOException from
	 * the in-memory reader is only printed.
	 */
	class MyJavaScriptInterface {
    	public void showHTML(String html) {
    		BufferedReader reader = new BufferedReader(new StringReader(html));
    		
    		String subString = null;
    		try {
    			while ((subString = reader.readLine()) != null) {
    				Log.d("HTML", subString);
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		}

    	}
    }
	
	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
	}
	
	private void loadView(String url){
		wvContent.loadUrl(url);
		// Marked immediately after the request, so isLoaded is true even while the page is still
		// loading or if it later fails.
		this.isLoaded = true;
	}

	public void loadView(int target){
		// Example: TARGET_APP records ("recommend", "app") and then loads
		// Constant.getRecommAppPage(); an unknown value skips both steps and leaves isLoaded
		// unchanged.
		switch(target){
		case TARGET_VIDEO:
		    tracker.trackingView("recommend", "video");
			loadView(Constant.getRecommVodPage());
			break;

		case TARGET_APP:
		    tracker.trackingView("recommend", "app");
			loadView(Constant.getRecommAppPage());
			break;
		}
	}
	
	/**
	 * Loads the given string as a URL directly, with no analytics tracking, and marks the view
	 * loaded.
	 */
	public void loadViewString(String target){
	    loadView(target);
	}
	
	public boolean isLoaded() {
		return this.isLoaded;
	}
	
	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setOnViewLoadedListener(OnViewLoadedListener listener){
		this.onViewLoadedListener = listener;
	}
}
