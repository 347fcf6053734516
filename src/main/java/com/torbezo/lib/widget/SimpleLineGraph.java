/*
 * Custom view that plots added (x, y) points as one connected stroke, scaled so the data's minimum
 * and maximum fill the padded area. addData stores each point and widens the tracked x and y
 * bounds; onDraw turns every point into view coordinates from those bounds, with y flipped so
 * larger values sit higher, and also draws thin left and bottom axis lines. An optional TextView
 * shows the largest y value seen so far. reset empties the points and restores the bound
 * sentinels.
 */
package com.torbezo.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SimpleLineGraph extends View {
    public SimpleLineGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Field initializers such as mPaint and mAdjustedStrokeWidth run before this body, even
        // though they are declared further down, so the paint exists and the width is 6 here.
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.rgb(48, 144, 192));
        mPaint.setStrokeWidth(mAdjustedStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);

        mGraphPath = new Path();
    }
    
    public SimpleLineGraph(Context context) {
        this(context, null);
    }

    public SimpleLineGraph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Sentinels let the first added point set both minimum and maximum; -Float.MAX_VALUE is the
     * most negative float, unlike Float.MIN_VALUE, which is positive.
     */
    private float mMinValueX = Float.MAX_VALUE;
    private float mMaxValueX = -Float.MAX_VALUE;
    private float mMinValueY = Float.MAX_VALUE;
    private float mMaxValueY = -Float.MAX_VALUE;
    
    private TextView mDescriptionY;
    
    private float mAdjustedStrokeWidth = 6.0f;
    
    private List<Data> mDataPoints = new ArrayList<Data>();
    
    public void addData(float x, float y) {
        mDataPoints.add(new Data(x, y));
        if (x > mMaxValueX) {
            mMaxValueX = x;
        }
        if (x < mMinValueX) {
            mMinValueX = x;
        }
        if (y > mMaxValueY) {
            mMaxValueY = y;
            if (mDescriptionY != null) {
                // Updated only when a new maximum y arrives, showing it with one decimal place.
                mDescriptionY.setText(String.format("× %.1f VIEWS!", mMaxValueY));
            }
        }
        if (y < mMinValueY) {
            mMinValueY = y;
        }
    }

    private Paint mPaint = new Paint();
    private Path mGraphPath;

    public static final class Data {
        public float x;
        public float y;

        public Data(float _x, float _y) {
            x = _x;
            y = _y;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float w0 = getPaddingLeft(); 
        final float wmax = getMeasuredWidth() - getPaddingRight();
        final float w = wmax - w0;
        final float h0 = getPaddingTop(); 
        final float hmax = getMeasuredHeight() - getPaddingBottom();
        final float h = hmax - h0;

        // Draw lines
        mPaint.setStrokeWidth(mAdjustedStrokeWidth / 3.f);
        // Axes run along the left and bottom edges of the whole view, ignoring padding, at a third
        // of the line width (2 with the default 6).
        canvas.drawLine(0, 0, 0, getMeasuredHeight(), mPaint);
        canvas.drawLine(0, getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight(), mPaint);

        mPaint.setStrokeWidth(mAdjustedStrokeWidth);
        mGraphPath.reset();
        boolean isFirst = true;
        float rangeX = mMaxValueX - mMinValueX;
        // A zero range, from a single point or all-equal values, becomes 1 to avoid dividing by
        // zero; such points then lie on the left or bottom edge of the padded area.
        if(rangeX == 0) {
            rangeX = 1.f;
        }
        float rangeY = mMaxValueY - mMinValueY;
        if(rangeY == 0) {
            rangeY = 1.f;
        }
        for(Data d : mDataPoints) {
            // e.g. x from 0 to 10, width 100, left padding 10: x = 5 maps to 5 / 10 * 100 + 10 =
            // 60; with no points the path stays empty.
            final float adjX = (d.x - mMinValueX) / rangeX * w + w0;
            final float adjY = hmax - (d.y - mMinValueY) / rangeY * h;

            if(isFirst) {
                mGraphPath.moveTo(adjX, adjY);
                isFirst = false;
            } else {
                mGraphPath.lineTo(adjX, adjY);
            }
        }
        canvas.drawPath(mGraphPath, mPaint);
    }

    public void reset() {
        mMinValueX = Float.MAX_VALUE;
        mMaxValueX = -Float.MAX_VALUE;
        mMinValueY = Float.MAX_VALUE;
        mMaxValueY = -Float.MAX_VALUE;
        mDataPoints.clear();
    }

    public void setDescriptionY(TextView descY) {
        mDescriptionY = descY;
    }
}
