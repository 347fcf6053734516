package com.tortetro.zimly.ui.setting;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Runs one activity embedded, with the host activity as its parent, and drives its lifecycle
 * with this fragment's.
 */
public abstract class EmbeddingFragment extends Fragment {
	LocalActivityManager mLocalActivityManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// true is single mode: one embedded child runs at a time.
		mLocalActivityManager = new LocalActivityManager(getActivity(), true);
		mLocalActivityManager.dispatchCreate(null);
	}

	/**
	 * Starts the embedded activity and returns its window; the same intent again brings back the
	 * running child and its window.
	 */
	View embed(String id, Class<? extends Activity> activity) {
		return mLocalActivityManager.startActivity(id, new Intent(getActivity(), activity)).getDecorView();
	}

	@Override
	public void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passes whether the host is finishing, so the child finishes along with it.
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
		// Always true: the children end with this fragment even if the host lives on.
		mLocalActivityManager.dispatchDestroy(true);
	}
}
