/*
 * Stacks four information layers (viewer, video info, my info, post) at the bottom center of one
 * RelativeLayout, all hidden at creation, and switches among them. showInfoLayer shows one layer
 * for a video id, dismisses the other three and records it in mCurrentTarget. dismissInfoLayer
 * hides the layers named in a bit mask and clears their bits from that field.
 * onConfigurationChanged and refreshData forward to layers, and setOnDialogShowListener hands one
 * listener to two of them. Every constructor calls init, so the layer fields are set before any
 * other method runs.
 */
package com.ralromex.air.internal.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ralromex.air.R;

public class SPInfoLayerGroup extends RelativeLayout {
	/**
	 * Targets are distinct powers of two, so dismissInfoLayer can take several ORed together:
	 * TARGET_VIEWER | TARGET_POST = 9 dismisses both. showInfoLayer accepts only a single value.
	 */
	public final static int TARGET_VIEWER = 1;
	public final static int TARGET_VIDEO_INFO = 2;
	public final static int TARGET_MY_INFO = 4;
	public final static int TARGET_POST = 8;

	public interface InfoLayerListener {
		public void onDialogShow();
	}

	private SPViewerLayer cvViewer;
	private SPVideoInfoLayer cvVideoInfo;
	private SPMyInfoLayer cvMyInfo;
	private SPPostLayer cvPost;

	/**
	 * Holds the target last passed to showInfoLayer, or 0 before any show and after that target is
	 * dismissed; onConfigurationChanged forwards only to this layer.
	 */
	private int mCurrentTarget;

	public SPInfoLayerGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SPInfoLayerGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SPInfoLayerGroup(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		mCurrentTarget = 0;

		Resources resources = context.getResources();
		// getDimension returns pixels as a float; rounding gives the int sizes LayoutParams needs.
		// The viewer and my-info layers use the small height, and my-info also the small width.
		int width = Math.round(resources.getDimension(R.dimen.spInfoLayerWidth));
		int widthSmall = Math.round(resources.getDimension(R.dimen.spInfoLayerWidthSmall));
		int height = Math.round(resources.getDimension(R.dimen.spInfoLayerHeight));
		int heightSmall = Math.round(resources.getDimension(R.dimen.spInfoLayerHeightSmall));

		RelativeLayout.LayoutParams lpViewer = new RelativeLayout.LayoutParams(width, heightSmall);
		RelativeLayout.LayoutParams lpVideoInfo = new RelativeLayout.LayoutParams(width, height);
		RelativeLayout.LayoutParams lpMyInfo = new RelativeLayout.LayoutParams(widthSmall, heightSmall);
		RelativeLayout.LayoutParams lpPost = new RelativeLayout.LayoutParams(width, height);

		// All four layers share bottom-center anchoring, so they overlap in one spot and
		// visibility alone decides which is seen.
		lpViewer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpViewer.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpVideoInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpVideoInfo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpMyInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpMyInfo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpPost.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpPost.addRule(RelativeLayout.CENTER_HORIZONTAL);

		cvViewer = new SPViewerLayer(context);
		cvVideoInfo = new SPVideoInfoLayer(context);
		cvMyInfo = new SPMyInfoLayer(context);
		cvPost = new SPPostLayer(context);

		// Starting GONE keeps the group empty on screen until showInfoLayer picks a layer.
		cvViewer.setVisibility(GONE);
		cvVideoInfo.setVisibility(GONE);
		cvMyInfo.setVisibility(GONE);
		cvPost.setVisibility(GONE);

		addView(cvViewer, lpViewer);
		addView(cvVideoInfo, lpVideoInfo);
		addView(cvMyInfo, lpMyInfo);
		addView(cvPost, lpPost);
	}

	public void onConfigurationChanged(int orientation) {
		// With mCurrentTarget at 0 no case matches, and no layer is told about the change.
		switch (mCurrentTarget) {
		case TARGET_VIEWER:
			cvViewer.onConfigurationChanged(orientation);
			break;
		case TARGET_VIDEO_INFO:
			cvVideoInfo.onConfigurationChanged(orientation);
			break;
		case TARGET_MY_INFO:
			cvMyInfo.onConfigurationChanged(orientation);
			break;
		case TARGET_POST:
			cvPost.onConfigurationChanged(orientation);
			break;
		}
	}

	public void refreshData() {
		cvViewer.refreshData();
	}

	/**
	 * 지정한 서브 레이어를 표시한다. 다른 서브 레이어는 감추어진다.
	 * 
	 * @param target
	 *            레이어 타겟
	 */
	public void showInfoLayer(String videoId, int target) {
		// A value that matches no single target, such as 3, shows nothing and leaves every layer
		// and mCurrentTarget as they were.
		switch (target) {
		case TARGET_VIEWER:
			cvViewer.show(videoId);
			cvVideoInfo.dismiss();
			cvMyInfo.dismiss();
			cvPost.dismiss();
			mCurrentTarget = target;
			break;
		case TARGET_VIDEO_INFO:
			cvVideoInfo.show(videoId);
			cvViewer.dismiss();
			cvMyInfo.dismiss();
			cvPost.dismiss();
			mCurrentTarget = target;
			break;
		case TARGET_MY_INFO:
			cvMyInfo.show(videoId);
			cvViewer.dismiss();
			cvVideoInfo.dismiss();
			cvPost.dismiss();
			mCurrentTarget = target;
			break;
		case TARGET_POST:
			cvPost.show(videoId);
			cvViewer.dismiss();
			cvVideoInfo.dismiss();
			cvMyInfo.dismiss();
			mCurrentTarget = target;
			break;
		}
	}

	/**
	 * 지정한 서브 레이어를 감춘다.
	 * 
	 * @param target
	 *            레이어 타겟
	 */
	public void dismissInfoLayer(int target) {

		// Each bit is tested on its own and cleared from mCurrentTarget. For example, with
		// mCurrentTarget 2 and target 3, 2 & ~1 stays 2 and 2 & ~2 gives 0, so later orientation
		// changes reach no layer.
		if ((target & TARGET_VIEWER) == TARGET_VIEWER) {
			cvViewer.dismiss();
			mCurrentTarget &= ~TARGET_VIEWER;
		}
		if ((target & TARGET_VIDEO_INFO) == TARGET_VIDEO_INFO) {
			cvVideoInfo.dismiss();
			mCurrentTarget &= ~TARGET_VIDEO_INFO;
		}
		if ((target & TARGET_MY_INFO) == TARGET_MY_INFO) {
			cvMyInfo.dismiss();
			mCurrentTarget &= ~TARGET_MY_INFO;
		}
		if ((target & TARGET_POST) == TARGET_POST) {
			cvPost.dismiss();
			mCurrentTarget &= ~TARGET_POST;
		}
	}

	/**
	 * Only the post and viewer layers receive the listener; the video-info and my-info layers are
	 * given none here.
	 */
	public void setOnDialogShowListener(InfoLayerListener onDialogShowListener) {
		cvPost.setListener(onDialogShowListener);
		cvViewer.setListener(onDialogShowListener);
	}

}
