/*
 * Test activity that lists all songs through a SongListFragment and passes audio-service events on
 * to it. onCreate sets up the header, registers a receiver for the service event action and adds
 * the fragment. onServiceEventOccured and onListEventOccured either update the now-playing
 * indicator at once or, when activityState flag 4 is off, set bit flags in contentState that
 * onResume later acts on and clears. A Handler maps volume messages to next and previous track,
 * and onDestroy unregisters the receiver registered in onCreate.
 */
package com.torbezo.zimly.test;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torbezo.zimly.Finalizing;
import com.torbezo.zimly.R;
import com.torbezo.zimly.SongSelectorActivity;
import com.torbezo.zimly.UtilsAndConstants;
import com.torbezo.zimly.ZimlyLog;
import com.torbezo.zimly.app.SongListFragment;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class MockSongListFragmentActivity extends SongSelectorActivity {

	protected static final String TAG = "AllSongs"; //$NON-NLS-1$
	
	// UI Variables
	private ImageButton btnHome;
	private RelativeLayout btnHeaderNowPlaying;
	private ViewFlipper wrapperNowPlaying;
	private TextView listHeader;
	private boolean wasResumed;
	private int oldVisibleCell = -1;

	/**
	 * Created when the field is initialized, so the instance added in onCreate is the same one
	 * that gets the play and pause calls from onServiceEventOccured.
	 */
	SongListFragment mSongSelectorFragment = new SongListFragment();

	private long mLastClickTime = 0;

	private boolean mDown = false;

	// Used for detecting volume key long pressed.
	private boolean isFirstVolumeLongPress = true;
	private boolean handledVolumeEvent = false;

	// 0: reset, 1: next track, 2: previous track
	private Handler mVolumeEventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages 1 and 2 mark the volume event as handled and clear isFirstVolumeLongPress
			// before changing track. Message 0 only resets handledVolumeEvent, so
			// isFirstVolumeLongPress stays false once either track message has arrived.
			switch (msg.what) {
			case 0:
				handledVolumeEvent = false;
				break;
			case 1:
				handledVolumeEvent = true;
				if (isFirstVolumeLongPress) {
					isFirstVolumeLongPress = false;
				}
				playNext();
				break;
			case 2:
				handledVolumeEvent = true;
				if (isFirstVolumeLongPress) {
					isFirstVolumeLongPress = false;
				}
				playPrev();
				break;
			default:
				break;
			}
		}
	};

	// Methods to handle AudioService Event
	public interface AudioServiceEventListener {
		void onAudioServicePlay(ArrayList<Long> ids, int position);

		void onAudioServicePause(ArrayList<Long> ids, int position);
	}

	/******************************************************************
	* Activity Life Cycle
	*******************************************************************/
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZimlyLog.d(TAG, "create"); //$NON-NLS-1$

		setContentView(R.layout.song_list_activity);

		btnHome = (ImageButton) findViewById(R.id.btn_header_home);
		btnHeaderNowPlaying = (RelativeLayout) findViewById(R.id.btn_header_now_playing);

		wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
		listHeader = (TextView) findViewById(R.id.tv_browse_header);

		listHeader.setText(R.string.header_all_songs);

		btnHome.setOnClickListener(this);
		btnHeaderNowPlaying.setOnClickListener(this);

		// The receiver registered here for the service event action is unregistered in onDestroy,
		// so the two calls must stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
		registerReceiver(mReceiver, filter);

		// The id list starts empty and is filled by listManager.songKeys before the fragment is
		// added.
		mSongIdList = new ArrayList<Long>();
		listManager.songKeys(mSongIdList);
	
	    
	    // Add post fragment to its container
		FragmentManager fman = getSupportFragmentManager();
	    FragmentTransaction frgTransaction = fman.beginTransaction();

	    // The fragment goes into song_list_frame under the tag "list". The commit is asynchronous,
	    // so the fragment may not yet be attached when onCreate returns.
	    frgTransaction.add(R.id.song_list_frame, mSongSelectorFragment, "list"); //$NON-NLS-1$
	    frgTransaction.commit();

	}

	
    @Override
    public void onDetachedFromWindow() {
    	// An IllegalArgumentException thrown by the superclass is swallowed. The flipper is then
    	// looked up again and, if present, stopped from flipping.
    	try {
    		super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
			if (wrapperNowPlaying != null) {
				wrapperNowPlaying.stopFlipping();
			}
		}
    }

	@Override
	protected void onStart() {
		super.onStart();		
	}

	@Override
	protected void onResume() {		
		// Flags set while flag 4 was off are handled here before super.onResume(). Flag 2
		// refreshes the now-playing indicator, while flags 256 and 1 are only cleared.
		if (contentState.isOn(256)) {
			contentState.set(256, false);
		}
		if (contentState.isOn(1)) {
			contentState.set(1, false);
		}
		if (contentState.isOn(2)) {
			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			contentState.set(2, false);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {		
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/******************************************************************
	* Listener
	*******************************************************************/
	public void onClick(View view) {
		// The two header buttons get this activity as listener in onCreate. The
		// btn_row_now_playing_ic id pauses playback through mAudioService.
		switch (view.getId()) {
		case R.id.btn_header_home:
			UtilsAndConstants.startMainFromHeaderHomeButton(this);
			break;
		case R.id.btn_header_now_playing:
			UtilsAndConstants.startAudioPlayerFromHeaderNowPlayingButton(this);
			break;
		case R.id.btn_row_now_playing_ic:
			mAudioService.pause();
			break;
		}
	}

	/******************************************************************
	* UI setting
	*******************************************************************/
	/**
	 * Initializes the window settings of the activity.
	 */
	private void initWindow() {
		Window window = getWindow();
		UtilsAndConstants.reduceBanding(window);
	}

	/**
	 * Rewrite Menu Creation
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_browse_search_list, menu);
		return true;
	}

	/**
	 * Rewrite Option Menu Selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isEventHandled = true;
		switch (item.getItemId()) {
		case R.id.search:
			onSearchRequested();
			break;
		case R.id.quit:
			Intent i = new Intent(this, Finalizing.class);
			startActivity(i);
			finish();
			break;
		default:
			// Items not handled here go to the superclass, and its result is returned.
			isEventHandled = super.onOptionsItemSelected(item);
		}
		return isEventHandled;
	}

	/*
	 * Alert
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String cancelButtonLabel = null;
		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		};
		// Ids 2 and 3 return alerts whose one button has an empty handler, so pressing it only
		// dismisses the dialog. Any other id falls through to the shared builder, which gets only
		// a cancel button with a null label.
		switch (id) {
		case 2:
			alert = new AlertDialog.Builder(MockSongListFragmentActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_playlist_warning_empty)
					.setPositiveButton("Okay", new DialogInterface.OnClickListener() { //$NON-NLS-1$
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
			return alert;
		case 3:
			alert = new AlertDialog.Builder(MockSongListFragmentActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_playlist_warning_duplicate)
					.setPositiveButton(R.string.dialog_delete_confirm_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return alert;
		}

		builder.setNegativeButton(cancelButtonLabel, cancelButtonListener);
		alert = builder.create();
		return alert;
	}

	/******************************************************************
	* Media playing changing
	*******************************************************************/

	private void playNext() {
		mAudioService.playNext();
	}

	private void playPrev() {
		mAudioService.playPrev(false);
	}

	@Override
	public void onServiceEventOccured(int what, long ext) {
		// isOnResume comes from activityState flag 4. When it is off, the indicator update is put
		// off by setting contentState flags instead.
		boolean isOnResume = activityState.isOn(4);

		switch (what) {
		// Event 1 refreshes the indicator and sets contentState flag 2 whatever isOnResume is, so
		// the next onResume refreshes the indicator once more.
		case 1: {
			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			contentState.set(2, true);
			
			mSongSelectorFragment.onAudioServicePlay(null, 0);

			break;
		}
		// Events 2 and 3 pass a pause to the fragment and event 4 passes a play, each with null
		// ids and position 0.
		case 2: {
			if (isOnResume) {
				UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			} else {
				contentState.set(255, true);
				contentState.set(2, true);
			}
			
			mSongSelectorFragment.onAudioServicePause(null, 0);
			
			break;
		}

		case 3: {
			if (isOnResume) {
				UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			} else {
				contentState.set(255, true);
				contentState.set(2, true);
			}
			mSongSelectorFragment.onAudioServicePause(null, 0);
			break;
		}

		case 4: {
			if (isOnResume) {
				UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			} else {
				contentState.set(255, true);
				contentState.set(2, true);
			}
			
			mSongSelectorFragment.onAudioServicePlay(null, 0);
			break;
		}
		// Event 5 only sets contentState flag 512 when flag 4 is off, and has no immediate effect.
		case 5: {
			if (!isOnResume) {
				contentState.set(512, true);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onListEventOccured(int what, long[] ext) {
		boolean isOnResume = activityState.isOn(4);
		switch (what) {
		// List events 5 and 6 set flags only while flag 4 is off. onResume clears flag 1, which
		// event 6 sets.
		case 5:
			if (!isOnResume) {
				contentState.set(255, true);
			}
			break;
		case 6:
			if (!isOnResume) {
				contentState.set(1, true);
			}
			break;
		default:
			break;
		}
	}
}
