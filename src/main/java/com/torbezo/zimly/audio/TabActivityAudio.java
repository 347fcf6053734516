/*
 * Hosts the app's seven library screens in a TabHost driven by a row of CheckBox buttons, plus
 * previous, play/pause and next controls for the shared AudioService. onCreate sets the
 * keep-screen-on flag from battery status and preferences, restores the last tab and a saved tab
 * order from PrefsManager, and calls init to build buttons, tabs and the pager;
 * onConfigurationChanged reloads the layout and calls init again. The selected tab is saved to
 * preferences on each switch, and a broadcast receiver registered in onCreate and removed in
 * onDestroy keeps the play/pause icon in step with service events.
 */
package com.torbezo.zimly.audio;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tortetro.view.SpacesLayout;
import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.Albums;
import com.torbezo.zimly.AllSongs;
import com.torbezo.zimly.App;
import com.torbezo.zimly.Artists;
import com.torbezo.zimly.FolderBrowserActivity;
import com.torbezo.zimly.Genres;
import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.Playlists;
import com.torbezo.zimly.R;
import com.torbezo.zimly.TabOrderActivity;
import com.torbezo.zimly.UtilsAndConstants;
import com.torbezo.zimly.ZimlyLog;
import com.torbezo.zimly.service.AudioService;
import com.torbezo.zimly.sns.CommentActivity;

import java.util.ArrayList;

