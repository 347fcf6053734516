/*
 * Shows a popup menu anchored to the bottom of the screen, built from a layout resource, and sends
 * each item click to the listener given at construction. After a selection the menu hides itself
 * unless hide-on-select is turned off. Each show call creates a fresh PopupWindow and stores it in
 * mPopupWindow, which hide dismisses and clears; mIsShowing follows that pair of calls. The four
 * navigation items are wired only for the sp_stub_menu layout, but the quit item is wired for
 * every layout, so each layout passed to show must contain it.
 */
package com.tortetro.util.menu;

import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ralromex.air.R;

public class OptionMenu {
	public static interface OnMenuItemSelectedListener {
		public void MenuItemSelectedEvent(int selection);
	}

	private OnMenuItemSelectedListener mListener = null;

	private Context mContext = null;
	private PopupWindow mPopupWindow = null;
	/**
	 * Set at the start of show and cleared in hide, so it tracks those calls rather than the
	 * popup's own state.
	 */
	private boolean mIsShowing = false;
	/**
	 * When true, each item click calls hide after the listener has returned.
	 */
	private boolean mHideOnSelect = true;
	
	public OptionMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater inflater) {
		mListener = listener;
		mContext = context;
	}
	
	public boolean isShowing() {
		return mIsShowing;
	}
	
	public void setHideOnSelect(boolean doHideOnSelect) {
		mHideOnSelect = doHideOnSelect;
	}
	
	/**
	 * Hides the quit row of the popup now shown; with no popup it does nothing, so it takes effect
	 * only after show.
	 */
	public void hideQuieMenu() {
		if(mPopupWindow != null) {
			mPopupWindow.getContentView().findViewById(R.id.sp_option_menu_quit_layout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each call inflates a new view and PopupWindow and replaces mPopupWindow without dismissing
	 * an earlier one, so callers pair it with hide, as onConfigurationChanged does.
	 */
	public synchronized void show(View v, int layout) {
		mIsShowing = true;
		View view = View.inflate(mContext, layout, null);
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		mPopupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);		
		// Full display width makes the menu span the bottom edge, although the window was created
		// with wrap-content size.
		mPopupWindow.setWidth(display.getWidth());
		mPopupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		// Navigation items exist only in this layout; for any other layout only the quit handler
		// below is attached.
		if(layout == R.layout.sp_stub_menu) {
			view.findViewById(R.id.sp_option_menu_home).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener receives the clicked item's resource id, so callers dispatch on
					// the same R.id constants.
					mListener.MenuItemSelectedEvent(R.id.sp_option_menu_home);
					if(mHideOnSelect) hide();
				}
			});

			view.findViewById(R.id.sp_option_menu_friends).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.MenuItemSelectedEvent(R.id.sp_option_menu_friends);
					if(mHideOnSelect) hide();
				}
			});

			view.findViewById(R.id.sp_option_menu_recommend).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.MenuItemSelectedEvent(R.id.sp_option_menu_recommend);
					if(mHideOnSelect) hide();
				}
			});
			
			view.findViewById(R.id.sp_option_menu_myinfo).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.MenuItemSelectedEvent(R.id.sp_option_menu_myinfo);
					if(mHideOnSelect) hide();
				}
			});
		}
		
		// The quit view must exist in every layout given to show, or findViewById returns null
		// here.
		view.findViewById(R.id.sp_option_menu_quit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.MenuItemSelectedEvent(R.id.sp_option_menu_quit);
				if(mHideOnSelect) hide();
			}
		});
	}
	
	/**
	 * Rebuilds the popup for the new configuration by hiding and showing it again, then hides the
	 * quit row in the rebuilt menu.
	 */
	public void onConfigurationChanged(View v, int layout){
		hide();
		show(v, layout);
		hideQuieMenu();
	}
	
	/**
	 * With no popup it only clears the flag, because the null check skips dismiss.
	 */
	public synchronized void hide() {
		mIsShowing = false;
		if(mPopupWindow != null){
			mPopupWindow.dismiss();
			mPopupWindow = null;	
		}
	}
}
