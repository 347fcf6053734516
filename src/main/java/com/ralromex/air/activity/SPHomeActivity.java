/*
 * Hosts a four-tab home screen (home, friends, recommend, my info) whose tab contents come from
 * one shared content factory and are cached in fields, so each content view is built once and then
 * reused. The launching intent and any later new intent pick the tab through EXTRA_TARGET, whose
 * high nibble gives the tab index; in onNewIntent the two recommend sub-targets also choose which
 * child the recommend view shows. Every tab change resumes the newly shown view. An ACTION_FINISH
 * broadcast, sent by the quit menu item, cancels dialogs and finishes the activity; its receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.ralromex.air.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tortetro.util.menu.OptionMenu;
import com.ralromex.air.R;
import com.ralromex.air.internal.dialog.SPDialogManager;
import com.ralromex.air.internal.view.SPAbsComponentView;
import com.ralromex.air.internal.view.SPFriendsView;
import com.ralromex.air.internal.view.SPHomeView;
import com.ralromex.air.internal.view.SPMyDetailView;
import com.ralromex.air.internal.view.SPWrappedRecommendView;

/**
 *
 * Home 화면<br>
 * Tab Widget<br>
 *
 * 외부에서도 접근이 가능하도록,<br>
 *
 */
public final class SPHomeActivity extends TabActivity implements OptionMenu.OnMenuItemSelectedListener {
  /**
   * Intent extra holding one of the TARGET_ codes; when it is absent, home is used.
   */
  public static final String EXTRA_TARGET = SPHomeActivity.class.getName() + ".EXTRA_TARGET";
  /**
   * Broadcast action that closes any instance of this screen that has registered its receiver.
   */
  public static final String ACTION_FINISH = SPHomeActivity.class.getName() + ".ACTION_FINISH";

  /**
   * Target codes carry the tab in the high nibble and a sub-view in the low nibble: (code >> 4) -
   * 1 gives the tab index, so 0x10 -> 0, 0x20 -> 1, 0x30, 0x31 and 0x32 -> 2, and 0x40 -> 3,
   * matching the order in which onCreate adds the tabs.
   */
  public static final int TARGET_HOME = 0x10;
  public static final int TARGET_FRIENDS = 0x20;
  public static final int TARGET_RECOMMEND = 0x30;
  public static final int TARGET_RECOMMEND_APP = 0x31;
  public static final int TARGET_RECOMMEND_VIDEO = 0x32;
  public static final int TARGET_MYINFO = 0x40;
  
  private TabHost tabHost;
  private OptionMenu mMenu;

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    
    int target = intent.getIntExtra(EXTRA_TARGET, TARGET_HOME); 
    if (target == TARGET_RECOMMEND_VIDEO) {
      // The recommend view is created here if needed so its child can be set before the tab shows;
      // the factory later reuses this same instance instead of building a new one.
      if (spRecommendView == null) {
        spRecommendView = new SPWrappedRecommendView(SPHomeActivity.this);
      }
      // The video target shows child 0, and the app target below shows child 1.
      spRecommendView.setDisplayedChild(0);
      tabHost.setCurrentTab((target >> 4) - 1);
    } else if (target == TARGET_RECOMMEND_APP) {
      if (spRecommendView == null) {
        spRecommendView = new SPWrappedRecommendView(SPHomeActivity.this);
      }
      spRecommendView.setDisplayedChild(1);
      tabHost.setCurrentTab((target >> 4) - 1);
    } else {
      tabHost.setCurrentTab((target >> 4) - 1);
    }

