package com.torbezo.lib.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.torbezo.lib.util.DebugLogger;

/**
 * Turns list scroll callbacks and touch gestures into boundary events: hitting the top or bottom,
 * dragging past it, progress toward the threshold, and cancellation.
 */
public class ListViewBoundaryDetector implements OnScrollListener {
    /*
     * Be aware that there is no event for when the boundary is changed to leave.
     * For instance, without any scrolling events, if the list items are cleared so that we
     * cannot scroll any more then the state of our mIsOnTopBoundary/mIsOnBottomBoundary remains
     * at true or false. If only the direction of the scrolling change from up to down or vise versa
     * without leaving boundary, it's also the same.
     */
     
    private boolean mIsOnTopBoundary = false;
    private boolean mIsOnBottomBoundary = false;
    
    /**
     * False means a boundary was just hit and the next drag toward it must still record the start
     * position of the bounded drag.
     */
    private boolean mIsTopBoundEventResolved = true;
    private boolean mIsBottomBoundEventResolved = true;
    /**
     * Set once a threshold is hit, so further drags report nothing until the list goes idle again.
     */
    private boolean mIsDraggingEventResolved = false;
    
    /**
     * Distance in pixels a bounded drag must exceed to fire a threshold event.
     */
    private int mThreshold = 300;
    
    private OnListViewBoundaryEventListener mListener;
    
    /**
     * One below SCROLL_STATE_IDLE, so the first idle state counts as a change from a non-idle
     * state.
     */
    private int mLastScrollState = OnScrollListener.SCROLL_STATE_IDLE - 1;
    
