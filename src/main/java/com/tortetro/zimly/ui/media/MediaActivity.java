/*
 * Hosts one content fragment, chosen by class name from the launching intent, under an action bar
 * with an up arrow. displayContentFragment tags each fragment with its class name, so a fragment
 * already in the FragmentManager is reattached instead of created again. A new fragment takes its
 * arguments from the KEY_ARGUMENT bundle extra. The cast UI is bound only while the activity is
 * started.
 */
package com.tortetro.zimly.ui.media;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.torbezo.zimly.R;
import com.tortetro.zimly.cast.CastService;

public class MediaActivity extends ActionBarActivity {
	public static final String CLASS_NAME = MediaActivity.class.getName();
	public static final String KEY_FRAGMENT_NAME = CLASS_NAME + ".KEY_FRAGMENT_NAME";
	public static final String KEY_ARGUMENT = CLASS_NAME + ".KEY_ARGUMENT";

    private String mLastFragmentName;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_media);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		final String fragmentName = getIntent().getStringExtra(KEY_FRAGMENT_NAME);
		displayContentFragment(fragmentName);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, closes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("mLastFragmentName", mLastFragmentName);
	}

	private void displayContentFragment(final String fragmentName) {
		// Asking for the name already shown is a no-op, so the same fragment is not detached and
		// reattached.
		if (!fragmentName.equals(mLastFragmentName)) {
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			final Fragment lastFragment = fm.findFragmentByTag(mLastFragmentName);
			if (lastFragment != null) {
				ft.detach(lastFragment);
			}
			
			Fragment fragment = fm.findFragmentByTag(fragmentName);
			if (fragment == null) {		
				// A new fragment gets its arguments before it is added; an existing one keeps the
				// arguments it was created with.
				fragment = Fragment.instantiate(this, fragmentName);
				final Bundle arguments = getIntent().getBundleExtra(KEY_ARGUMENT);
				fragment.setArguments(arguments);
				ft.add(R.id.main_content, fragment, fragmentName);
			} else {
				ft.attach(fragment);
			}
			
			mLastFragmentName = fragmentName;
			ft.commit();
		}
	}
    
    @Override
    protected void onStart() {
    	// Cast UI is bound before super.onStart, and onStop unbinds it after super.onStop, so the
    	// binding spans the started state.
    	CastService.bindUi();
    	
    	super.onStart();
    }
    
    @Override
	protected void onStop() {
        super.onStop();
        
        CastService.unbindUi();
    }
}