    // 300 ms later, dismisses whatever dialogs the dialog manager holds, clearing them from over
    // the selected tab.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        SPDialogManager.get().cancelAll();
      }
    }, 300);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Orientation and theme are set before super.onCreate and setContentView, because a theme
    // applied after the views are inflated does not affect them.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.sp_activity_home);

    mMenu = new OptionMenu(this, this, getLayoutInflater());

    tabHost = getTabHost();

    // Tab tags are the decimal text of the target codes ("16", "32", "48", "64") and are parsed
    // back here; each view is built on first request and cached, so a tab's content is the same
    // object on every call.
    tabContentFactory = new TabHost.TabContentFactory() {
      @Override
      public View createTabContent(String tag) {
        int target = Integer.parseInt(tag);
        SPAbsComponentView componentView = null;
        switch (target) {
          case SPHomeActivity.TARGET_FRIENDS:
            if (spFriendsView == null) {
              spFriendsView = new SPFriendsView(SPHomeActivity.this);
            }
            componentView = spFriendsView;
            break;

          case SPHomeActivity.TARGET_RECOMMEND:
            if (spRecommendView == null) {
              spRecommendView = new SPWrappedRecommendView(SPHomeActivity.this);
            }
            componentView = spRecommendView;
            break;

          case SPHomeActivity.TARGET_MYINFO:
            if (spMyDetailView == null) {
              spMyDetailView = new SPMyDetailView(SPHomeActivity.this);
            }
            componentView = spMyDetailView;
            break;

          case SPHomeActivity.TARGET_HOME:
            if (spHomeView == null) {
              spHomeView = new SPHomeView(SPHomeActivity.this);
            }
            componentView = spHomeView;
            break;

          default:
            break;
        }

        return componentView;
      }
    };

    LayoutInflater mInflater = LayoutInflater.from(this);

    tabHost = getTabHost();

    View tabview = mInflater.inflate(R.layout.sp_tab, null);

    TextView tabHomeTitle = (TextView) tabview.findViewById(R.id.spTvTitle);
    tabHomeTitle.setText(R.string.sp_home_home);
    ImageView tabHomeIcon = (ImageView) tabview.findViewById(R.id.spIvIcon);
    tabHomeIcon.setImageResource(R.drawable.sp_tab_home);

    // Tabs must be added in the order home, friends, recommend, my info for the (target >> 4) - 1
    // index to land on the right tab.
    tabHost.addTab(tabHost.newTabSpec(String.valueOf(TARGET_HOME))
        .setIndicator(tabview)
        .setContent(tabContentFactory));


    tabview = mInflater.inflate(R.layout.sp_tab, null);

    TextView tabFriendsTitle = (TextView) tabview.findViewById(R.id.spTvTitle);
    tabFriendsTitle.setText(R.string.sp_home_friends);
    ImageView tabFriendsIcon = (ImageView) tabview.findViewById(R.id.spIvIcon);
    tabFriendsIcon.setImageResource(R.drawable.sp_tab_friends);

    tabHost.addTab(tabHost.newTabSpec(String.valueOf(TARGET_FRIENDS))
        .setIndicator(tabview)
        .setContent(tabContentFactory));


    tabview = mInflater.inflate(R.layout.sp_tab, null);

    TextView tabRecommendTitle = (TextView) tabview.findViewById(R.id.spTvTitle);
    tabRecommendTitle.setText(R.string.sp_home_recommand);
    ImageView tabRecommendIcon = (ImageView) tabview.findViewById(R.id.spIvIcon);
    tabRecommendIcon.setImageResource(R.drawable.sp_tab_recommend);
    tabHost.addTab(tabHost.newTabSpec(String.valueOf(TARGET_RECOMMEND))
        .setIndicator(tabview)
        .setContent(tabContentFactory));


    tabview = mInflater.inflate(R.layout.sp_tab, null);

    TextView tabMyInfoTitle = (TextView) tabview.findViewById(R.id.spTvTitle);
    tabMyInfoTitle.setText(R.string.sp_home_myinfo);
    ImageView tabMyInfoIcon = (ImageView) tabview.findViewById(R.id.spIvIcon);
    tabMyInfoIcon.setImageResource(R.drawable.sp_tab_myinfo);
    tabHost.addTab(tabHost.newTabSpec(String.valueOf(TARGET_MYINFO))
        .setIndicator(tabview)
        .setContent(tabContentFactory));


    // The cast holds because the factory returns an SPAbsComponentView for each of the four tags;
    // that view's onResume runs on every switch.
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      public void onTabChanged(String tabId) {
        ((SPAbsComponentView) tabHost.getCurrentView()).onResume();
      }
    });


    int target = getIntent().getIntExtra(EXTRA_TARGET, TARGET_HOME);
    // Selects the first tab from the launching intent; for example, 0x20 gives index 1, friends.
    // Unlike onNewIntent, a recommend sub-target here only selects the tab and does not set the
    // child.
    tabHost.setCurrentTab((target >> 4) - 1);

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        SPDialogManager.get().cancelAll();
      }
    }, 300);

    // Any ACTION_FINISH broadcast dismisses the manager's dialogs and closes this activity.
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        SPDialogManager.get().cancelAll();
        finish();
      }
    };
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_FINISH);
    registerReceiver(mReceiver, intentFilter);

    // The exit control closes only this activity, without sending the broadcast.
    findViewById(R.id.sp_layout_exit).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  public void MenuItemSelectedEvent(int id) {
    int menuId = id;

    switch (menuId) {
      case R.id.sp_option_menu_quit:
        // Quitting goes through the broadcast, so the receiver registered in onCreate does the
        // dialog cleanup and the finish.
        sendBroadcast(new Intent(ACTION_FINISH));
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open option menu, and leaves the activity only when no menu is shown.
    if( mMenu.isShowing() ) {
      mMenu.hide();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels the dialogs tied to this context, then unregisters the receiver from onCreate;
    // without the unregister the receiver would leak with the destroyed activity.
    SPDialogManager.get().cancelAll(this);

    unregisterReceiver(mReceiver);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean eventHandle = false;

    // The menu key toggles the custom option menu and consumes the event; other keys get the
    // default handling.
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
        settingMenu();
        eventHandle = true;
        break;
      default:
        eventHandle = super.onKeyDown(keyCode, event);
        break;
    }

    return eventHandle;
  }

  /**
   * Hides the menu if it is open; otherwise shows it anchored at the spTvTitle view, using the
   * main-menu layout.
   */
  private void settingMenu() {
    if( mMenu.isShowing() ) {
      mMenu.hide();
    } else {
      mMenu.show(findViewById(R.id.spTvTitle), R.layout.sp_stub_main_menu);
    }
  }

  private TabHost.TabContentFactory tabContentFactory;

  private BroadcastReceiver mReceiver;

  /**
   * Cached tab contents, null until the factory or onNewIntent first builds them, and then kept
   * for the life of the activity.
   */
  private SPHomeView spHomeView;
  private SPFriendsView spFriendsView;
  private SPMyDetailView spMyDetailView;
  private SPWrappedRecommendView spRecommendView;
}
