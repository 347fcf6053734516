/*
 * Draws a seek bar from up to five drawables: background, optional secondary progress, primary
 * progress, thumb and optional pressed thumb, read from layout attributes or setters. Layout and
 * each progress change compute a pixel rectangle for each drawable from the padded background
 * rectangle, the thumb size and a thumb offset, so that progress 0 and the maximum put the thumb's
 * centre at the two ends of a track. Touches are mapped back to progress with the inverse scaling,
 * redrawn, and reported to an optional listener. Horizontal and both vertical directions share the
 * same maths, with the bottom-up direction mirrored.
 */
package com.tortetro.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class CustomSeekBar extends View {

    /**
     * In VERTICAL_UP_DOWN progress grows downward from the top; in VERTICAL_DOWN_UP the position
     * is mirrored so progress grows upward from the bottom.
     */
    public final static int HORIZONTAL = 0;
    public final static int VERTICAL_UP_DOWN = 1;
    public final static int VERTICAL_DOWN_UP = 2;

    /**
     * Indices into mDrawable; the first four also index mBounds, while the pressed thumb reuses
     * the thumb rectangle.
     */
    public final static int PROGRESS_1 = 0;
    public final static int PROGRESS_2 = 1;
    public final static int BACKGROUND = 2;
    public final static int THUMB = 3;
    public final static int FOCUSED_THUMB = 4;

    private int mOrientation = HORIZONTAL;

    private Drawable[] mDrawable = new Drawable[5];
    private Rect[] mBounds = new Rect[4];
    /**
     * The offset lets the thumb's centre travel this many pixels past each end of the background;
     * width and height are the thumb's intrinsic size cached by setThumb.
     */
    private int mThumbOffset;
    private int mThumbWidth;
    private int mThumbHeight;
    /**
     * The frame passed to onLayout; only its width and height are read, so the other rectangles
     * are in the view's own coordinates.
     */
    private Rect mViewBounds = new Rect();

    private final int ME_ACTION_INIT = 0;
    private final int ME_ACTION_DOWN = 1;
    private final int ME_ACTION_MOVE = 2;
    /**
     * Set on touch down and cleared on up or cancel; it selects the focused thumb while the finger
     * is down.
     */
    private int touchMotion = ME_ACTION_INIT;

    // progress
    private int mMax = 100;
    /**
     * Primary and secondary progress, indexed by PROGRESS_1 and PROGRESS_2; values are stored as
     * given, and only drawn positions are clamped.
     */
    private int[] mProgress = new int[]{0, 0};

    private final int STATE_INIT = 0;
    private final int STATE_PROGRESS_CHANGED = 1;
    /**
     * Bit flag set by each progress change so the next onLayout recomputes bounds even when the
     * frame is unchanged; onLayout clears it.
     */
    private int state = STATE_INIT;

    private OnSeekBarChangeListener seekBarChangeListener;

    public CustomSeekBar(Context context) {
        super(context);
        initialize(context, null);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Matches each attribute by its name string and loads drawables by resource id; unknown names
     * and unmatched orientation strings are ignored. The four rectangles in mBounds are created
     * after the loop.
     */
    private void initialize(Context context, AttributeSet attrs) {
        Resources res = context.getResources();

        int count = attrs != null ? attrs.getAttributeCount() : 0;
        for (int i = 0; i < count; i++) {
            String name = attrs.getAttributeName(i);
            if (name.equals("background")) {
                int id = attrs.getAttributeResourceValue(i, 0);
                Drawable drawable = res.getDrawable(id);
                mDrawable[BACKGROUND] = drawable;
            } else if (name.equals("progress")) {
                int id = attrs.getAttributeResourceValue(i, 0);
                Drawable drawable = res.getDrawable(id);
                mDrawable[PROGRESS_1] = drawable;
            } else if (name.equals("secondaryProgress")) {
                int id = attrs.getAttributeResourceValue(i, 0);
                Drawable drawable = res.getDrawable(id);
                mDrawable[PROGRESS_2] = drawable;
            } else if (name.equals("thumb")) {
                int id = attrs.getAttributeResourceValue(i, 0);
                Drawable drawable = res.getDrawable(id);
                this.setThumb(drawable);
            } else if (name.equals("focusedThumb")) {
                int id = attrs.getAttributeResourceValue(i, 0);
                Drawable drawable = res.getDrawable(id);
                mDrawable[FOCUSED_THUMB] = drawable;
            } else if (name.equals("thumbOffset")) {
                String value = attrs.getAttributeValue(i);
                int index;
                int offset = 0;
                // The number before the unit is parsed; "px" is used as is, while "dp" or "dip" is
                // scaled by screen density and rounded, e.g. 4dp at density 2.0 gives floor(8.5) =
                // 8. Any other suffix leaves the offset at 0.
                if (value.endsWith("px")) {
                    index = value.indexOf("px");
                    offset = (int) Float.parseFloat(value.substring(0, index));
                } else if (value.endsWith("dip") || value.endsWith("dp")) {
                    index = value.indexOf("d");
                    float dipValue = Float.parseFloat(value.substring(0, index));
                    DisplayMetrics metrics = res.getDisplayMetrics();
                    offset = (int) Math.floor(dipValue * metrics.density + 0.5);
                }
                this.setThumbOffset(offset);
            } else if (name.equals("orientation")) {
                String value = attrs.getAttributeValue(i);
                if (value.equals("horizontal")) {
                    setOrientation(HORIZONTAL);
                } else if (value.equals("vertical_up_down")) {
                    setOrientation(VERTICAL_UP_DOWN);
                } else if (value.equals("vertical_down_up")) {
                    setOrientation(VERTICAL_DOWN_UP);
                }
            }
        }

        count = mBounds.length;

        for (int i = 0; i < count; i++) {
            mBounds[i] = new Rect();
        }
    }

    public void setOrientation(int orientation) {
        this.mOrientation = orientation;
    }

    /**
     * The intrinsic size is cached here because the track range, start coordinate and thumb
     * rectangle all depend on it.
     */
    public void setThumb(Drawable thumb) {
        this.mDrawable[THUMB] = thumb;

        this.mThumbWidth = this.mDrawable[THUMB].getIntrinsicWidth();
        this.mThumbHeight = this.mDrawable[THUMB].getIntrinsicHeight();
    }

    public void setThumbOffset(int thumbOffset) {
        this.mThumbOffset = thumbOffset;
    }

    /**
     * The focused thumb is drawn only while pressed and only if one was supplied; otherwise the
     * normal thumb is drawn.
     */
    private void drawThumb(Canvas canvas) {
        Drawable drawable = null;
        if (touchMotion == ME_ACTION_DOWN) {
            drawable = mDrawable[FOCUSED_THUMB];
        }
        if (drawable == null) {
            drawable = mDrawable[THUMB];
        }
        drawable.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The painting order puts the secondary progress under the primary one and the thumb on
        // top.
        mDrawable[BACKGROUND].draw(canvas);
        if (mDrawable[PROGRESS_2] != null) {
            mDrawable[PROGRESS_2].draw(canvas);
        }
        mDrawable[PROGRESS_1].draw(canvas);
        drawThumb(canvas);
    }

    /**
     * Length of the path the thumb's centre can travel: the background extent minus the thumb size
     * plus the offset at both ends. For a 300 px wide background, a 20 px thumb and offset 5 this
     * is 300 - 20 + 10 = 290.
     */
    private int getRealRange(int orientation) {
        int realRange = 0;
        int thumbOffset = mThumbOffset * 2;
        if (orientation == HORIZONTAL) {
            realRange = mBounds[BACKGROUND].width() - mThumbWidth + thumbOffset;
        } else {
            realRange = mBounds[BACKGROUND].height() - mThumbHeight + thumbOffset;
        }
        return realRange;
    }

    /**
     * Position of the thumb's centre at progress 0: half a thumb in from the background's leading
     * edge, pulled back by the offset. With the numbers above and left 0 this is 0 + 10 - 5 = 5.
     */
    private int getStartCoord(int orientation) {
        int startCoord = 0;
        if (orientation == HORIZONTAL) {
            startCoord = mBounds[BACKGROUND].left + (mThumbWidth / 2) - mThumbOffset;
        } else {
            startCoord = mBounds[BACKGROUND].top + (mThumbHeight / 2) - mThumbOffset;
        }
        return startCoord;
    }

    /**
     * Places the thumb so its centre sits at the start coordinate plus the mapped position along
     * the axis, centred across it. Horizontally, progress 50 of 100 maps to 145 in range 290, so
     * left = 5 + 145 - 10 = 140 and right = 160.
     */
    private void calcThumbBounds(int orientation) {
        int progress = mProgress[PROGRESS_1];
        int backgroundWidth = mBounds[BACKGROUND].width();
        int backgroundHeight = mBounds[BACKGROUND].height();
        int range = getRealRange(orientation);
        int currWhere;

        int startCoord = getStartCoord(orientation);
        currWhere = convertProgressToCoordinate(progress, range);

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        Rect bounds = mBounds[THUMB];

        if (orientation == HORIZONTAL) {
            left = startCoord + currWhere - mThumbWidth / 2;
            top = (backgroundHeight - mThumbHeight) / 2;
            right = left + mThumbWidth;
            bottom = top + mThumbHeight;
        } else if (orientation == VERTICAL_UP_DOWN) {
            left = (backgroundWidth - mThumbWidth) / 2;
            right = left + mThumbWidth;
            top = (startCoord + currWhere - mThumbHeight / 2);
            bottom = top + mThumbHeight;
        } else {
            // Mirrors the position so progress 0 sits at the bottom end of the track.
            currWhere = range - currWhere;
            left = (backgroundWidth - mThumbWidth) / 2;
            right = left + mThumbWidth;
            top = (startCoord + currWhere - mThumbHeight / 2);
            bottom = top + mThumbHeight;
        }

        bounds.set(left, top, right, bottom);
        mDrawable[THUMB].setBounds(bounds);

        if (mDrawable[FOCUSED_THUMB] != null) {
            mDrawable[FOCUSED_THUMB].setBounds(bounds);
        }
    }

    /**
     * The background spans the view along its axis minus the padding on those two sides and fills
     * the whole cross axis. Every other rectangle is derived from it, so it must be computed
     * first.
     */
    private void calcBackgroundBounds(int orientation) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        Rect bounds = mBounds[BACKGROUND];
        int width = mViewBounds.width();
        int height = mViewBounds.height();
        if (orientation == HORIZONTAL) {
            left = getPaddingLeft();
            right = width - getPaddingRight();
            bottom = height;
        } else {
            top = getPaddingTop();
            bottom = height - getPaddingBottom();
            right = width;
        }

        bounds.set(left, top, right, bottom);
        mDrawable[BACKGROUND].setBounds(bounds);
    }

    /**
     * Fills from the background's leading edge toward the mapped progress position, across the
     * background's full thickness.
     */
    private void calcProgressBarBounds(int orientation, int progressIndex) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        int progress = mProgress[progressIndex];
        int range = getRealRange(orientation);

        int startCoord = getStartCoord(orientation);

        int currWhere;

        Rect bounds = mBounds[progressIndex];

        left = mBounds[BACKGROUND].left;
        top = mBounds[BACKGROUND].top;

        if (orientation == HORIZONTAL) {
            currWhere = convertProgressToCoordinate(progress, range);
            // Horizontally the fill ends at left plus the mapped position rather than at the thumb
            // centre, e.g. 0 + 145 = 145 with the numbers above.
            right = left + currWhere;
            bottom = mBounds[BACKGROUND].bottom;
        } else {
            currWhere = convertProgressToCoordinate(progress, range);

            top = mBounds[BACKGROUND].top;
            if (orientation == VERTICAL_UP_DOWN) {
                // This simplifies to startCoord + currWhere, so the fill reaches the thumb's
                // centre.
                bottom = top + currWhere + (startCoord - top);
            } else {
                top = getPaddingTop();
                bottom = mBounds[BACKGROUND].bottom;

                // The bottom-up fill starts at the bottom and rises by the mapped position plus
                // the start coordinate's distance from the top padding; min keeps top from passing
                // below bottom.
                top = Math.min(bottom - currWhere - (startCoord - top), bottom);
            }

            right = mBounds[BACKGROUND].right;
            left = mBounds[BACKGROUND].left;
        }

        bounds.set(left, top, right, bottom);
        mDrawable[progressIndex].setBounds(bounds);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Recomputes on a frame change or after a progress change, in this order: background, then
        // secondary and primary fill, then thumb, since each later step reads the background
        // rectangle.
        if (changed || (state & STATE_PROGRESS_CHANGED) == STATE_PROGRESS_CHANGED) {
            mViewBounds.set(left, top, right, bottom);
            int orientation = mOrientation;

            calcBackgroundBounds(orientation);

            if (mDrawable[PROGRESS_2] != null) {
                calcProgressBarBounds(orientation, PROGRESS_2);
            }

            calcProgressBarBounds(orientation, PROGRESS_1);

            calcThumbBounds(orientation);

            state &= ~STATE_PROGRESS_CHANGED;
        }
    }

    public synchronized int getMax() {
        return mMax;
    }

    public synchronized void setMax(int max) {
        mMax = max;
    }

    /**
     * Stores the value without clamping, flags the change, and at once recomputes the affected
     * fill and the thumb from the current background rectangle before requesting a redraw. The
     * listener is not told here; only touch handling reports changes.
     */
    private void setInternalProgress(int progressIndex, int progress) {
        mProgress[progressIndex] = progress;

        state |= STATE_PROGRESS_CHANGED;

        if (mDrawable[progressIndex] != null) {
            calcProgressBarBounds(mOrientation, progressIndex);
        }
        calcThumbBounds(mOrientation);

        invalidate();
    }

    public synchronized int getProgress() {
        return mProgress[PROGRESS_1];
    }

    public void setProgress(int progress) {
        setInternalProgress(PROGRESS_1, progress);
    }

    public synchronized int getSecondaryProgress() {
        return mProgress[PROGRESS_2];
    }

    public synchronized void setSecondaryProgress(int secondaryProgress) {
        setInternalProgress(PROGRESS_2, secondaryProgress);
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Inverse of convertProgressToCoordinate: scales a distance along the track to progress,
     * rounds to the nearest step and clamps to 0..mMax. A distance of 145 in range 290 with max
     * 100 gives 50.
     */
    private int covertCoordinateToProgress(float diff, int range) {
        int progress = (int) Math.floor((diff * mMax) / range + 0.5);
        return Math.max(0, Math.min(progress, mMax));
    }

    /**
     * Scales progress onto the track length, rounds to the nearest pixel and clamps to 0..range,
     * so out-of-range progress still places the thumb at an end.
     */
    private int convertProgressToCoordinate(int progress, int range) {
        float currWhere = (int) Math.floor((float) progress * range / mMax + 0.5);
        return (int) Math.max(0, Math.min(currWhere, range));
    }

    /**
     * Measures the touch along the orientation's axis relative to the start coordinate, mirrored
     * for the bottom-up direction; for example x = 150 with start 5 gives 145. Always returns true
     * so the view keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        float diff = 0.0f;
        final float xpos = event.getX();
        final float ypos = event.getY();

        final int range = getRealRange(mOrientation);
        int oldProgress;
        int progress;
        int startCoord = getStartCoord(mOrientation);

        if (mOrientation == HORIZONTAL) {
            diff = xpos - startCoord;
        } else {
            diff = ypos - startCoord;
            if (mOrientation == VERTICAL_DOWN_UP) {
                diff = range - diff;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchMotion = ME_ACTION_DOWN;
                if (seekBarChangeListener != null) {
                    seekBarChangeListener.onStartTrackingTouch(this);
                }
                // falls through: the touch-down position also sets the progress
            case MotionEvent.ACTION_MOVE:
                progress = covertCoordinateToProgress(diff, range);
                oldProgress = this.getProgress();
                // The listener hears a change only when the rounded progress actually differs, so
                // small moves within one step are silent.
                if (progress != oldProgress) {
                    setProgress(progress);
                    if (seekBarChangeListener != null) {
                        seekBarChangeListener.onProgressChanged(this, progress, true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMotion = ME_ACTION_INIT;
                if (seekBarChangeListener != null) {
                    seekBarChangeListener.onStopTrackingTouch(this);
                }
                // Redraws so the normal thumb replaces the focused one after release.
                invalidate();
                break;
        }

        return true;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener seekBarChangeListener) {
        this.seekBarChangeListener = seekBarChangeListener;
    }

    /**
     * Touch-tracking callbacks: start on touch down, changes with fromUser true during the drag,
     * and stop on up or cancel.
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CustomSeekBar seekBar);

        void onStopTrackingTouch(CustomSeekBar seekBar);
    }
}
