/*
 * Animation listener that posts a SwapViews task for the two views it holds once an animation
 * ends. Without a view list, the task is posted every time. With a list, it is posted only when
 * view1's visibility matches the direction flag: visible when the flag is true, gone when it is
 * false.
 */
package com.torbezo.zimly;

import android.view.View;
import android.view.animation.Animation;

public class DisplayNextView implements Animation.AnimationListener {

    /**
     * 모션 애니메이션에 필요한 데이터
     */
    private boolean mCurrentView;
    View view1;
    View view2;

    View viewList[];

    public DisplayNextView(boolean isSecondAnim, View view1, View view2) {
        mCurrentView = isSecondAnim;
        this.view1 = view1;
        this.view2 = view2;
        this.viewList = null;
    }

    public DisplayNextView(boolean isSecondAnim, View view1, View view2, View[] viewList) {
        mCurrentView = isSecondAnim;
        this.view1 = view1;
        this.view2 = view2;
        this.viewList = viewList;
    }


    public void onAnimationStart(Animation animation) {

    }

    public void onAnimationEnd(Animation animation) {
        if (this.viewList != null) {
            if (mCurrentView && view1.getVisibility() == View.VISIBLE) {
                // Posting runs the swap on view1's UI thread after this callback returns, not
                // inside it.
                view1.post(new SwapViews(mCurrentView, view1, view2, viewList));
            } else if (!mCurrentView && view1.getVisibility() == View.GONE) {
                view1.post(new SwapViews(mCurrentView, view1, view2, viewList));
            }
        } else {
            view1.post(new SwapViews(mCurrentView, view1, view2));
        }
    }

    public void onAnimationRepeat(Animation animation) {

    }
}
