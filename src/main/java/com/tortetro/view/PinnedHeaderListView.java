/*
 * The pinned header is not a child of the list: onMeasure measures it, onLayout places it and
 * dispatchDraw draws it last, over the rows. configureHeaderView uses the adapter's state for the
 * first visible row to decide whether the header shows, where it sits and its alpha. It keeps the
 * result in mHeaderVisible for dispatchDraw. onLayout calls it, and it is public so it can be
 * called again with a new first position.
 */
package com.tortetro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section at its top pinned there, pushed up by the next section's header.
 * The adapter tells the state of each adapter position and fills the header.
 */
public class PinnedHeaderListView extends ListView {
	/**
	 * GONE hides the header, VISIBLE pins it at the top at full alpha, and PUSHED_UP moves it up
	 * with the bottom of the first row.
	 */
	public interface PinnedHeaderAdapter {
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position, int alpha);
	}

	private View mHeaderView;
	private boolean mHeaderVisible;
	private int mHeaderWidth;
	private int mHeaderHeight;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		if (mHeaderView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// The header gets the list's own measure specs, so it can be as wide as the list.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderWidth = mHeaderView.getMeasuredWidth();
			mHeaderHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/** Places the pinned header for the first visible row (a list position, header views included). */
	public void configureHeaderView(int firstVisiblePosition) {
		ListAdapter adapter = getAdapter();
		if (mHeaderView == null || adapter == null) {
			return;
		}
		// When list header views are added, the adapter comes wrapped in a HeaderViewListAdapter,
		// so the cast is made on the wrapped adapter.
		PinnedHeaderAdapter pinned = (PinnedHeaderAdapter) (adapter instanceof android.widget.HeaderViewListAdapter
				? ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
		// Taking away the list's header views turns a list position into an adapter position; it
		// is negative while a list header view is at the top.
		int position = firstVisiblePosition - getHeaderViewsCount();
		switch (pinned.getPinnedHeaderState(position)) {
		case PinnedHeaderAdapter.PINNED_HEADER_GONE:
			mHeaderVisible = false;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			pinned.configurePinnedHeader(mHeaderView, position, 255);
			// The header is laid out again only when it has moved, which avoids a layout on every
			// call.
			if (mHeaderView.getTop() != 0) {
				mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
			}
			mHeaderVisible = true;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
			View firstView = getChildAt(0);
			// With no child rows, bottom equals the header height, so the header stays at 0.
			int bottom = firstView == null ? mHeaderHeight : firstView.getBottom();
			// Example: header height 40 and first row bottom 25 give y = -15 and alpha 255*25/40 =
			// 159 (truncated); a bottom of 40 or more gives y = 0 and alpha 255.
			int y = bottom < mHeaderHeight ? bottom - mHeaderHeight : 0;
			// This check keeps a zero-height header from dividing by zero.
			int alpha = mHeaderHeight == 0 ? 255 : 255 * (mHeaderHeight + y) / mHeaderHeight;
			pinned.configurePinnedHeader(mHeaderView, position, alpha);
			if (mHeaderView.getTop() != y) {
				mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
			}
			mHeaderVisible = true;
			break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderVisible) {
			// The header is drawn after the rows so it covers them.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
