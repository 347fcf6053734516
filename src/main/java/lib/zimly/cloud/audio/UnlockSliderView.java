/*
 * Stacks its children, each sized to this view, one below another and lets the user drag
 * vertically between them, snapping to one child ("space") on release by fling speed or nearest
 * position. snapToSpace jumps the scroll to the chosen space and marks it pending; computeScroll
 * later commits it to the static mCurrentSpace, shared by every instance, and reports it to the
 * hosting LockScreen. Drawing uses the pending state to choose between drawing only the current
 * child and drawing the two children that straddle the scroll position. The first layout moves to
 * space 1.
 */
package lib.zimly.cloud.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.torbezo.lib.util.DebugLogger;

public class UnlockSliderView extends ViewGroup {


	protected static final String TAG = "com.torbezo.zimly.UnlockSliderView";
	private static final int INVALID_SCREEN = -1;
	/**
	 * Fling threshold in pixels per second, the unit set by computeCurrentVelocity(1000, ...).
	 */
	private static final int SNAP_VELOCITY = 600;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * Index of the space shown by default; INVALID_SCREEN until moveToDefaultSpace sets it to 1.
	 */
	private int mDefaultSpace = INVALID_SCREEN;
	/**
	 * Static, so every instance reads and writes one current index.
	 */
	private static int mCurrentSpace;
	/**
	 * Space chosen by snapToSpace and not yet committed by computeScroll; INVALID_SCREEN when none
	 * is pending.
	 */
	private int mNextSpace = INVALID_SCREEN;
	/**
	 * Scroll offset cached from getScrollY during touch handling; snapToSpace and dispatchDraw
	 * read this cached value, not the live scroll.
	 */
	private int mScrollY;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private int mTouchState = TOUCH_STATE_REST;

	private float mLastMotionY;

	private int mTouchSlop;
	private int mMaximumVelocity;
	
	public UnlockSliderView(Context context) {
		super(context);
		initViewSpace();
	    mContext = context;
	}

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

   private boolean mFirstLayout = true;

   boolean isDefaultSpaceShowing() {
	  return mCurrentSpace == mDefaultSpace;
   }

    static int getCurrentSpace() {
	  return mCurrentSpace;
   }

