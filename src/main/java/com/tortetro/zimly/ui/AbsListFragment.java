package com.tortetro.zimly.ui;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ListFragment;

import com.tortetro.zimly.data.ConnectionHelper;
import com.tortetro.zimly.data.DataService;

/**
 * Base of the media lists. It binds DataService for the fragment's life and reports the
 * connection on the main thread; getDataService blocks until the service is bound, so a loader
 * thread can call it.
 */
public abstract class AbsListFragment extends ListFragment {

	private final ConnectionHelper mConnectionHelper = new ConnectionHelper() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// super runs first so the helper holds the service before subclasses hear of it.
			super.onServiceConnected(componentName, iBinder);
			AbsListFragment.this.onServiceConnected(getDataService());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			AbsListFragment.this.onServiceDisconnected();
		}
	};

	public abstract void onServiceConnected(DataService dataService);

	public abstract void onServiceDisconnected();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bound in onCreate and unbound in onDestroy, so the binding lasts the fragment's whole
		// life, with or without views.
		mConnectionHelper.bindService(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// getActivity is still set here, because the fragment detaches only after onDestroy.
		mConnectionHelper.unbindService(getActivity());
	}

	/**
	 * Blocks until bound, so on the main thread call it only once onServiceConnected has run.
	 */
	protected DataService getDataService() {
		return mConnectionHelper.getDataService();
	}
}
