/*
 * Base activity that nests each content layout inside a root layout holding the action bar, then
 * builds the ActionBar over it. Subclasses fill the menu through onCreateNomadOptionMenu and
 * receive overflow picks in onActionBarMenuSelected.
 */
package com.torbezo.lib.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torbezo.lib.R;
import com.torbezo.lib.view.ActionMode;
import com.torbezo.lib.view.Menu;

public abstract class CompatActivity extends FragmentActivity {
	/**
	 * Passing this to setContentView installs only the action bar frame, with no content.
	 */
	public final static int NO_CONTENT_VIEW = -1;
	private ActionBar mActionBar;
	ActionMode mActionMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setTheme(android.R.style.Theme_NoTitleBar);
	}

	public boolean onCreateNomadOptionMenu(Menu menu) {
		return false;
	}

	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater =
				(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout appWindow = (LinearLayout)inflater.inflate(R.layout.actionbar_activity_root, null);

		if(layoutResID != NO_CONTENT_VIEW) {
			FrameLayout contentFrame = (FrameLayout)appWindow.findViewById(R.id.nomad_content);
			View content = inflater.inflate(layoutResID, null);
			contentFrame.addView(content);
		}

		super.setContentView(appWindow);
		
		// The ActionBar is made after super.setContentView because its constructor finds views by
		// id; until then mActionBar is null, so setTitle would throw.
		mActionBar = new ActionBar(this);
	}
	
	public ActionBar getNomadActionBar() {
		return mActionBar;
	}
	
	public void onActionBarMenuSelected(int menuIndex) {
		
	}
	
	public void setActionBarVisible(boolean visible) {
		if(visible) {
			findViewById(R.id.actionBar).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.actionBar).setVisibility(View.GONE);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);

		mActionBar.setTitle(title);
		
	}

	/**
	 * Swaps the bar's custom frame for the contextual layout and hides home; it always returns
	 * null.
	 */
	public ActionMode startNomadActionMode(ActionMode.Callback callback) {
		mActionBar.setCustomView(R.layout.actionbar_contextual);
		mActionBar.mHomeButton.setVisibility(View.GONE);
		return null;
	}

}
