/*
 * Runs the main screen: a navigation drawer whose seven rows select child fragments for the
 * content frame, plus an action bar menu with cast items and a connection-state icon. It binds the
 * data, audio and cast services with itself as the ServiceConnection. Only once all three are
 * connected does it rebuild the menu and listen for local broadcasts. While started, a timer asks
 * the data service every five seconds to refresh the remote file list and, when needed, the server
 * IP info. The selected drawer position survives recreation through saved state and is stored in
 * preferences when the view is destroyed.
 */
package com.tortetro.zimly.ui.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.tortetro.util.LocalBinder;
import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.remote.RemoteDataConnector;
import com.tortetro.zimly.ui.BackKeyCallback;
import com.tortetro.zimly.ui.common.CastInstructionDialogFragment;
import com.tortetro.zimly.ui.connection.ConnectionWrapperActivity;
import com.tortetro.zimly.ui.download.DownloadFragment;
import com.tortetro.zimly.ui.media.audio.AudioFragment;
import com.tortetro.zimly.ui.media.folder.FolderListFragment;
import com.tortetro.zimly.ui.media.playlist.FavoriteFragment;
import com.tortetro.zimly.ui.media.playlist.PlaylistFragment;
import com.tortetro.zimly.ui.media.video.VideoListFragment;
import com.tortetro.zimly.ui.setting.MoreWrapperFragment;

import java.util.Timer;
import java.util.TimerTask;

import lib.zimly.cloud.nativeclass.IpInfo;

public class MediaFragment extends Fragment implements BackKeyCallback, ServiceConnection{
	private static final int REQUEST_CONNECTION = 1001;	
	/**
	 * The three arrays are index-aligned: drawer position i shows sDrawerNames[i] with
	 * drawerIcons[i] and opens sFragmentNames[i], so an entry added to one must be added to all at
	 * the same index.
	 */
	private static final String[] sFragmentNames = {
		AudioFragment.class.getName(),
		VideoListFragment.class.getName(),
		PlaylistFragment.class.getName(),
		FavoriteFragment.class.getName(),
		FolderListFragment.class.getName(),
		DownloadFragment.class.getName(),
        MoreWrapperFragment.class.getName()
	};
	private static final int[] sDrawerNames = {
		R.string.title_audio,
		R.string.title_video,
		R.string.title_playlist,
		R.string.title_favorite,
		R.string.title_folder,
		R.string.title_download,
        R.string.title_more
	};
	private static final int[] drawerIcons = {
		R.drawable.ic_drw_audio,
		R.drawable.ic_drw_video,
		R.drawable.ic_drw_plist,
		R.drawable.ic_drw_favo,
		R.drawable.ic_drw_fold,
		R.drawable.ic_drw_down,
        R.drawable.ic_drw_more
	};

	/**
	 * Timer for the periodic refresh; it is non-null only between onStart and onStop.
	 */
	private Timer mTimer;
	
	private ActionBarActivity mActivity;
	private DataService mDataService;
	private AudioService mAudioService;
	private CastService mCastService;

	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Index into the three drawer arrays for the page being shown; it is saved to the instance
	 * state and to preferences.
	 */
	private int mCurrentPosition;
	/**
	 * Child fragment last committed by showFragment, used to find what to detach and where to
	 * route the back key.
	 */
	private Fragment displayingFragment;

    private LocalBroadcastManager mLocalBroadcastManager = null;

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = (ActionBarActivity) activity;
		// The same ServiceConnection serves all three bindings, so onServiceConnected tells them
		// apart by component class name.
		mActivity.bindService(new Intent(mActivity, DataService.class), this,
				Context.BIND_AUTO_CREATE);
		mActivity.bindService(new Intent(mActivity, AudioService.class), this,
				Context.BIND_AUTO_CREATE);
		
