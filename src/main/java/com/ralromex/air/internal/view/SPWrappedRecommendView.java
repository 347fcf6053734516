/*
 * Holds two recommendation views stacked in one frame, one for videos and one for apps, and
 * switches between them with two radio buttons. onCreate inflates the layout, builds both views
 * and shows the video one. setDisplayedChild hides the other view, loads the shown one only on its
 * first display, and checks the matching button. The lifecycle hooks do nothing.
 */
package com.ralromex.air.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.ralromex.air.R;
import com.ralromex.air.view.SPRecommendView;

public class SPWrappedRecommendView extends SPAbsComponentView implements View.OnClickListener { 
    /**
     * Each constant both selects a view and is passed to its loadView.
     */
    public static final int TARGET_VIDEO = 0;
	public static final int TARGET_APP = 1;
	
	private RadioButton rbVideo;
	private RadioButton rbApp;
	private View contentView;
	private SPRecommendView spRecommendedVideoView;
	private SPRecommendView spRecommendedAppView;
	
	public SPWrappedRecommendView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SPWrappedRecommendView(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Context context) {
		contentView = View.inflate(context, R.layout.sp_view_recommend, null);
		addView(contentView);
		
		rbVideo = (RadioButton)contentView.findViewById(R.id.rbVideo);
		rbApp = (RadioButton)contentView.findViewById(R.id.rbApp);
		
		rbVideo.setOnClickListener(SPWrappedRecommendView.this);
		rbApp.setOnClickListener(SPWrappedRecommendView.this);
	    ((RadioButton)contentView.findViewById(R.id.rbApp)).getPaint().setFakeBoldText(true);
	    ((RadioButton)contentView.findViewById(R.id.rbVideo)).getPaint().setFakeBoldText(true);
		
		
		FrameLayout vgWebViews = (FrameLayout)contentView.findViewById(R.id.vgWebViews);
		
		// These fields are set only here, so setDisplayedChild needs onCreate to have run first.
		spRecommendedVideoView = new SPRecommendView(context);
		spRecommendedAppView = new SPRecommendView(context);
		vgWebViews.addView(spRecommendedVideoView);
		vgWebViews.addView(spRecommendedAppView);
		
		setDisplayedChild(TARGET_VIDEO);
	}
	
	@Override
	public void onResume(){
		
	}

	@Override
	public void onPause(){
		
	}


	@Override
	public void onDestroy(){
		
	}
	
	/**
	 * Any value other than TARGET_VIDEO selects the app view, so 5 shows apps.
	 */
	public void setDisplayedChild(int whichChild){
		if(whichChild == TARGET_VIDEO){
			spRecommendedAppView.setVisibility(View.INVISIBLE);
			spRecommendedVideoView.setVisibility(View.VISIBLE);
			// The isLoaded check keeps a switch back from loading the view again.
			if(!spRecommendedVideoView.isLoaded()) spRecommendedVideoView.loadView(TARGET_VIDEO);
			rbVideo.setChecked(true);
		} else {
			spRecommendedVideoView.setVisibility(View.INVISIBLE);
			spRecommendedAppView.setVisibility(View.VISIBLE);
			if(!spRecommendedAppView.isLoaded()) spRecommendedAppView.loadView(TARGET_APP);
			rbApp.setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks from other views are ignored.
		if(v.getId() == R.id.rbVideo){
			setDisplayedChild(TARGET_VIDEO);
		} else if(v.getId() == R.id.rbApp){
			setDisplayedChild(TARGET_APP);
		}
	}

	

}