   /**
    * Sets the current space to the default space.
    */
   void moveToDefaultSpace() {
       // Expects a child at index 1, since focus is requested on getChildAt(1) directly;
       // snapToSpace clamps its index but this lookup does not.
       mDefaultSpace = 1;
	  snapToSpace(mDefaultSpace);
	  final View defaultSpace = getChildAt(mDefaultSpace);
	  defaultSpace.requestFocus();
	  mCurrentSpace = mDefaultSpace;
   }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		computeScroll(); // Catch up to user's actions
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Keep on drawing until the animation has finished.
			postInvalidate();
		} else if (mNextSpace != INVALID_SCREEN) {
			// Commit the pending space as the current one
			mCurrentSpace = Math.max(0, Math.min(mNextSpace, getChildCount() - 1));
			// Reports the committed index to the host, which must be a LockScreen (see
			// setUnlockSpace).
			setUnlockSpace();
			
			mNextSpace = INVALID_SCREEN;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Only the current child is drawn while idle with no pending snap; otherwise the two
		// children around mScrollY are drawn.
		boolean fastDraw = mTouchState != TOUCH_STATE_SCROLLING
				&& mNextSpace == INVALID_SCREEN;
		if (fastDraw) {
			drawChild(canvas, getChildAt(mCurrentSpace), getDrawingTime());
		} else {
			final long drawingTime = getDrawingTime();
			// Draw the space at the scroll position and the one below it
			float scrollProgress = (float) mScrollY / getHeight();
			final int leftScreen = (int) scrollProgress;
			final int rightScreen = leftScreen + 1;
			if (leftScreen >= 0) {
				drawChild(canvas, getChildAt(leftScreen), drawingTime);
			}
			if (scrollProgress != leftScreen && rightScreen < getChildCount()) {
				drawChild(canvas, getChildAt(rightScreen), drawingTime);
			}
		}

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final float y = ev.getY();

		// Once a drag has started, every further move is taken from the children.
		if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			if (yDiff > mTouchSlop) {
				mLastMotionY = y;
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			break;

		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			// A down during an unfinished scroller animation is treated as scrolling straight
			// away.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// Taps within the slop stay with the children; only a drag is intercepted.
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
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			final int touchSlop = mTouchSlop;
			if (mTouchState != TOUCH_STATE_SCROLLING) {
				final int yDiff = (int) (y - mLastMotionY);
				final boolean yMoved = Math.abs(yDiff) > touchSlop;
				if (yMoved) {
					mTouchState = TOUCH_STATE_SCROLLING;
				}
			}
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				mScrollY = getScrollY();
				// deltaY is positive when the finger moves up, which scrolls toward later spaces.
				// Scrolling stops at 0 at the top and where the last child's bottom meets this
				// view's bottom: three children of 800 give a limit of 2400 - 800 = 1600.
				int deltaY = (int) (mLastMotionY - y);
				mLastMotionY = y;
				if (deltaY < 0) {
					if (mScrollY > 0) {
						scrollBy(0, Math.max(-mScrollY, deltaY));
					}
				} else if (deltaY > 0) {
					final int availableToScroll = getChildAt(getChildCount() - 1)
							.getBottom() - mScrollY - getHeight();
					if (availableToScroll > 0) {
						scrollBy(0, Math.min(availableToScroll, deltaY));
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:

			if (mTouchState == TOUCH_STATE_SCROLLING) {
				final VelocityTracker velocityTracker = mVelocityTracker;
				velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				final int velocityY = (int) velocityTracker.getYVelocity();
				mScrollY = getScrollY();
				final int screenHeight = getHeight();
				// whichScreen rounds the scroll to the nearest space: height 800 and scroll 500
				// give (500 + 400) / 800 = 1, with scrolledPos 0.625.
				final int whichScreen = (mScrollY + (screenHeight / 2)) / screenHeight;
				final float scrolledPos = (float) mScrollY / screenHeight;

				// A positive velocity is a downward finger fling toward an earlier space. From
				// current space 1 in the example above, scrolledPos 0.625 is below 1, so the
				// target is min(1, 0) = 0.
				if (velocityY > SNAP_VELOCITY && mCurrentSpace > 0) {
					// Fling hard enough to move up
					if (scrolledPos < whichScreen) {
						snapToSpace(Math.min(whichScreen, mCurrentSpace - 1),
								velocityY, true);
					} else {
						snapToSpace(Math.min(whichScreen, mCurrentSpace),
								velocityY, true);
					}
				} else if (velocityY < -SNAP_VELOCITY
						&& mCurrentSpace < (getChildCount() - 1)) {
					// Fling hard enough to move down
					if (scrolledPos > whichScreen) {
						// A strong upward fling past the rounded position goes at least one space
						// beyond the current one.
						snapToSpace(
								Math.max(whichScreen, mCurrentSpace + 1),
								velocityY, true);
					} else {
						snapToSpace(
								Math.max(whichScreen, mCurrentSpace),
								velocityY, true);
					}
				} else {
					// Snap to the nearest space
					snapToSpace(whichScreen, 0, true);
				}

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

	void snapToSpace(int whichScreen) {
		snapToSpace(whichScreen, 0, false);
	}

	/**
	 * Clamps the target to the child range, marks it pending and jumps the scroll there at once,
	 * with no animation; computeScroll then commits it. Focus is cleared only when leaving a child
	 * that holds it. Example: target 2 with height 800 gives newY 1600.
	 */
	void snapToSpace(int whichSpace, int velocity, boolean settle) {
		whichSpace = Math.max(0, Math.min(whichSpace, getChildCount() - 1));
		mNextSpace = whichSpace;

		View focusedChild = getFocusedChild();
		if (focusedChild != null && whichSpace != mCurrentSpace
				&& focusedChild == getChildAt(mCurrentSpace)) {
			focusedChild.clearFocus();
		}

		int newY = whichSpace * getHeight();
		// delta comes from the cached mScrollY, which can differ from the live scroll, so the
		// check below scrolls by any remainder.
		final int delta = newY - mScrollY;
		if (!mScroller.isFinished()) mScroller.abortAnimation();
		scrollBy(0, delta);
		// Make sure we're at the right place
		if (getScrollY() != newY) {
			final int newDelta = newY - getScrollY();
			scrollBy(0, newDelta);
		}
		invalidate();
	}


	public void scrollPrevious() {
		// Ignored while a snap is pending or the scroller runs, so repeated calls cannot move more
		// than one space before a commit.
		if (mNextSpace == INVALID_SCREEN && mCurrentSpace > 0 && mScroller.isFinished()) {
			snapToSpace(mCurrentSpace - 1);
		}
	}


	public void scrollNext() {
		if (mNextSpace == INVALID_SCREEN && mCurrentSpace < (getChildCount() - 1)
				&& mScroller.isFinished()) {
			snapToSpace(mCurrentSpace + 1);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // Both dimensions must be exact, since each child is given this view's own size; any other
        // mode throws.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException(
                    "UnlockSliderView can only be used in EXACTLY mode.");
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException(
                    "UnlockSliderView can only be used in EXACTLY mode.");
        }

        // The children are given the same width and height as this view
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childHeightOffset = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Visible children are placed one below another at full measured size; GONE children
            // take no room.
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                child.layout(0,
                    childHeightOffset,
                    childWidth,
                    childHeightOffset + childHeight);
                childHeightOffset += childHeight;
            }
        }

        // Runs once, after the children first have positions, so the jump to space 1 has a real
        // height to scroll by.
        if (mFirstLayout) {
            if (mDefaultSpace == INVALID_SCREEN) {
                moveToDefaultSpace();
            } else {
                moveToDefaultSpace();
            }
            mFirstLayout = false;
        }
	}

	private Context mContext;
	
	/**
	 * Casts the context given to the constructor to LockScreen; a view created in any other
	 * context throws ClassCastException here.
	 */
	private void setUnlockSpace() {
	
		DebugLogger.d("DEBUG", "setUnlockSpace");
		((LockScreen)mContext).setUnlockSpace(mCurrentSpace);
	}    
}
