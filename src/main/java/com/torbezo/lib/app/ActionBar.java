/*
 * Wraps the action bar views that CompatActivity.setContentView installs, so it must be built only
 * after that layout is on screen. The constructor looks up every bar view by id from the parent
 * activity. onClick finishes the activity for the home button and opens MenuSelectDialog for the
 * overflow button. The dialog reports the picked index back through
 * CompatActivity.onActionBarMenuSelected.
 */
package com.torbezo.lib.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbezo.lib.R;
import com.torbezo.lib.view.Menu;

public class ActionBar implements View.OnClickListener{
	ImageButton mHomeButton;
	LinearLayout mActionButtonHolder;
	TextView mTitleText;
	CompatActivity mParentActivity;
	ViewGroup mActionBar;
	FrameLayout mActionFrame;
	ImageButton mOverflowButton;
	Menu mActions;

	/** package private */
	ActionBar(CompatActivity parent) {
		mParentActivity = parent;
		// The bar root is cast to LinearLayout here, so the actionBar id in the root layout must
		// be a LinearLayout or this throws ClassCastException.
		mActionBar = (LinearLayout)parent.findViewById(R.id.actionBar);

		mHomeButton = (ImageButton)parent.findViewById(R.id.homeButton);
		mHomeButton.setVisibility(View.GONE);

		mTitleText = (TextView)parent.findViewById(R.id.title);

		mActionFrame = (FrameLayout)parent.findViewById(R.id.actionFrame);
		mActionButtonHolder = (LinearLayout)parent.findViewById(R.id.actionButtonHolder);

		mOverflowButton = (ImageButton)parent.findViewById(R.id.overflowButton);
		mActions = new Menu();
		parent.onCreateNomadOptionMenu(mActions);
		mOverflowButton.setVisibility(View.GONE);

		Menu menu = new Menu();
		// Only this second call's return value decides whether the action-button holder is shown;
		// the base CompatActivity returns false, which hides it.
		boolean showMenus = mParentActivity.onCreateNomadOptionMenu(menu);
		if(showMenus) {
			mActionButtonHolder.setVisibility(View.VISIBLE);
		}else {
			mActionButtonHolder.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.homeButton) {
			mParentActivity.finish();
		}else if(id == R.id.overflowButton) {
			showMenuSelectDialog();
		}
	}
	
	public void setBackgroundResources(int res) {
		mParentActivity.findViewById(R.id.actionBar).setBackgroundResource(res);
	}
	
	public void setCustomView(int layoutId) {
		LayoutInflater inflater =
				(LayoutInflater)mParentActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Inflated with no parent, so the layout attributes on the XML root are not applied;
		// addView then gives it the frame's default params.
		View v = inflater.inflate(layoutId, null);
		setCustomView(v);
	}
	
	public void setCustomView(View v) {
		// Clearing first keeps at most one custom view in the frame.
		mActionFrame.removeAllViews();
		mActionFrame.addView(v);
	}
	
	public void setLogo(Drawable d) {
		mHomeButton.setImageDrawable(d);
	}
	
	private void showMenuSelectDialog() {
		FragmentManager fm = mParentActivity.getSupportFragmentManager();
		// Any dialog still registered under the same tag is removed first, so repeated overflow
		// taps do not stack dialogs.
		Fragment oldDialog = fm.findFragmentByTag("menu_select");
		if(oldDialog != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(oldDialog);
			ft.commit();
		}
		Resources res = mParentActivity.getResources();
		// The list shows the resource string array, not the entries in mActions.
		MenuSelectDialog.newInstance(res.getStringArray(R.array.tmp_overflow_items)).show(fm, "menu_select");
	}
	
	public void setTitle(CharSequence title) {
		mTitleText.setText(title);
	}
	
	public final static class MenuSelectDialog extends DialogFragment implements DialogInterface.OnClickListener{
		CompatActivity mParentActivity;
		
		/**
		 * Items go into the arguments bundle, so the fragment can rebuild its list after being
		 * recreated.
		 */
		public static MenuSelectDialog newInstance(String[] items) {
			MenuSelectDialog dialog = new MenuSelectDialog();
			Bundle args = new Bundle();
			args.putStringArray("items", items);
			dialog.setArguments(args);
			return dialog;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog;
			try {
				// If the host is not a CompatActivity, the cast fails, the catch returns a null
				// dialog and no selection is reported.
				mParentActivity = (CompatActivity)getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String[] items = getArguments().getStringArray("items");
				if (items != null) {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							getActivity(),
							android.R.layout.simple_dropdown_item_1line,
							items);
					// A checked position of -1 starts the list with nothing selected.
					builder.setSingleChoiceItems(adapter, -1, this);
				}
				
				
				setStyle(STYLE_NO_TITLE, 0);
				dialog = builder.create();
			}catch(ClassCastException e) {
				e.printStackTrace();
				dialog = null;
			}
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The index passed on is the tapped row's position in the items array.
			mParentActivity.onActionBarMenuSelected(which);

			dismiss();
		}
	}
}
