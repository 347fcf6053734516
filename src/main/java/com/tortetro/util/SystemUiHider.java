package com.tortetro.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows and hides the system UI (status bar) of an activity for full-screen playback.
 * Flags: 1 lays the window out in the whole screen and hides the status bar through the window
 * (older devices), 2 hides it through the anchor view's system UI visibility.
 */
public class SystemUiHider implements View.OnSystemUiVisibilityChangeListener {
	private static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 0x1;
	private static final int FLAG_FULLSCREEN = 0x2;

	private static final int SHOW_UI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	/**
	 * Hiding keeps the layout flags of SHOW_UI, so the content does not shift when the bars come
	 * and go.
	 */
	private static final int HIDE_UI = SHOW_UI | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN;

	public interface OnVisibilityChangeListener {
		void onVisibilityChange(boolean visible);
	}

	private final Activity mActivity;
	private final View mAnchorView;
	private final int mFlags;
	private boolean mVisible = true;
	private OnVisibilityChangeListener mListener;

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(activity, anchorView, flags);
	}

	private SystemUiHider(Activity activity, View anchorView, int flags) {
		mActivity = activity;
		mAnchorView = anchorView;
		mFlags = flags;
	}

	public void setup() {
		if ((mFlags & FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES) != 0) {
			// Set only here; hide and show never clear these layout flags.
			mActivity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		mAnchorView.setOnSystemUiVisibilityChangeListener(this);
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void hide() {
		// Without FLAG_FULLSCREEN the window flag is used, and changes made by the system are then
		// not reported.
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			mAnchorView.setSystemUiVisibility(HIDE_UI);
		} else {
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setVisible(false);
	}

	public void show() {
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			mAnchorView.setSystemUiVisibility(SHOW_UI);
		} else {
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setVisible(true);
	}

	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		mListener = listener;
	}

	/** The system shows the bars again by itself (e.g. a swipe from the top edge). */
	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			// Only the fullscreen bit counts; low profile alone still counts as visible.
			setVisible((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
		}
	}

	private void setVisible(boolean visible) {
		// The listener hears only real changes, so repeating hide or show does not notify it
		// again.
		if (mVisible != visible) {
			mVisible = visible;
			if (mListener != null) {
				mListener.onVisibilityChange(visible);
			}
		}
	}
}
