package com.tortetro.zimly.ui.setting;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbezo.zimly.R;

/**
 * Drawer page "More": runs MoreActivity embedded, with the host activity as its parent, and shows
 * its window.
 */
public class MoreWrapperFragment extends Fragment {
	private static final String ID_MORE = "more";

	private LocalActivityManager mLocalActivityManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocalActivityManager = new LocalActivityManager(getActivity(), true);
		mLocalActivityManager.dispatchCreate(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_drw_more);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_more);

		// The same intent again brings back the running child and its window.
		return mLocalActivityManager.startActivity(ID_MORE, new Intent(getActivity(), MoreActivity.class)).getDecorView();
	}

	@Override
	public void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mLocalActivityManager.dispatchPause(getActivity().isFinishing());
	}

	@Override
	public void onStop() {
		super.onStop();
		mLocalActivityManager.dispatchStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(true);
	}

	/**
	 * Hands results (the Facebook login) to MoreActivity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		((MoreActivity) mLocalActivityManager.getActivity(ID_MORE)).onActivityResult(requestCode, resultCode, data);
	}
}
