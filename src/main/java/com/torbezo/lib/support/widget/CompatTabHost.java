/*
 * TabHost subclass that adds an older look on API level 10 and below: a visible divider, a custom
 * inflated tab indicator, and an underbar shown only under the selected tab. On newer levels it
 * keeps the plain text indicators. compatize runs when the view is attached, and setCurrentTab
 * redraws the underbars after each switch.
 */
package com.torbezo.lib.support.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.torbezo.lib.R;

public class CompatTabHost extends TabHost{
	public CompatTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CompatTabHost(Context context) {
		super(context);
	}
	
	public void compatize() {
		/* for below HoneyComp */
		if(Build.VERSION.SDK_INT <= 10) {
			// The layout holding this host must contain a view with id tab_divider, or this throws
			// NullPointerException on API level 10 and below.
			findViewById(R.id.tab_divider).setVisibility(View.VISIBLE);
		}
	}
	
	public TabSpec newCompatTabSpec(String tag, String indicator, int iconRes) {
		TabSpec spec;
		/* for below HoneyComp */
		if(Build.VERSION.SDK_INT <= 10) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the tab widget as parent with attach false gives correct layout params
			// without adding the view, since TabHost adds the indicator itself.
			View v = inflater.inflate(R.layout.tab_indicater_holocompt, getTabWidget(), false);
			((TextView)v.findViewById(R.id.title)).setText(indicator);
			spec = newTabSpec(tag).setIndicator(v);

		}else {
			// On newer API levels the iconRes argument is not used; only the text indicator is
			// set.
			spec = newTabSpec(tag).setIndicator(indicator);
		}
		
		return spec;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		compatize();
	}
	
	@Override
	public void setCurrentTab(int index) {
		super.setCurrentTab(index);
		
		/* for below HoneyComp */
		if(Build.VERSION.SDK_INT <= 10) {
			// For example, with 3 tabs and index 1, only the second indicator's underbar is
			// visible.
			int size = getTabWidget().getChildCount();
			for(int i = 0; i < size; ++i) {
				View indicator = getTabWidget().getChildAt(i);
				View underbar = indicator.findViewById(R.id.underbar);
				// Indicators without an underbar view, such as plain text ones, are skipped.
				if(underbar != null) {
					if(i == index) {
						underbar.setVisibility(View.VISIBLE);
					}else {
						underbar.setVisibility(View.GONE);
					}
				}
			}
		}

		/* 탭 위젯의 descendant focusability 를 잠시 막았다가 원래 값으로 되돌린다 */
		TabWidget widget = getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		widget.setDescendantFocusability(oldFocusability);
	}
}
