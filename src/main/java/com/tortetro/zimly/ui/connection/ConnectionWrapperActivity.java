/*
 * Runs ConnectionActivity as an embedded child through LocalActivityManager, shows its window as
 * this activity's content, and forwards each lifecycle step to it. When DataService binds, the
 * service is handed to the child. Results of activities started through this parent are passed on
 * to the child as well. The child must be started in onCreate before bindService, because the
 * service callback uses mConnectionActivity.
 */
package com.tortetro.zimly.ui.connection;

import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;

import com.tortetro.zimly.data.DataService;

/**
 * Embeds ConnectionActivity as its child and gives it what it needs from a parent: the action bar
 * activity with the support FragmentManager for its dialogs, the bound DataService, and the results
 * of the activities it starts through this parent.
 */
public class ConnectionWrapperActivity extends ActionBarActivity {

	/**
	 * Key under which LocalActivityManager keeps the child; the same id is used to start it and to
	 * look it up.
	 */
	private static final String ID_CONNECTION = "connection";

	private LocalActivityManager mLocalActivityManager;
	private ConnectionActivity mConnectionActivity;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected (ComponentName name, IBinder service) {
			// Casts the binder to DataService's local binder; mConnectionActivity is already set
			// by onCreate, since binding starts only after the child exists.
			mConnectionActivity.onServiceConnected(((DataService.LocalBinder)service).getService());
		}

		@Override
		public void onServiceDisconnected (ComponentName name) {
		}
	};

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Single mode, in which only one embedded activity is resumed at a time.
		mLocalActivityManager = new LocalActivityManager(this, true);
		// dispatchCreate must come before startActivity; null means the child restores no saved
		// state.
		mLocalActivityManager.dispatchCreate(null);
		// startActivity returns the child's window, whose decor view becomes this activity's whole
		// content.
		Window window = mLocalActivityManager.startActivity(ID_CONNECTION, new Intent(this, ConnectionActivity.class));
		setContentView(window.getDecorView());
		mConnectionActivity = (ConnectionActivity)mLocalActivityManager.getActivity(ID_CONNECTION);

		bindService(new Intent(this, DataService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume () {
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	protected void onPause () {
		super.onPause();
		mLocalActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onStop () {
		super.onStop();
		mLocalActivityManager.dispatchStop();
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
		// Matches the bindService call in onCreate; the child is destroyed after the service is
		// released.
		unbindService(mConnection);
		mLocalActivityManager.dispatchDestroy(isFinishing());
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The child starts activities through this parent, so their results arrive here first and
		// are forwarded.
		mConnectionActivity.onActivityResult(requestCode, resultCode, data);
	}
}