    public ListViewBoundaryDetector(Context context, ListView lv) {
        // Replaces any scroll and touch listener already set on the list.
        lv.setOnScrollListener(this);
        
        final GestureDetector detector = new GestureDetector(context, mOnGestureListener);
        
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The gesture detector's result is returned, and its onScroll always returns
                // false, so the list still handles the touches itself.
                return detector.onTouchEvent(event);
            }
        });
    }
    
    private final SimpleOnGestureListener mOnGestureListener = new SimpleOnGestureListener() {
        private float mBoundedScrollStartPosition;
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(mIsDraggingEventResolved) {
                DebugLogger.d("DEBUG", "dragging event is already resolved");
            } else {
                DebugLogger.d("DEBUG", "distanceY " + distanceY);
                // Negative distanceY means the finger moves down, pulling past the top; positive
                // means pulling past the bottom.
                if(!mIsTopBoundEventResolved && distanceY < 0) {
                    DebugLogger.d("DEBUG", "saving start point");
                    /*
                     * We should save mBoundedScrollStartPosition here. Otherwise the threshold of bounded
                     * scrolling will include those drag before the actual top bounding.
                     */
                    mBoundedScrollStartPosition = e2.getY();
                    mIsTopBoundEventResolved = true;
                } else if(!mIsBottomBoundEventResolved && distanceY > 0) {
                    DebugLogger.d("DEBUG", "saving start point");
                    /*
                     * We should save mBoundedScrollStartPosition here. Otherwise the threshold of bounded
                     * scrolling will include those drag before the actual bottom bounding.
                     */
                    mBoundedScrollStartPosition = e2.getY();
                    mIsBottomBoundEventResolved = true;
                }
                
                DebugLogger.d("DEBUG", "is on top? " + mIsOnTopBoundary);
                if(mIsOnTopBoundary) {
                    // Scrolling back toward the content cancels the bounded drag; the resolved
                    // flag is set only when a listener exists.
                    if(distanceY > 0) {
                        if(mListener != null) {
                            mListener.onBoundedScrollCanceled();
                            mIsTopBoundEventResolved = true;
                            
                            DebugLogger.d("DEBUG", "canceling drag event " +
                            "because of the direction of scrolling");
                        }
                    } else {
                        // Measured from the saved start, so 450 px of drag with the default 300
                        // threshold fires onTopThresholdHit, while 150 px reports a rate of 0.5.
                        float distance = Math.abs(e2.getY() - mBoundedScrollStartPosition);
                        DebugLogger.d("DEBUG", "distance is " + distance);
                        if(distance > mThreshold) {
                            if(mListener != null) {
                                mListener.onTopThresholdHit();
                            }
                            mIsDraggingEventResolved = true;
                        } else {
                            if(mListener != null) {
                                mListener.onBoundedScrollDistanceChanged(distance/(float)mThreshold);
                            }
                        }
                    }
                } else if(mIsOnBottomBoundary) {
                    if(distanceY < 0) {
                        if(mListener != null) {
                            mListener.onBoundedScrollCanceled();
                            mIsBottomBoundEventResolved = true;
                            
                            DebugLogger.d("DEBUG", "canceling drag event " +
                            "because of the direction of scrolling");
                        }
                    } else {
                        float distance = Math.abs(e2.getY() - mBoundedScrollStartPosition);
                        DebugLogger.d("DEBUG", "distance is " + distance);
                        if(distance > mThreshold) {
                            if(mListener != null) {
                                mListener.onBottomThresholdHit();
                            }
                            mIsDraggingEventResolved = true;
                        } else {
                            if(mListener != null) {
                                mListener.onBoundedScrollDistanceChanged(distance/(float)mThreshold);
                            }
                        }
                    }
                }
            }
            
            return false;
        }
    };

    @Override
    public void onScroll(AbsListView lv, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // sanity check
        if(lv.getChildCount() == 0) {
            return;
        }
        
        boolean isOnTop;
        // The top counts as reached only when the first row is fully shown, not merely partly
        // visible.
        if(lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= 0) {
            isOnTop = true;
        } else {
            isOnTop = false;
        }
        
        boolean isOnBottom;
        // Needs an adapter, since getAdapter() is read without a null check.
        if(lv.getLastVisiblePosition() == (lv.getAdapter().getCount() - 1) &&
                lv.getChildAt(lv.getChildCount() - 1).getBottom() <= lv.getHeight()) {
            isOnBottom = true;
            
            DebugLogger.d("DEBUG", "on bottom boundary");
        } else {
            isOnBottom = false;
        }
        
        // Similar to ACTION_DOWN
        if(!mIsOnTopBoundary && isOnTop) {
            DebugLogger.d("DEBUG", "top hit");
            if(mListener != null) {
                mListener.onTopHitStarted();
            }
            
            DebugLogger.d("DEBUG", "mIsBoundEventResolved is set because of top hit");
            mIsTopBoundEventResolved = false;
        }
        
        if(!mIsOnBottomBoundary && isOnBottom) {
            DebugLogger.d("DEBUG", "bottom hit");
            if(mListener != null) {
                mListener.onBottomHitStarted();
            }
            
            mIsBottomBoundEventResolved = false;
        }
        
        mIsOnTopBoundary = isOnTop;
        mIsOnBottomBoundary = isOnBottom;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // Similar to ACTION_UP or ACTION_CANCEL
            if(mLastScrollState !=  OnScrollListener.SCROLL_STATE_IDLE
                    && mListener != null && !mIsDraggingEventResolved) {
                mListener.onBoundedScrollCanceled();
            }
            
            mIsDraggingEventResolved = false;
            /*
             * Consider this situation -
             * onScrollStateChanged() is called with SCROLL_STATE_IDLE and onScroll() is called before that.
             * In this case, we lose the consecutive ACTION_DOWN event and sometimes thus ACTION_UP or
             * ACTION_CANCEL can be never triggered. Eventually, mIsBoundEventResolved is
             * still set to false in this situation. At the next time we scroll the list and
             * drag it to the either top or bottom boundary, we can determine the bounded
             * scrolling event with the prior value of mIsBoundEventResolved.
             */
            mIsTopBoundEventResolved = false;
            mIsBottomBoundEventResolved = false;
        }
        
        mLastScrollState = scrollState;
    }
    
    public void setOnListViewBoundaryEventListener(OnListViewBoundaryEventListener listener) {
        mListener = listener;
    }
    
    public int getThreshold() {
        return mThreshold;
    }
    
    /**
     * The threshold is used as a divisor for the rate, so zero gives infinite or NaN rates.
     */
    public void setThreshold(int threshold) {
        mThreshold = threshold;
    }
    
    public interface OnListViewBoundaryEventListener {
        public void onTopHitStarted();
        public void onBottomHitStarted();
        
        public void onTopThresholdHit();
        public void onBottomThresholdHit();
        
        public void onBoundedScrollDistanceChanged(float rate);
        
        public void onBoundedScrollCanceled();
    }
}