public class TabActivityAudio extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Preference key holding the index of the last selected tab slot.
	 */
	private static final String PREFERENCE_KEY_TAB = "preference_key_tab";
	
	private int currentTab;
	private int currentTabSpace;
	private TabHost tabHost;
	private CheckBox[] tabButtons;
	private PrefsManager prefsManager;
	/**
	 * Maps each button slot to a screen index; null until a saved order is read or init fills the
	 * default.
	 */
	private int[] tabOrder;
	
	private ImageButton btnPlayPause;
	
	/**
	 * Taken once when the activity is built; init checks it for null before use.
	 */
	private AudioService audioSerivce = AudioService.getInstance();
	private GoogleAnalyticsTracker tracker;
	
	@Override
    protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		App app = ((App)getApplication());
		int battStatus = app.batteryStatus;
		// The screen stays on while charging, full or of unknown status and is released while
		// discharging or not charging; any other status leaves the window flags unchanged.
		if(
				battStatus == BatteryManager.BATTERY_STATUS_CHARGING
				|| battStatus == BatteryManager.BATTERY_STATUS_FULL
				|| battStatus == BatteryManager.BATTERY_STATUS_UNKNOWN){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else if (battStatus == BatteryManager.BATTERY_STATUS_DISCHARGING ||
				battStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING){
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		prefsManager = ((App)this.getApplication()).getPrefsManager();
		setContentView(R.layout.activity_tab);
		
		currentTab = prefsManager.getInt(PREFERENCE_KEY_TAB, 0);
		// Tabs 0 to 3 sit on the first page of the button pager and later ones on the second, so a
		// saved tab 5 opens page 2.
		if(currentTab < 4) {
			currentTabSpace = 1;
		} else {
			currentTabSpace = 2;
		}
		
		String serializedTabOrder = prefsManager.getString(TabOrderActivity.KEY_TAB_ORDER, null);
		ZimlyLog.d("test", "serializedTabOrder:" + serializedTabOrder);
		if(serializedTabOrder != null) {
			// The saved order is indices joined by ';', so "2;0;1;3;4;5;6" gives {2,0,1,3,4,5,6};
			// a non-numeric part throws NumberFormatException here.
			String[] splited = serializedTabOrder.split(";");
			tabOrder = new int[splited.length];
			for(int i = 0 ; i < splited.length ; i++) {
				tabOrder[i] = Integer.parseInt(splited[i]);
			}
		}
		
		init();

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.torbezo.zimly.action.SERVICE_EVENT".equals(action)) {
					int eventType = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
					onServiceEventOccured(eventType);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
		this.registerReceiver(mReceiver, filter);
		
		// Runs after the battery check, so the "always" timeout setting keeps the screen on even
		// when discharging.
		if(prefsManager.getString(getString(R.string.prefs_display_key_screen_timeout), "").equals("always")) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		tracker = App.getInstance().getTracker();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	      super.onConfigurationChanged(newConfig);
	      setContentView(R.layout.activity_tab);
	      init();
	}

	
	private void init() {
		// Buttons are listed by slot, while the drawables and intents below are listed by screen;
		// tabOrder links the two.
		int[] TAB_BUTTON_CONTAINER = {
    			R.id.tab_button_01,
    			R.id.tab_button_02,
    			R.id.tab_button_03,
    			R.id.tab_button_04,
    			R.id.tab_button_05,
    			R.id.tab_button_06,
    			R.id.tab_button_07
    	};

    	int[] TAB_BUTTON_DRAWABLE = {
    			R.drawable.ic_tabs_songs_off,
    			R.drawable.ic_tabs_albums_off,
    			R.drawable.ic_tabs_artists_off,
    			R.drawable.ic_tabs_genres_off,
    			R.drawable.ic_tabs_playlists_off,
    			R.drawable.ic_tabs_folders_off,
    			R.drawable.ic_tabs_story_off
    	};
    	
    	Intent[] tabIntent = {
				new Intent(this, AllSongs.class),
				new Intent(this, Albums.class),
				new Intent(this, Artists.class),
				new Intent(this, Genres.class),
				new Intent(this, Playlists.class),
				new Intent(this, FolderBrowserActivity.class),
				new Intent(this, CommentActivity.class),
		};
    	
    	// A missing or wrong-length saved order falls back to the identity order, so every slot
    	// has an entry.
    	if(tabOrder == null || tabOrder.length != TAB_BUTTON_CONTAINER.length) {
    		tabOrder = new int[] {0, 1, 2, 3, 4, 5, 6};
    	}
    	
    	// Clears the embedded activities before tabs are added again, since init also runs on
    	// configuration changes.
    	this.getLocalActivityManager().removeAllActivities();
    	this.tabButtons = new CheckBox[TAB_BUTTON_CONTAINER.length];
    	this.tabHost = this.getTabHost();
    	
		for(int i = 0; i < tabOrder.length; i++) {
			tabButtons[i] = (CheckBox) findViewById(TAB_BUTTON_CONTAINER[i]);
			tabButtons[i].setOnClickListener(tabButtonListener);
			// With tabOrder {2,0,...}, slot 0 shows the artists icon and opens Artists, while its
			// label stays "tab0" because labels follow slots.
			tabButtons[i].setButtonDrawable(TAB_BUTTON_DRAWABLE[tabOrder[i]]);
			String label = "tab" + i;
			Intent xIntent = tabIntent[tabOrder[i]];
			TabHost.TabSpec tabSpec = this.tabHost.newTabSpec(label).setContent(xIntent).setIndicator(label);
			tabHost.addTab(tabSpec);
		}
		
		// currentTab is a slot index, so the restored selection follows the slot, not the screen.
		this.tabButtons[currentTab].setChecked(true);
		this.tabHost.setCurrentTab(currentTab);
		
		SpacesLayout spaces = (SpacesLayout) findViewById(R.id.wrapper_nav_spaces);
		spaces.setCurrent(currentTabSpace);
		spaces.setOnViewChangeListener(new SpacesLayout.OnViewChangeListener() {
			@Override
			public void onViewChange(int pos) {
				// Keeps the page the user moved to, so a later init after a configuration change
				// reopens it.
				currentTabSpace = pos;
			}
		});
		
		btnPlayPause = (ImageButton) findViewById(R.id.btn_playback_play_pause);
		// Only the pause icon is set here; otherwise the layout's own icon stays.
		if(audioSerivce != null && audioSerivce.isPlaying()) {			
			btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
		}
		
		btnPlayPause.setOnClickListener(playbackButtonListener);
		findViewById(R.id.btn_playback_prev).setOnClickListener(playbackButtonListener);
		findViewById(R.id.btn_playback_next).setOnClickListener(playbackButtonListener);
	}
	
	private BroadcastReceiver mReceiver;
	
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Any failure to unregister is ignored.
			unregisterReceiver(mReceiver);		
		} catch (Exception e) {}
	}
	
	private View.OnClickListener playbackButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String category = "tab activity";
			switch(v.getId()) {
			case R.id.btn_playback_prev:
				tracker.trackEvent(category, "prev", "", 1);
				UtilsAndConstants.playPrev();
				break;
			case R.id.btn_playback_play_pause:
				tracker.trackEvent(category, "play_pause", "", 1);
				// With no saved "song", the first key from ListManager is saved as the song to
				// play; with an empty library the break skips playPause entirely.
				if(!prefsManager.contains("song")) {
		        	ArrayList<Long> songKeys = new ArrayList<Long>();
		        	ListManager listManager = ListManager.getInstance(getApplicationContext());
		        	listManager.songKeys(songKeys);	        	
		        	if (songKeys.size() < 1) break;
					Long songKey = songKeys.get(0);
					prefsManager.set("song", songKey.longValue());
				}
    			UtilsAndConstants.playPause();
				break;
			case R.id.btn_playback_next:
				tracker.trackEvent(category, "next", "", 1);
				UtilsAndConstants.playNext();
				break;
			}
		}
	};
	
	private View.OnClickListener tabButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click toggles the CheckBox, so tapping the current tab re-checks it to keep it
			// selected.
			if(v.equals(tabButtons[currentTab])) {
				tabButtons[currentTab].setChecked(true);
			} else if(tabButtons != null ){
				// Unchecks every other button and switches to the clicked slot, saving it as the
				// tab to restore.
				for(int i = 0; i < tabButtons.length; i++) {
					if(!v.equals(tabButtons[i])) {
						tabButtons[i].setChecked(false);
					} else {
						tabHost.setCurrentTab(i);
						currentTab = i;
						prefsManager.set(PREFERENCE_KEY_TAB, currentTab);
					}
				}
			}
		}
	};
	
	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		if(isChecked) {
			if(tabButtons != null ){
				for(int i = 0; i < tabButtons.length; i++) {
					if(!v.equals(tabButtons[i])) {
						tabButtons[i].setChecked(false);
					} else {
						tabHost.setCurrentTab(i);
						currentTab = i;
						prefsManager.set(PREFERENCE_KEY_TAB, currentTab);
					}
				}
			}
		} else {
			// A tab cannot be unchecked directly; the current one is checked again.
			tabButtons[currentTab].setChecked(true);
		}
	}
	
	public void onServiceEventOccured(int eventType) {
		// Event 1 matches the icon to the service's playing state, 2 and 3 show play, and 4 shows
		// pause; other values, including the -1 default from the receiver, do nothing. Exceptions
		// are swallowed, leaving the icon as it was.
		switch (eventType) {
		case 1:
			try {
	    		if(audioSerivce.isPlaying()) {
	    			btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
	    		} else {
	    			btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
	    		}
	    	} catch (Exception e) {}
			break;
		case 2:
			try {
	    		btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
	    	} catch (Exception e) {}
			break;
		case 3:
			try {
	    		btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
	    	} catch (Exception e) {}
			break;
		case 4:
			try {
	    		btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
	    	} catch (Exception e) {}
			break;
		}
	}
}