		mActivity.bindService(new Intent(mActivity, CastService.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final ActionBar actionBar = mActivity.getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		setHasOptionsMenu(true);
		
		// Restored state wins over the start-mode preference. With no saved state, mode "0"
		// reopens the page saved in setting_last_page, "1" opens position 0 (audio) and "2"
		// position 1 (video); any other mode leaves the field at its default of 0.
		if (savedInstanceState != null) {
			mCurrentPosition = savedInstanceState.getInt("mCurrentPosition", 0);
		} else {
			SharedPreferences sp = getSettingPreferences();
			String startMode = sp.getString("setting_start_mode", "0");
			if ("0".equals(startMode)) {
				mCurrentPosition = sp.getInt("setting_last_page", 0); 
			} else if ("1".equals(startMode)) {
				mCurrentPosition = 0; 
			} else if ("2".equals(startMode)) {
				mCurrentPosition = 1; 
			}
		}

		final View v = inflater.inflate(R.layout.fragment_media, container,
				false);
		assert v != null;
		final DrawerLayout drawerLayout = (DrawerLayout) v
				.findViewById(R.id.drawer_layout);
		final ListView drawerList = (ListView) v
				.findViewById(R.id.left_drawer);

		// Each drawer open or close invalidates the menu, so onPrepareOptionsMenu runs again and
		// refreshes the connection icon.
		mDrawerToggle = new ActionBarDrawerToggle(mActivity, drawerLayout,
				R.drawable.ic_drawer, android.R.string.ok, android.R.string.cancel) {
			@Override
			public void onDrawerClosed(final View view) {
				mActivity.supportInvalidateOptionsMenu();
			}
			
			@Override
			public void onDrawerOpened(final View drawerView) {
				mActivity.supportInvalidateOptionsMenu();
			}
		};

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		drawerLayout.setDrawerListener(mDrawerToggle);
		drawerList.setAdapter(new DrawerAdapter(inflater));
		drawerList.setItemChecked(mCurrentPosition, true);
		// A fully transparent selector, so pressed rows get no highlight.
		drawerList.setSelector(new ColorDrawable(0));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				drawerLayout.closeDrawers();
				showFragment(position);
				// The position is stored on every click so that onSaveInstanceState and
				// onDestroyView persist the latest page.
				mCurrentPosition = position;
			}
		});
		mDrawerToggle.syncState();

		showFragment(mCurrentPosition);
		
		setHasOptionsMenu(true);
		
		return v;
	}

	private SharedPreferences getSettingPreferences() {
		return mActivity.getSharedPreferences("setting_preferences", Context.MODE_PRIVATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Each branch stores one service; the binder casts differ because DataService uses its own
		// LocalBinder type.
		if (DataService.class.getName().equals(name.getClassName())) {
			mDataService = ((DataService.LocalBinder) service).getService();
		} else if (AudioService.class.getName().equals(name.getClassName())) {
			mAudioService = (AudioService) ((LocalBinder) service).getService();
		} else if (CastService.class.getName().equals(name.getClassName())) {
			mCastService = (CastService) ((LocalBinder) service).getService();
			mCastService.setRouteAddListener(new CastService.RouteAddListener() {
				@Override
				public void onAdded() {
					// The instruction dialog appears only while this fragment is resumed; a route
					// added at any other time shows nothing.
					if (isResumed()) {
						final CastInstructionDialogFragment dialog = CastInstructionDialogFragment.newInstance(mActivity);
						dialog.show(getChildFragmentManager(), CastInstructionDialogFragment.class.getName());
					}
				}
			});
		}
		
		// The menu is rebuilt only when all three services are in, because onCreateOptionsMenu
		// adds its items only when the data and cast services are present.
		if (mDataService != null && mAudioService != null && mCastService != null) {
			mActivity.supportInvalidateOptionsMenu();

            mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
            IntentFilter itFilter = new IntentFilter();
            itFilter.addAction(AudioService.NOTIFY_STATE_CHANGE);
            itFilter.addAction(DataService.ACTION_DATA_LOADED);
            itFilter.addAction(DataService.ACTION_DATA_CHANGED);
            mLocalBroadcastManager.registerReceiver(mReceiver, itFilter);

		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clears only the data service reference, whichever service disconnected.
		mDataService = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Any earlier timer is cancelled first, so at most one refresh loop runs.
		cancelTimer();
		
		mTimer = new Timer();
		// The task runs on the timer's own thread, first right away and then every 5000 ms.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					// Until DataService is bound, mDataService is null; the NullPointerException
					// is caught below and the tick ends without doing anything.
					RemoteDataConnector rdc = (RemoteDataConnector) mDataService.getDataConnector(RemoteDataConnector.class.getName());
					rdc.requestFileListUpdate();

                    IpInfo serverLocalIp = DataService.getLocalIp();
                    // IP info is fetched again when there is none or when its resultCode is
                    // anything other than 0, -3 or -5; those three codes leave it alone.
                    if (serverLocalIp != null && (serverLocalIp.resultCode == 0 ||
                            serverLocalIp.resultCode == -3 ||
                            serverLocalIp.resultCode == -5)) {

                    } else {
                        mDataService.retrieveServerIpInfo();
                    }

				} catch (NullPointerException ex) {
				}
			}
		}, 0, 5000);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		cancelTimer();
	}
	
	private void cancelTimer() {
		if (mTimer != null) {
			// A cancelled Timer cannot take new tasks, so the reference is dropped and onStart
			// builds a fresh one.
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		setHasOptionsMenu(false);
		
		SharedPreferences sp = getSettingPreferences();
		SharedPreferences.Editor edit = sp.edit();
		// Saves the shown page for start mode "0"; commit writes synchronously.
		edit.putInt("setting_last_page", mCurrentPosition);
		edit.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();

        // The receiver is registered only after all services connect, so it is unregistered only
        // if that happened.
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
        }

		mActivity.unbindService(this);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("mCurrentPosition", mCurrentPosition);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cast items and the connection item are added only once both services are bound; until
		// then the menu has neither.
		if (mDataService != null && mCastService != null) {
			mCastService.onCreateOptionsMenu(inflater, menu);

			final MenuItem onDevice = menu.add(65536, R.id.actionbar_menu_ondevice, 90, "Connection");
			SetMenuIcon(onDevice);
		}
	}

	private void SetMenuIcon(MenuItem onDevice) {
		// The item is always shown in the action bar. An isRemoteState of 0, 1 or 2 picks the
		// none, on or off connection icon; any other value keeps the icon already set.
		if (onDevice != null) {
			MenuItemCompat.setShowAsAction(onDevice, MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch (mDataService.isRemoteState()) {
				case 0 : {
					onDevice.setIcon(R.drawable.ic_ab_connection_none);
					break;
				}
				case 1 : {
					onDevice.setIcon(R.drawable.ic_ab_connection_on);
					break;
				}
				case 2 : {
					onDevice.setIcon(R.drawable.ic_ab_connection_off);
					break;
				}
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The item is looked up by ID because it is absent if the services were not yet bound when
		// the menu was created; SetMenuIcon ignores null.
		MenuItem onDevice = menu.findItem(R.id.actionbar_menu_ondevice);
		SetMenuIcon(onDevice);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the home button first and consumes it to open or close the
		// drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		boolean handled = false;
		if (item.getItemId() == R.id.actionbar_menu_ondevice) {
			final Intent intent = new Intent(mActivity, ConnectionWrapperActivity.class);
			startActivityForResult(intent, REQUEST_CONNECTION);
		}
		
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// After the connection screen returns, with any result code, the menu is rebuilt so the
		// icon shows the new connection state.
		if (requestCode == REQUEST_CONNECTION) {
			mActivity.supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Delegates to the shown child if it implements BackKeyCallback; otherwise returns false.
		return (displayingFragment instanceof BackKeyCallback) ? ((BackKeyCallback)displayingFragment).onBackPressed() : false;
	}
	
	private void showFragment(int position) {
		// The position must lie within 0 to 6, the indices of sFragmentNames; for example, 5 opens
		// DownloadFragment.
		final String fragmentName = sFragmentNames[position];
		
		showFragment(fragmentName);
	}

	private void showFragment(String fragmentName) {
		final FragmentManager fm = getChildFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		try {
			// The current child is found by its class name because each fragment is added with its
			// class name as tag. On the first call displayingFragment is null, and the caught
			// NullPointerException skips the detach.
			Fragment fragment = (Fragment) fm.findFragmentByTag(displayingFragment.getClass().getName());
			ft.detach(fragment);
		} catch (NullPointerException ex) {
		}	

		// Detached fragments remain in the child FragmentManager, so going from Audio to Video and
		// back reattaches the same AudioFragment instead of instantiating a new one.
		Fragment fragment = fm.findFragmentByTag(fragmentName);
		if (fragment == null) {
			fragment = Fragment.instantiate(mActivity, fragmentName);
			ft.add(R.id.content_frame, fragment, fragmentName);
		} else {
			ft.attach(fragment);
		}
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
		
		// Recorded right after commit, although the transaction itself runs later on the main
		// thread.
		displayingFragment = fragment;
	}

	/**
	 * Builds drawer rows from sDrawerNames and drawerIcons, reusing a recycled row view when the
	 * list passes one in.
	 */
	private static class DrawerAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public DrawerAdapter(final LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return sDrawerNames.length;
		}

		@Override
		public Integer getItem(final int position) {
			// The item is the string resource ID of the row's title.
			return sDrawerNames[position];
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, final ViewGroup parent) {
			if (v == null) {
				v = inflater.inflate(R.layout.drawer_list_row, parent, false);
			}
			assert v != null;
			final ImageView icon = (ImageView) v.findViewById(R.id.icon);
			icon.setImageResource(drawerIcons[position]);
			final TextView name = (TextView) v.findViewById(R.id.name);
			name.setText(sDrawerNames[position]);
			return v;
		}
	}

    /**
     * Only ACTION_DATA_CHANGED acts, by rebuilding the menu so the connection icon refreshes; the
     * other two registered actions arrive and are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (DataService.ACTION_DATA_CHANGED.equals(action)) {
                mActivity.supportInvalidateOptionsMenu();
            }
        }
    };

}
