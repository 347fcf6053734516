package com.torbezo.zimly;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The tab order list: a row is dragged onto another place, the rows under the finger are marked
 * through the adapter, and on release the tab moves there and the new order is saved.
 */
public class TabOrderListView extends ListView {
	/** An adapter that marks the dragged row and the row under the finger. */
	public interface SortableAdapter {
		void setSelectedPosition(int pos);
		void setHoverPosition(int pos);
	}

	private int mFrom = INVALID_POSITION;

	public TabOrderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The adapter must implement SortableAdapter, and must be an ArrayAdapter for the move on
		// release.
		SortableAdapter adapter = (SortableAdapter) getAdapter();
		// INVALID_POSITION when the finger is over no row.
		int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A press over no row leaves mFrom invalid, so the rest of the gesture moves nothing.
			mFrom = pos;
			adapter.setSelectedPosition(pos);
			adapter.setHoverPosition(pos);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mFrom != INVALID_POSITION && pos != INVALID_POSITION) {
				adapter.setHoverPosition(pos);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mFrom != INVALID_POSITION && pos != INVALID_POSITION && pos != mFrom) {
				// The tab value changes first, with the old positions. Remove then insert: moving
				// row 1 to 3 in [A,B,C,D] gives [A,C,D,B].
				TabOrderActivity.getInstance().changeTabValue(mFrom, pos);
				@SuppressWarnings("unchecked")
				ArrayAdapter<Object> rows = (ArrayAdapter<Object>) getAdapter();
				Object row = rows.getItem(mFrom);
				rows.remove(row);
				rows.insert(row, pos);
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			// Reached on release too, so marks are always cleared when a gesture ends.
			mFrom = INVALID_POSITION;
			adapter.setSelectedPosition(INVALID_POSITION);
			adapter.setHoverPosition(INVALID_POSITION);
			break;
		}
		// super is never called, so the list's own scrolling and row clicks do not run.
		return true;
	}
}
