/*
 * Base for the full-screen dialogs below. Each constructor calls initializeWindowFeature.
 * Subclasses override it to request no title and set their layout, then this class sizes the
 * window to fill the screen with no dim and no background. onCreate builds the option menu,
 * registers the dialog with SPDialogManager, and shows or hides the exit button depending on the
 * owner activity. The menu key toggles the option menu unless a constructor turned it off. Back
 * first closes an open menu. cancel reports to the dialog manager after the normal cancel.
 */
package com.ralromex.air.internal.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tortetro.util.menu.OptionMenu;
import com.ralromex.air.R;
import com.ralromex.air.activity.SPHomeActivity;
import com.ralromex.air.core.SmartPlatform;

// 다이얼로그들의 공통 base class 입니다.
public abstract class SPAbsDialog extends Dialog implements OptionMenu.OnMenuItemSelectedListener {
	private SPDialogManager mDialogManager;
	private OptionMenu mMenu;
	/**
	 * Defaults to true. Only the two constructors that take a boolean can turn off the menu key
	 * handling.
	 */
	private boolean useOptionMenu = true;
	
	protected Context mContext;

	public SPAbsDialog(Context context) {
		super(context);
		mContext = context;
		initializeWindowFeature();
	}

	public SPAbsDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		initializeWindowFeature();
	}

	public SPAbsDialog(Context context, OnCancelListener cancelListener) {
		super(context, true, cancelListener);
		mContext = context;	
		initializeWindowFeature();
	}
	
	public SPAbsDialog(Context context, OnCancelListener cancelListener, boolean useOptionMenu) {
		super(context, true, cancelListener);
		this.useOptionMenu = useOptionMenu;
		mContext = context;	
		initializeWindowFeature();
	}
	
	public SPAbsDialog(Context context, boolean useOptionMenu) {
		super(context);
		this.useOptionMenu = useOptionMenu;
		mContext = context;
		initializeWindowFeature();
	}	
	
	/**
	 * Runs from inside the constructor, so a subclass override executes before the subclass's own
	 * constructor body and field assignments. Overrides call requestWindowFeature before
	 * setContentView, as the platform requires, and then call this method.
	 */
	protected void initializeWindowFeature() {
		if (mContext instanceof Activity) {
			setOwnerActivity((Activity) mContext);
		}
		
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		// 전체 화면으로 표시
		lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		
		lp.windowAnimations = R.style.sp_window_open;
		lp.dimAmount = 0;
		
		// The changed params take effect only once they are written back to the window here.
		window.setAttributes(lp);
        // 다이얼로그 뒤로 깔린 회색 반투명 배경을 없애기 위해, 백그라운드 drawble을 null로 설정.
		window.setBackgroundDrawable(null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created here rather than in the constructor because it needs the layout inflater.
		// onKeyDown and onBackPressed use it, so they rely on onCreate having run.
		mMenu = new OptionMenu(mContext, this, getLayoutInflater());
		mDialogManager = SPDialogManager.get();
		mDialogManager.onCreateDialog(this);
		
		// 종료 버튼은 SPHomeActivity 위에서만 보여줌
			View btnExit = findViewById(R.id.sp_layout_exit);			
			
			if (btnExit != null) {
				try {
					// The cast throws when the context is not an Activity, and the catch then just
					// hides the exit button. Only an exact class-name match wires the button to
					// finish the activity.
					if( ((Activity)mContext).getClass().getName().equals("com.ralromex.air.activity.SPHomeActivity") ) {
						btnExit.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								((Activity)mContext).finish();
							}
						});
					} else {
						btnExit.setVisibility(View.GONE);
						findViewById(R.id.vgLogoBar).setVisibility(View.GONE);
					}
				} catch (Exception e) {
					btnExit.setVisibility(View.GONE);
				}
			}				
		
	}
	
	@Override
	public void MenuItemSelectedEvent(int id) {
		SmartPlatform smartPlatform = SmartPlatform.get();
		// Each item passes a different fixed code to SmartPlatform's start call. Quit broadcasts
		// the home activity's finish action and then cancels this dialog.
		if( id == R.id.sp_option_menu_home ) {
			smartPlatform.startTvingAir(mContext, 16);
		} else if (id == R.id.sp_option_menu_friends ) {			
			smartPlatform.startTvingAir(mContext, 32);
		} else if( id == R.id.sp_option_menu_recommend ) {
			smartPlatform.startTvingAir(mContext, 48);
		} else if( id == R.id.sp_option_menu_myinfo ) {
			smartPlatform.startTvingAir(mContext, 64);
		} else if( id == R.id.sp_option_menu_quit ) {
			mContext.sendBroadcast(new Intent(SPHomeActivity.ACTION_FINISH));
			cancel();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean rvalue = false;
		
		switch (keyCode) {
		// When the option menu is disabled there is no break, so control falls through to default
		// and the key gets normal dialog handling.
		case KeyEvent.KEYCODE_MENU:
			if( useOptionMenu ) {
				settingMenu();
				rvalue = true;
				break;
			}
		default:
			rvalue = super.onKeyDown(keyCode, event);
		}
		
		return rvalue;
	}
	
	private void settingMenu() {
		if( mMenu.isShowing() ) {
			mMenu.hide();
		} else {
			// The popup menu is anchored to the view with id tvTitle in the current layout.
			mMenu.show(findViewById(R.id.tvTitle), R.layout.sp_stub_menu);
		}
	}
	
	@Override
	public void onBackPressed() {
		if( mMenu.isShowing() ) {
			mMenu.hide();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void cancel() {
		super.cancel();
		// Runs after the normal cancel, so the manager hears about every cancel. This includes the
		// back key, which the platform routes through cancel, and subclasses' own cancel calls.
		mDialogManager.onCancel(this);
	}
	
}
