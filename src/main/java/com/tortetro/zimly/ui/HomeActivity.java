/*
 * Main screen that hosts the media fragment and warns the user when they are on a non-Wi-Fi
 * connection with the remote connection enabled. A connectivity receiver and onCreate decide
 * whether the warning is due. It is shown at once only while the activity is resumed; otherwise
 * hasPendingDialog defers it to onResume. The activity also shows a one-time tip dialog and gives
 * the visible fragment the first chance at the back key. While a cast device is selected and not
 * playing, the volume keys change that device's volume.
 */
package com.tortetro.zimly.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.ui.connection.ConnectionInfo;
import com.tortetro.zimly.ui.media.MediaFragment;

import java.util.Locale;

import jp.grandtool.tracking.android.GrandConnector;

import lib.zimly.cloud.audio.MediaButtonReceiver;

import org.json.JSONException;

public class HomeActivity extends ActionBarActivity{
	
	private static final String TAG = HomeActivity.class.getSimpleName();
	
	/**
	 * The fragment shown last, used for back handling and for detaching it on the next switch.
	 */
	private Fragment mLastFragment;
	/**
	 * Set when the network warning is due but could not be shown yet; onResume shows it and clears
	 * it.
	 */
	private boolean hasPendingDialog = false;
	/**
	 * Read by the receiver to choose between showing the warning now or deferring it.
	 */
	private boolean isResumed;
	private QuitDialog mQuitDialog;
	private Toast mToast;

