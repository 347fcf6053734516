package com.torbezo.zimly;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import lib.zimly.cloud.audio.LockScreen;

/**
 * Vertical pager whose children each fill the view and are stacked top to bottom; a drag or fling
 * settles on one child, which is reported to the LockScreen context.
 */
public class UnlockSliderView extends ViewGroup {

    protected static final String TAG = "com.torbezo.zimly.UnlockSliderView";
    
    private static final int INVALID_SCREEN = -1;
    private static final int SNAP_VELOCITY = 600;
    
    private Context mContext;
    
    private int mDefaultSpace = INVALID_SCREEN;
    /**
     * The space we are transitioning to.
     */
    private int mNextSpace = INVALID_SCREEN;
   
    /**
     * Static, so the current space is shared by every instance and survives recreation of the
     * view.
     */
    private static int mCurrentSpace;
    
    /**
     * The velocity tracker that holds all the velocities.
     */
    private VelocityTracker mVelocityTracker;
    
    /**
     * The scroller object.
     */
    private Scroller mScroller;
    
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    
    /**
     * Current touch state, which is either TOUCH_STATE_REST or
     * TOUCH_STATE_SCROLLING.
     */
    private int mTouchState = TOUCH_STATE_REST;
    
    /**
     * Cached variable that indicates the first layout of this view.
     */
    private boolean mFirstLayout = true;
    
    private int mTouchSlop;
    private int mMaximumVelocity;
    private int mScrollY;
    private float mLastMotionY;
    
    /**
     * @see android.view.View#View(android.content.Context)
     */
    public UnlockSliderView(Context context) {
        super(context);
        initViewSpace();
        mContext = context;
    }

    /**
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public UnlockSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewSpace();
        mContext = context;
    }
    
    private void initViewSpace() {
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new Scroller(getContext());
    }

    boolean isDefaultSpaceShowing() {
      return mCurrentSpace == mDefaultSpace;
    }

    static int getCurrentSpace() {
        return mCurrentSpace;
      }

    void moveToDefaultSpace() {
      // The second child is always the start space, so at least two children are required.
      mDefaultSpace = 1;
      snapToSpace(mDefaultSpace);
      getChildAt(mDefaultSpace).requestFocus();
      mCurrentSpace = mDefaultSpace;
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      computeScroll();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Scrolling is not finished yet, so draw again.
            postInvalidate();
        } else if (mNextSpace != INVALID_SCREEN) {
            // At this point, the scrolling has finished with
            // computeScrollOffset() returning false. mScroller needs no
            // further computation, but mNextSpace stores the pending space we
            // want to transition to.
      ZimlyLog.d(TAG, "computeScroll");
            // Adjust for any possible out-of-bound situations.
            mCurrentSpace = Math.max(0, Math.min(mNextSpace, getChildCount() - 1));
            // Reports the space only after scrolling has finished and the pending target is
            // consumed.
            setUnlockSpace();
            // Clear the pending space, since it is consumed.
            mNextSpace = INVALID_SCREEN;
        }      
    }

    /**
     * When neither scrolling nor transitioning to another space, only the current
     * space is drawn. Otherwise the spaces visible at the current scroll position
     * are drawn.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        boolean restore = false;
        int restoreCount = 0;
        // While idle only the current child is drawn; during a drag or pending snap the one or two
        // children overlapping the viewport are drawn.
        boolean fastDraw = mTouchState != TOUCH_STATE_SCROLLING && mNextSpace == INVALID_SCREEN;
        if (fastDraw) {
            drawChild(canvas, getChildAt(mCurrentSpace), getDrawingTime());
        } else {
            final long drawingTime = getDrawingTime();
            // Draw the space at the scroll position and the one below it, if partly visible.
            float scrolledPos = (float) mScrollY / getHeight();
            int leftScreen = (int) scrolledPos;
            int rightScreen = leftScreen + 1;
            if (leftScreen >= 0) {
               drawChild(canvas, getChildAt(leftScreen), drawingTime);
            }
            if (scrolledPos != leftScreen && rightScreen < getChildCount()) {
                drawChild(canvas, getChildAt(rightScreen), drawingTime);
            }
        }
        if (restore) {
            canvas.restoreToCount(restoreCount);
        }
    }

    /**
     * Determines if we should change the space to scroll, if so, it does so.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * This method JUST determines whether we want to intercept the motion.
         * If we return true, onTouchEvent will be called and we do the actual
         * scrolling there.
         */
        final int action = ev.getAction();
        final float y = ev.getY();

