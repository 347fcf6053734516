package com.tortetro.zimly.ui.setting;

import android.content.Intent;
import android.os.Bundle;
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
public class MoreWrapperFragment extends EmbeddingFragment {
	private static final String ID_MORE = "more";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_drw_more);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_more);
		// When the view is recreated, embed returns the running child's window, so MoreActivity
		// keeps its state.
		return embed(ID_MORE, MoreActivity.class);
	}

	/**
	 * Hands results (the Facebook login) to MoreActivity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results arrive at this fragment, not at the embedded activity, so they are passed on.
		// MoreActivity must be running under ID_MORE.
		super.onActivityResult(requestCode, resultCode, data);
		((MoreActivity) mLocalActivityManager.getActivity(ID_MORE)).onActivityResult(requestCode, resultCode, data);
	}
}