	private View.OnClickListener leftClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mQuitDialog.dismiss();
		}
	};
	
	private View.OnClickListener rightClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Only flags the warning here, so that it is shown from onResume.
        if (shouldShowNetworkDialog())
        	hasPendingDialog = true;

        showFragment(MediaFragment.class.getName());
        
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, filter);

        // The tip appears unless the user saved the do-not-show flag or the tip was already
        // attached once in this process, because its sAlerted flag is static.
        if (!getPreferences(MODE_PRIVATE).getBoolean(TipDialog.KEY_DO_NOT_SHOW_AGAIN, false)
        		&& !TipDialog.sAlerted) {
        	TipDialog newFragment = new TipDialog();
        	newFragment.show(getSupportFragmentManager(), TipDialog.class.getName());
        } 

		// Locale.equals compares language and country, so this runs only for the exact ja_JP
		// default.
		if(Locale.JAPAN.equals(Locale.getDefault())){
			GrandConnector.track( getApplicationContext() );
		}

	}
    
    @Override
    protected void onStart() {
    	// Binding happens before super.onStart, and unbinding happens after super.onStop.
    	CastService.bindUi();
    	
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	CastService.unbindUi();
    }

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
		if (hasPendingDialog)
			showNetworkAlert();
		
		AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Registered again on every resume.
		audioMgr.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events pass through to the system unless a cast service exists, a device is selected
		// and it is not playing.
		CastService chromeCastService = CastService.get();
		if(chromeCastService == null){
			return super.onKeyDown(keyCode, event);
		}
		
		if(chromeCastService.getSelectedDevice() == null || chromeCastService.isPlaying()){
			return super.onKeyDown(keyCode, event);
		}
		
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			double volume = chromeCastService.getVolume();
			// Steps by 0.05 and clamps at 1.0; for example, 0.98 becomes 1.0, not 1.03.
			chromeCastService.setVolume(Math.min(1.0, volume + 0.05f));
			
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			double volume = chromeCastService.getVolume();
			// Clamped at 0.0, so 0.03 becomes 0.0.
			chromeCastService.setVolume(Math.max(volume - 0.05f, 0.0));
			
		} else {
			return super.onKeyDown(keyCode, event);
		}
		
		// Returning true consumes the volume key, so the phone volume does not change.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onBackPressed() {
		// A BackKeyCallback fragment that returns true stops the activity from handling back.
		if (null != mLastFragment
				&& mLastFragment instanceof BackKeyCallback
				) {
			BackKeyCallback cb = (BackKeyCallback) mLastFragment;
			if (cb.onBackPressed())
				return;
		}
		
		super.onBackPressed();
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// When the conditions no longer hold, a deferred warning is dropped so a stale one
				// is not shown later.
				if (shouldShowNetworkDialog()) {
					if (isResumed)
						showNetworkAlert();
					else
						hasPendingDialog = true;
				} else {
					hasPendingDialog = false;
				}
			}
		}
	};

	/**
	 * True only for a connected network whose type is not Wi-Fi; with no active network, or one
	 * that is not connected, the result is false.
	 */
	private boolean isNetworkMobile() {
		boolean result = true;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
			result = false;
		} else {
			int type = activeNetworkInfo.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Reads JSON stored under the ConnectionInfo class name in DataService's preferences; a
	 * missing value or a parse failure leaves the result false.
	 */
	private boolean useRemoteConnection() {
		SharedPreferences sp = getSharedPreferences(DataService.class.getName(),
				Context.MODE_PRIVATE);
		String cInfoString = sp.getString(ConnectionInfo.class.getName(), null);
		boolean enabled = false;
		try {
			ConnectionInfo connectionInfo = new ConnectionInfo(cInfoString);
			enabled = connectionInfo.enable;
		} catch (JSONException | NullPointerException e) {}
		
		return enabled;
	}

	private boolean shouldShowNetworkDialog() {
		// The setting counts as on when it was never saved.
		boolean isSettingOn = getSharedPreferences("setting_preferences", 0).getBoolean("setting_mobile_alert", true);
		boolean isMobile = isNetworkMobile();
		boolean useRemoteConnection = useRemoteConnection();
		
		// Once the alert has attached, its static sAlerted flag blocks further warnings in this
		// process.
		return isSettingOn && isMobile && useRemoteConnection
				&& !NetworkAlertDialog.sAlerted;
	}

	private void showNetworkAlert() {
		NetworkAlertDialog newFragment = new NetworkAlertDialog();
		newFragment.show(getSupportFragmentManager(),
				NetworkAlertDialog.class.getName());
		// Clears the deferred flag so onResume does not show the alert again.
		hasPendingDialog = false;
	}

	/**
	 * Fragments are tagged with their class name, so an earlier instance is found and reattached
	 * instead of recreated. Otherwise a new one replaces the contents of main_frame, and the
	 * previous fragment is detached.
	 */
	private void showFragment(String fragmentName) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (mLastFragment != null){
			Fragment lastFragment = fm.findFragmentByTag(mLastFragment.getClass().getName());
			if(lastFragment != null){
				ft.detach(lastFragment);
			}
		}
		
		Fragment fragment = fm.findFragmentByTag(fragmentName);
		if (fragment != null)
			ft.attach(fragment);
		else {
			fragment = Fragment.instantiate(this, fragmentName);
			ft.replace(R.id.main_frame, fragment, fragmentName);
		}
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Set before commit, so back handling goes to the new fragment right away.
		mLastFragment = fragment;
		ft.commit();
	}
	
	public static class TipDialog extends DialogFragment {
		public static final String KEY_DO_NOT_SHOW_AGAIN = "KEY_DO_NOT_SHOW_AGAIN";
		/**
		 * Static, so it holds for the whole process and not for one dialog instance.
		 */
		public static boolean sAlerted = false;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			
			sAlerted = true;
		}

		@SuppressWarnings("deprecation")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_tip);
			dialog.setContentView(R.layout.dialog_inducement);
			CheckBox cb = (CheckBox) dialog.findViewById(R.id.checkbox);
			// Any change of the box, checked or unchecked, saves its state and closes the tip.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// getActivity().getPreferences is the same activity-private file that onCreate
					// reads the flag from.
					SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean(KEY_DO_NOT_SHOW_AGAIN, isChecked);
					edit.commit();
					
					dismiss();
				}
			});
			
			return dialog;
		}
	}

	/**
	 * 모바일 알림창 띄우기
	 */
	public static class NetworkAlertDialog extends DialogFragment implements
			DialogInterface.OnClickListener {
		public static boolean sAlerted = false;

		HomeActivity activity;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The cast requires the hosting activity to be a HomeActivity.
			this.activity = (HomeActivity) activity;

			sAlerted = true;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.libMobileNetworkMessage);
			builder.setPositiveButton(android.R.string.ok, this);
			return builder.create();
		}

		/**
		 * Pressing the only button, OK, just dismisses the dialog, and sAlerted stays true.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				activity.finish();
				sAlerted = false;
			}
		}
	}
}