        /*
         * Shortcut the most recurring case: the user is in the dragging state
         * and he is moving his finger.  We want to intercept this motion.
         */
        if ((action == MotionEvent.ACTION_MOVE) &&
            (mTouchState != TOUCH_STATE_REST)) {
            // Once a drag has started every move is taken from the children without rechecking the
            // slop.
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE:
              /*
                * mLastMotionY is set to the y value of the down event,
                * or when the moving of screens is done. mTouchState 
                * is set to rest in both cases.
                */
                final int yDiff = (int) Math.abs(y - mLastMotionY);

                final int touchSlop = mTouchSlop;
                boolean ySliding = yDiff > touchSlop;

                if (ySliding) {
                    // Scroll if the user moved far enough along the Y axis
                    mTouchState = TOUCH_STATE_SCROLLING;
                    mLastMotionY = y;
                }
                break;
            
            case MotionEvent.ACTION_DOWN:
              /* 
               * Remember location of down touch.
               * ACTION_DOWN always refers to pointer index 0.
               */
                mLastMotionY = y;
                // Touching down while the scroller is still animating intercepts at once so the
                // animation can be caught.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
              mTouchState = TOUCH_STATE_REST;
              break;
        }

        /*
          * The only time we want to intercept motion events is if we are in the
          * drag mode.
          */
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        final float y = ev.getY();
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
              /*
                * If being flinged and user touches, stop the fling. isFinished
                * will be false if being flinged.
                */
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                // Remember where the motion event started
                mLastMotionY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                final int touchSlop = mTouchSlop;
                if (mTouchState != TOUCH_STATE_SCROLLING) {
                    final int yDiff = (int) (y - mLastMotionY);
                    boolean ySliding = Math.abs(yDiff) > touchSlop;
                    if (ySliding) {
                      mTouchState = TOUCH_STATE_SCROLLING;
                    }
                }
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    mScrollY = getScrollY();
                    // Scroll to follow the motion event
                    int deltaY = (int) (mLastMotionY - y);
                    mLastMotionY = y;
                    
