/*
 * Exit dialog drawn over a dimmed, translucent window with a content text, left and right buttons
 * and an ad view. Whether the ad shows depends on the static sAdVisiblity. While it is AD_NONE,
 * each creation asks the ad server in a background task and reveals the ad only on an "on" answer.
 * The other two states set the visibility directly. Button listeners and content come from the
 * constructor and are applied after the layout is bound.
 */
package com.tortetro.zimly.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.nbpcorp.mobilead.sdk.MobileAdListener;
import com.nbpcorp.mobilead.sdk.MobileAdView;
import com.torbezo.zimly.R;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.network.AdApiConnector;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QuitDialog extends Dialog implements MobileAdListener {
	public static final int AD_NONE = 0;
	public static final int AD_VISIBLE = 1;
	public static final int AD_INVISIBLE = 2;
	
	/**
	 * Shared by all instances; AD_NONE means the visibility has not been settled.
	 */
	public static int sAdVisiblity = AD_NONE;

	private TextView mContentView;
	private Button mLeftButton, mRightButton;
	private TextView mTitleView;
	private View.OnClickListener mLeftClickListener, mRightClickListener;
	
	private int mTitle,mContent;
	
	private MobileAdView adView = null;
	private MyAsyncTask mAsyncTask = null;
	
	/**
	 * Leaves content 0 and both listeners null, so no text or listeners are applied.
	 */
	public QuitDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public QuitDialog(Context context, int title, int content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mTitle = title;
		mContent = content;
		mLeftClickListener = leftListener;
		mRightClickListener = rightListener;
	}
	
	/**
	 * The single listener goes to the left button only; the right button gets none.
	 */
	public QuitDialog(Context context, int title, View.OnClickListener singleListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mTitle = title;
		mLeftClickListener = singleListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// Dims what is behind the dialog to 70 percent.
		lpWindow.dimAmount = (float) 0.7;
		getWindow().setAttributes(lpWindow);
		
		setContentView(R.layout.quit_dialog);
		
		// The ad view starts before its visibility is decided; the background task or the branches
		// below set it afterwards.
		adView = (MobileAdView) findViewById(R.id.adview1);
		adView.setListener(this);
		adView.start();
		
		// setLayout must come before setContent and setClickListener, which use the views it looks
		// up.
		setLayout();
		setContent(mContent);
		setClickListener(mLeftClickListener, mRightClickListener);
		
		// Ask the ad server only while the ad visibility is still unknown
		if(sAdVisiblity == AD_NONE){
			mAsyncTask = new MyAsyncTask(adView);
			mAsyncTask.execute();
		}
		else if(sAdVisiblity == AD_VISIBLE){
			adView.setVisibility(View.VISIBLE);
		}
		else if(sAdVisiblity == AD_INVISIBLE){
			adView.setVisibility(View.GONE);
		}
	}
	
	private void setClickListener(View.OnClickListener left, View.OnClickListener right) {
		// A right listener without a left one is ignored.
		if(left != null && right != null){
			mLeftButton.setOnClickListener(left);
			mRightButton.setOnClickListener(right);
		}
		else if(left != null && right == null){
			mLeftButton.setOnClickListener(left);
		}
	}
	
	private void setContent(int content) {
		// 0 stands for no resource, so the layout's own text is kept.
		if(content != 0){
			mContentView.setText(content);
		}
	}
	
	private void setLayout() {
		mContentView = (TextView) findViewById(R.id.tv_content);
		mLeftButton = (Button) findViewById(R.id.bt_left);
		mRightButton = (Button) findViewById(R.id.bt_right);
	}
	
	private void setTitle(String title){
		mTitleView.setText(title);
	}

	@Override
	public void onReceive(int refresh) {
		if(refresh==0){
			Analytics.sendEvent(Category.AD, Action.AD_REFRESH, "AD_Refresh", 0L);
		}
	}
	
	/**
	 * Fetches the ad settings off the main thread and returns true only when the value chosen for
	 * the device language is exactly "on".
	 */
	public static class MyAsyncTask extends AsyncTask<Void, Void, Boolean>{
    	private View mAdView;
    	
		public MyAsyncTask(View adView) {
			mAdView = adView;
		}

		@Override
		protected Boolean doInBackground(Void... parms) {
			String result = AdApiConnector.getAdInfo();
			// With no server answer the ad view keeps its visibility from the layout.
			if(result == null)
				return false;
			String adValue = null;
			try {
				JSONObject jRoot = new JSONObject(result);
				// A Korean default language reads the Korean key; every other language reads the
				// English key.
				if("ko".equalsIgnoreCase(Locale.getDefault().getLanguage()))
					adValue = jRoot.getString("naver_ko");
				else
					adValue = jRoot.getString("naver_en");
			} catch (JSONException e) {
				
			}
			// A missing key throws JSONException and leaves adValue null, so the result is false;
			// the comparison is case-sensitive, so "ON" also gives false.
			boolean b = (adValue != null && adValue.equals("on")) ? true : false;
			
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Only a true result on a task that was not cancelled shows the ad and logs the
			// display event; false leaves the view as it was.
			if(isCancelled() == false && result){
				mAdView.setVisibility(View.VISIBLE);
				Analytics.sendEvent(Category.AD, Action.AD_DISPLAY, "AD_Display", 0L);
			}
		}
    }
}
