package com.torbezo.zimly;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * The second half of a card flip: at the edge-on moment it hides the side that turned away, shows
 * the other (with the views that go with it) and turns that one in.
 */
public class SwapViews implements Runnable {
	private final boolean mIsFirstView;
	private final View mView1;
	private final View mView2;
	private final View[] mViewList;

	public SwapViews(boolean isFirstView, View view1, View view2) {
		this(isFirstView, view1, view2, null);
	}

	public SwapViews(boolean isFirstView, View view1, View view2, View[] viewList) {
		mIsFirstView = isFirstView;
		mView1 = view1;
		mView2 = view2;
		mViewList = viewList;
	}

	public void run() {
		// With isFirstView, view1 has turned away and view2 comes in; otherwise the reverse.
		View shown = mIsFirstView ? mView2 : mView1;
		View hidden = mIsFirstView ? mView1 : mView2;
		hidden.setVisibility(View.GONE);
		shown.setVisibility(View.VISIBLE);
		if (mViewList != null) {
			for (View view : mViewList) {
				// The extra views show only alongside view2 and go with view1.
				view.setVisibility(mIsFirstView ? View.VISIBLE : View.GONE);
			}
		}
		// It starts edge-on, where the first half ended, and turns back to flat, about the centre
		// of the side now shown.
		Flip3dAnimation rotation = new Flip3dAnimation(mIsFirstView ? -90 : 90, 0,
				shown.getWidth() / 2.0f, shown.getHeight() / 2.0f);
		rotation.setDuration(500);
		// Keeps the final flat transform once the animation ends.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new DecelerateInterpolator());
		shown.startAnimation(rotation);
	}
}