                    if (deltaY < 0) {
                        if (mScrollY > 0) {
                            // Don't scroll beyond the top edge
                            scrollBy(0, Math.max(-mScrollY, deltaY));
                        }
                    } else if (deltaY > 0) {
            // The bottom edge of the last child limits scrolling so the view cannot move past the
            // final space.
            final int bottomEdge = getChildAt(getChildCount() - 1).getBottom();
            final int availableToScroll = bottomEdge - mScrollY - getHeight();
            if (availableToScroll > 0) {
              // Don't scroll beyond the bottom edge
              scrollBy(0, Math.min(availableToScroll, deltaY));
            }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocityY = (int) velocityTracker.getYVelocity();
                    mScrollY = getScrollY();
                    
                    final int screenHeight = getHeight();
                    // Rounds to the nearest space, e.g. height 800 and mScrollY 500 gives space 1.
                    final int whichScreen = (mScrollY + (screenHeight / 2)) / screenHeight;
                    final float scrolledPos = (float) mScrollY / screenHeight;
                    
                    // Positive velocity is a downward finger fling, which moves to a space above,
                    // bounded to one space from the current one.
                    if (velocityY > SNAP_VELOCITY && mCurrentSpace > 0) {
            // Fling hard enough to move up.
            // Don't fling across more than one space at a time.
            final int bound = scrolledPos < whichScreen ? mCurrentSpace - 1 : mCurrentSpace;
            snapToSpace(Math.min(whichScreen, bound), velocityY, true);
        } else if (velocityY < -SNAP_VELOCITY && mCurrentSpace < getChildCount() - 1) {
            // Fling hard enough to move down
            // Don't fling across more than one space at a time.
            final int bound = scrolledPos > whichScreen ?
              mCurrentSpace + 1 : mCurrentSpace;
            snapToSpace(Math.max(whichScreen, bound), velocityY, true);
        } else {
            snapToSpace(whichScreen, 0, true);
        }
        
        // The tracker is released only after a scrolling UP; other gestures keep the same tracker
        // for the next touch.
        if (mVelocityTracker != null) {
          mVelocityTracker.recycle();
          mVelocityTracker = null;
        }
                }
    mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
        }

        return true;
    }

    void snapToSpace(int whichSpace) {
      snapToSpace(whichSpace, 0, false);
    }

    /**
     * Jumps directly to the target with scrollBy instead of animating, so computeScroll then
     * commits mNextSpace; velocity and settle are not used.
     */
    void snapToSpace(int whichSpace, int velocity, boolean settle) {
        // Keep the target space within the children
        whichSpace = Math.max(0, Math.min(whichSpace, getChildCount() - 1));

        mNextSpace = whichSpace;

        ZimlyLog.d(TAG, "whichSpace: " + whichSpace);
      
      View focusedChild = getFocusedChild();
      // Focus is cleared only when it sits in the space being left.
      if (focusedChild != null && whichSpace != mCurrentSpace &&
          focusedChild == getChildAt(mCurrentSpace)) {
        focusedChild.clearFocus();
      }

        final int newY = whichSpace * getHeight();
        int delta = newY - mScrollY;

      if (!mScroller.isFinished()) {
          mScroller.abortAnimation();
      }

      scrollBy(0, delta);
      // A second scrollBy corrects the position when the first did not land exactly on the target
      // offset.
      if (getScrollY() != newY) {
          delta = newY - getScrollY();
          scrollBy(0, delta);
      }

        invalidate();
    }
    
    public void scrollPrevious() {
        // Ignored while a snap is pending or the scroller is running, and at the first or last
        // space.
        if (mNextSpace == INVALID_SCREEN && mCurrentSpace > 0 && mScroller.isFinished()) {
      snapToSpace(mCurrentSpace - 1);
        }
    }
    
    public void scrollNext() {
        if (mNextSpace == INVALID_SCREEN && mCurrentSpace < getChildCount() - 1 && mScroller.isFinished()) {
      snapToSpace(mCurrentSpace + 1);
        }
    }

    /**
     * Overridden to ensure that this can only be used in EXACTLY mode and
     * everything is the same size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
          // Children are sized to the view's exact dimensions, so an unbounded size cannot be
          // paged.
          throw new IllegalStateException("UnlockSliderView can only be used in EXACTLY mode.");
        }
        
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
          throw new IllegalStateException("UnlockSliderView can only be used in EXACTLY mode.");
        }
        
        // The children are given the same width and height as the UnlockSliderView
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
          getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;
    int childTop = 0;
        final int count = getChildCount();
        
        // Stack the visible children vertically
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
        ZimlyLog.d(TAG, "landscape layout childTop: " + childTop + " childWidth: " + childWidth);
                child.layout(childLeft, childTop,
                        childLeft + childWidth, childTop + childHeight);
      childTop += childHeight;
            }
        }
        
        // The initial snap to the default space waits for the first layout, because snapping needs
        // the height and the children.
        if (mFirstLayout) {
            if (mDefaultSpace == INVALID_SCREEN) {
        moveToDefaultSpace();
            }
            else {
          moveToDefaultSpace();
            }
            mFirstLayout = false;
        }
    }
    
    /**
     * The context must be a LockScreen; any other host throws ClassCastException when a snap
     * finishes.
     */
    private void setUnlockSpace() {
      ((LockScreen) mContext).setUnlockSpace(mCurrentSpace);
    }
}
