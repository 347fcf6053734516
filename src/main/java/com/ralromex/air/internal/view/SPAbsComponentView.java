/*
 * Maps Android view callbacks onto a lifecycle that subclasses implement: each constructor calls
 * onCreate, gaining or losing window focus calls onResume or onPause, and detaching from the
 * window calls onDestroy.
 */
package com.ralromex.air.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class SPAbsComponentView extends LinearLayout
{
	
	public SPAbsComponentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Runs before any subclass constructor body or field initializer, so subclass fields are
		// still unassigned inside onCreate.
		this.onCreate(context);
	}
	
	public SPAbsComponentView(Context context)
	{
		super(context);
		
		this.onCreate(context);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		
		if (hasWindowFocus)
		{
			this.onResume();
		}
		else
		{
			this.onPause();
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		this.onDestroy();
	}
	
	public abstract void onCreate(Context context);
	public abstract void onResume();
	public abstract void onPause();
	public abstract void onDestroy();
	
}
