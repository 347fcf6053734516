/*
 * Folder screen whose list area switches between a simple folder list fragment and a folder
 * browser fragment through a spinner. The last choice is remembered in the activity's private
 * preferences. The saved mode picks the spinner position, the spinner's selection callback calls
 * setCurrentMode, and that method swaps the fragment and writes the mode back. A broadcast
 * receiver registered in onCreate and removed in onDestroy relays service events. While the
 * activity is not resumed, these events are recorded as contentState flags, and onResume acts on
 * them or clears them.
 */
package com.torbezo.zimly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torbezo.zimly.app.folder.FolderBrowserFragment;
import com.torbezo.zimly.app.folder.SimpleFolderList;

public class FolderBrowserActivity extends ZimlyActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * The preference holds the enum constant's name, so renaming a Mode constant makes a
     * previously saved value fail in Mode.valueOf.
     */
    private static final String PREF_BROWSING_MODE = "PREF_BROWSING_MODE";

    private enum Mode {
        /**
         * Order is the spinner position for each mode and must match the entry order of the
         * folder_tab_modes array.
         */
        SIMPLE(0), BROWSER(1);

        private final int order;

        private Mode(int order) {
            this.order = order;
        }
    }

    private ViewFlipper wrapperNowPlaying;
    private SimpleFolderList mSimpleFolderListFragment;
    private FolderBrowserFragment mFolderBrowser;
    /**
     * Null until the first setCurrentMode call. setCurrentMode uses this to tell that no fragment
     * has been chosen yet.
     */
    private Mode mCurrentMode = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 인플레이션
        setContentView(R.layout.folder_root);
        ImageButton btnHome = (ImageButton) findViewById(R.id.btn_header_home);
        RelativeLayout btnNowPlaying = (RelativeLayout) findViewById(R.id.btn_header_now_playing);
        wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);

        TextView tvHeader = (TextView) findViewById(R.id.tv_browse_header);
        tvHeader.setText(R.string.header_folders);

        // 리스너 설정
        btnHome.setOnClickListener(this);
        btnNowPlaying.setOnClickListener(this);

        // 스피너
        String[] modes = this.getResources().getStringArray(R.array.folder_tab_modes);
        Spinner spinner = (Spinner) findViewById(R.id.spn_mode);

        ArrayAdapter<String> spnAdapter = new ArrayAdapter<String>(this, R.layout.row_spinner_ab_holocompt_dark, modes);
        spnAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(spnAdapter);

        spinner.setOnItemSelectedListener(this);

        // 브라우저 모드 읽어오기
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        String savedMode = pref.getString(PREF_BROWSING_MODE, Mode.SIMPLE.toString());
        // valueOf throws IllegalArgumentException for any string that is not a constant name. With
        // nothing saved, the default is SIMPLE.
        Mode m = Mode.valueOf(savedMode);

        // No fragment is attached here. Selecting the position makes the spinner report it to
        // onItemSelected, which calls setCurrentMode. Example: a saved BROWSER gives order 1, so
        // position 1 is selected and the browser fragment is shown.
        spinner.setSelection(m.order);

        // 브로드캐스트 리시버 등록
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
        registerReceiver(mReceiver, filter);
    }


    @Override
    public void onBackPressed() {
        // In browser mode, moveUp returning true means back went up one folder and is consumed.
        // Otherwise the default back handling runs. mFolderBrowser is always set when the mode is
        // BROWSER, because setCurrentMode creates it first.
        if (mCurrentMode == Mode.BROWSER && mFolderBrowser.moveUp()) {
            ;

        } else {
            super.onBackPressed();
        }
    }


    @SuppressWarnings("unused")
    @Override
    public void onDetachedFromWindow() {
        try {
            // An IllegalArgumentException from the superclass is caught rather than passed on. The
            // now-playing flipper is then looked up again and stopped.
            super.onDetachedFromWindow();

        } catch (IllegalArgumentException e) {
            // 예외 발생 시 플리핑 중단
            wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
            if (wrapperNowPlaying != null) {
                wrapperNowPlaying.stopFlipping();
            }
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    	
    	// Positions other than the two mode orders are ignored.
    	if(arg2 == Mode.SIMPLE.order) {
    		setCurrentMode(Mode.SIMPLE);
    	}else if(arg2 == Mode.BROWSER.order) {
    		setCurrentMode(Mode.BROWSER);
    	}
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    @Override
    protected void onResume() {
        // 종료 플래그 초기화
        if (this.contentState.isOn(256)) {
            this.contentState.set(256, false);
        }

        // 내비게이션 변경 플래그 초기화
        if (this.contentState.isOn(1)) {
        	
            this.contentState.set(1, false);
            
        }


        //플레이하고 있는 음악의 정보를 변경할 필요가 있을 때-> 재생 화면 하단 표시 플래그
        if (this.contentState.isOn(2)) {
            // Flag 2 is set by onServiceEventOccured while the activity is not resumed. Here the
            // indicator is refreshed once and the flag is cleared, so events missed in the
            // background are caught up on return.
            UtilsAndConstants.setNowPlayingIndicator(this.wrapperNowPlaying);
            this.contentState.set(2, false);
        }


        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate, so the receiver is removed before the
        // activity is gone.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_home:
                UtilsAndConstants.startMainFromHeaderHomeButton(this);
                break;


            case R.id.btn_header_now_playing:
                UtilsAndConstants.startAudioPlayerFromHeaderNowPlayingButton(this);
                break;


            default:
                // do nothing
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_browse_list, menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;

        switch (item.getItemId()) {
            case R.id.quit:
                // The finalizing screen is started first, and this activity then finishes itself.
                this.startFinalizingActivity();
                itemSelected = true;
                break;


            default:
                itemSelected = super.onOptionsItemSelected(item);
        }

        return itemSelected;
    }


    private void startFinalizingActivity() {
        Intent i = new Intent(this, Finalizing.class);
        this.startActivity(i);

        this.finish();
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torbezo.zimly.action.SERVICE_EVENT".equals(action)) {
                // 돌아오는 이벤트 타입
                int eventType = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
                onServiceEventOccured(eventType);

            } else if ("com.torbezo.zimly.action.LIST_MANAGER_EVENT".equals(action)) {
                // 이벤트 타입
                int eventType = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);

                // 돌아오는 리스트 옵션
                long[] option = intent.getLongArrayExtra("com.torbezo.zimly.extra.EVENT_OPTION");
                // Option is null when the extra is absent. onListEventOccured does not read it.
                onListEventOccured(eventType, option);
            }
        }
    };


    public void onServiceEventOccured(int eventType) {
        // Bit 4 of activityState is taken as whether the activity is resumed. It decides between
        // acting now and leaving a flag for later.
        boolean isOnResume = this.activityState.isOn(4);

        switch (eventType) {
            case 1:
            case 2:
            case 3:
            case 4:
                // 재생or일시정지->현재 재생 중인 파일의 정보가 바뀔 가능성이 있음
                if (isOnResume) {
                    UtilsAndConstants.setNowPlayingIndicator(this.wrapperNowPlaying);

                } else {
                    this.contentState.set(2, true);
                }
                break;


            case 5:
                // 현재 음악이 완료됨
                if (! isOnResume) {
                    this.contentState.set(512, true);
                }
                break;

        }
    }


    public void onListEventOccured(int eventType, long[] option) {
        boolean isOnResume = this.activityState.isOn(4);

        switch(eventType) {
            // Events 5 and 6 behave the same way: each sets flag 511, and only when the activity
            // is not resumed.
            case 5:
                if (! isOnResume) {
                    this.contentState.set(511, true);
                }
                break;

            case 6:
                if (! isOnResume) {
                    this.contentState.set(511, true);
                }
                break;
        }
    }
    
    private void setCurrentMode(Mode m) {
    	// Choosing the current mode again does nothing, which also skips a second preference
    	// write.
    	if(mCurrentMode == m) return;
    	
    	
        FragmentManager fm = this.getSupportFragmentManager(); 
        FragmentTransaction ft = fm.beginTransaction();
        
        switch(m) {
        case SIMPLE:
        	// Each fragment is created once and kept, so switching back reuses the same instance.
        	if(mSimpleFolderListFragment == null) {
        		mSimpleFolderListFragment = new SimpleFolderList();
        	}
        	// When nothing is attached to the container yet, add is used; otherwise replace swaps
        	// the fragments. Both fragment instances are kept for reuse.
        	if(mCurrentMode == null && fm.findFragmentById(R.id.list_fragment) == null) ft.add(R.id.list_fragment, mSimpleFolderListFragment, "simple");
        	else ft.replace(R.id.list_fragment,mSimpleFolderListFragment, "simple");
        	break;
        
        case BROWSER:
        	if(mFolderBrowser == null) {
        		mFolderBrowser = new FolderBrowserFragment();
        	}
        	// The container check covers a restart where the fragment manager has already restored
        	// a fragment while mCurrentMode is still null. In that case replace is used instead of
        	// add.
        	if(mCurrentMode == null && fm.findFragmentById(R.id.list_fragment) == null) ft.add(R.id.list_fragment, mFolderBrowser, "browser");
        	else ft.replace(R.id.list_fragment, mFolderBrowser, "browser");
        	break;
        }
        
        // commit schedules the transaction on the main thread rather than running it at once.
        ft.commit();
    	
    	mCurrentMode = m;
    	
    	SharedPreferences pref = getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	
    	// The mode is saved by constant name, and editor.commit writes it synchronously before
    	// returning.
    	editor.putString(PREF_BROWSING_MODE, mCurrentMode.toString());
    	editor.commit();
    }
}
