/*
 * Shows two swipeable pages in a ViewPager: a ranked list fetched by an HTTP POST and a favorites
 * list from KpopFavoriteLoader. A radio group in the header also switches between the pages.
 * onCreate builds the pager adapter, which fills the two fragment fields, and then binds
 * PlayerService. Only once the service connects are both fragments given the service and loaders 0
 * and 1 started, and each loader's callbacks push results into its fragment. While the activity is
 * resumed, a Handler redraws a countdown to the next 10:00 reset every second, and onPageSelected
 * keeps the radio group in step with swipes.
 */
package com.torbezo.zimly.app.board;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torbezo.lib.account.AccountHelper;
import com.torbezo.lib.app.ActionBar;
import com.torbezo.lib.app.CompatActivity;
import com.torbezo.zimly.App;
import com.torbezo.zimly.R;
import com.torbezo.zimly.app.MultiContextGroupHolder;
import com.torbezo.zimly.app.PlayerService;
import com.torbezo.zimly.content.KpopFavoriteLoader;
import com.torbezo.zimly.content.KpopHttpJsonLoader;
import com.torbezo.zimly.content.MovieListParser;
import com.torbezo.zimly.content.SocialMovieProvider.UTMovie;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Board extends CompatActivity implements MultiContextGroupHolder, OnCheckedChangeListener, OnPageChangeListener, OnClickListener {
    private static final String URL_RANKED_LIST = "https://app.example/sns/video/vlist/";

    /**
     * Static, so the counter is shared by every Board instance and never reset; ids keep rising
     * for the life of the process.
     */
    static int mLastIssuedContextGroup = 0;
    private KpopChartListFragment mRankedListFragment;
    private KpopFavoriteListFragment mKpopFavoriteFragment;
    private ViewPager mViewPager;
    private GoogleAnalyticsTracker mGoogleAnalyticsTracker;
    private ResetCounter mResetCounter;
    private PlayerService mPlayerService;
    
    /**
     * The lists start loading only after binding succeeds, because the loaders are initialized in
     * onServiceConnected rather than in onCreate.
     */
    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
        }
        
        // Both fragment fields are already non-null here because the pager adapter assigns them in
        // onCreate before bindService is called.
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPlayerService = ((PlayerService.PlayerBinder)service).getService();
            mRankedListFragment.setPlayerService(mPlayerService);
            mKpopFavoriteFragment.setPlayerService(mPlayerService);
            // initLoader reuses an existing loader with the same id, such as one kept across a
            // configuration change, and redelivers its last result instead of reloading.
            getSupportLoaderManager().initLoader(0, null, mRankedListReceiver);
            getSupportLoaderManager().initLoader(1, null, mFavorateListReceiver);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.kpop_chart_root);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        FragmentManager fm = getSupportFragmentManager();
        // The adapter constructor assigns mRankedListFragment and mKpopFavoriteFragment as a side
        // effect, so it must run before the service binding below.
        LocalFragmentPagerAdapter pagerAdapter = new LocalFragmentPagerAdapter(fm);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        
        ActionBar actionBar = getNomadActionBar();
        actionBar.setBackgroundResources(R.drawable.bg_header);
        Drawable adr = getResources().getDrawable(R.drawable.ic_board);
        actionBar.setLogo(adr);
        actionBar.setCustomView(R.layout.actionbar_custom_boardmain);
        findViewById(R.id.btn_header_home).setOnClickListener(this);

        final String[] MONTHS = { "January", "February", "March", "April", "May", "June", "July", "August", "September",
                "October", "November", "December" };
        final TextView clock = (TextView) findViewById(R.id.calendar);
        final GregorianCalendar cal = new GregorianCalendar();
        // The month name comes from the array by Calendar.MONTH, which is zero-based. %2$td and
        // %2$tY both read the second argument, so day 5 shows as 05 followed by the four-digit
        // year.
        clock.setText(String.format("%s %2$td, %2$tY", MONTHS[cal.get(Calendar.MONTH)], cal));
        
        final TextView resetCount = (TextView) findViewById(R.id.resetCount);
        AssetManager am = getAssets();
        Typeface tf = Typeface.createFromAsset(am, "fonts/DS-DIGI.TTF");
        resetCount.setTypeface(tf);
        
        // The Handler is built on the main thread, so its countdown messages run there and can
        // touch the TextView.
        mResetCounter = new ResetCounter(resetCount);

        mGoogleAnalyticsTracker = App.getInstance().getTracker();
        mGoogleAnalyticsTracker.trackPageView(getLocalClassName());
        
        Intent intent = new Intent(this, PlayerService.class);
        bindService(intent, mPlayerServiceConnection, BIND_AUTO_CREATE);
        
        RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
        rg.setOnCheckedChangeListener(this);
        // The listener is attached first, so this check fires onCheckedChanged and selects page 0.
        rg.check(R.id.btn_toggle1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mPlayerServiceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the countdown loop; after that, each handled message schedules the next one
        // itself.
        mResetCounter.sendEmptyMessage(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown loop; onResume starts it again.
        mResetCounter.removeMessages(0);
    }

    /**
     * Post-increment returns the current value and then advances it, so the first ids issued are
     * 0, 1, 2.
     */
    public int issueContextGroupId() {
        return mLastIssuedContextGroup ++;
    }
    
    
    /** Shows the time left until the next daily reset at 10:00, updated every second. */
    private static final class ResetCounter extends Handler {
        private static final long DAY_IN_MILLIS = 1000L * 60 * 60 * 24;

        private TextView mCounterDisplay;
        private Date mCurrentDate;

        public ResetCounter(TextView display) {
            mCounterDisplay = display;
            mCurrentDate = new Date();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mCurrentDate.setTime(System.currentTimeMillis());
            // resetDate starts as the current moment and is moved to 10:00:00 today; its
            // milliseconds are left as they were.
            final Date resetDate = new Date();
            resetDate.setHours(10);
            resetDate.setMinutes(0);
            resetDate.setSeconds(0);
            long resetTime = resetDate.getTime();
            // From 10:00 on, today's reset has passed, so the target moves a day ahead. At
            // 09:30:00 the display reads 00:30:00; at 10:00:05 it reads 23:59:55.
            if (mCurrentDate.getHours() > 9) {
                resetTime += DAY_IN_MILLIS;
            }
            // Integer division truncates to whole seconds, which are then split into hours,
            // minutes and seconds by repeated division and remainder by 60.
            long timeDiffSec = (resetTime - mCurrentDate.getTime()) / 1000L;
            long timeDiffMin = timeDiffSec / 60L;
            timeDiffSec = timeDiffSec % 60L;
            long timeDiffHour = timeDiffMin / 60L;
            timeDiffMin = timeDiffMin % 60L;
            mCounterDisplay.setText(String.format("%02d:%02d:%02d", timeDiffHour, timeDiffMin, timeDiffSec));
            // Re-posts itself once a second, and the loop runs until onPause removes the pending
            // message.
            sendEmptyMessageDelayed(0, 1000);
        }
        
    }

    private final class LocalFragmentPagerAdapter extends FragmentPagerAdapter {
        final ArrayList<Fragment> mFragments;

        public LocalFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragments = new ArrayList<Fragment>();
            // Fragments restored by the fragment manager are reused so the fields point at the shown pages.
            mRankedListFragment = (KpopChartListFragment) fm.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
            // The tag follows FragmentPagerAdapter's own naming, the pager id plus the position,
            // so a match is the fragment restored for that page.
            if (mRankedListFragment == null) {
                mRankedListFragment = new KpopChartListFragment();
            }
            // The order in which fragments are added fixes page positions 0 and 1, which
            // onCheckedChanged and onPageSelected both assume.
            mFragments.add(mRankedListFragment);
            mKpopFavoriteFragment = (KpopFavoriteListFragment) fm.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
            if (mKpopFavoriteFragment == null) {
                mKpopFavoriteFragment = new KpopFavoriteListFragment();
            }
            mFragments.add(mKpopFavoriteFragment);
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 exist; any other index throws from ArrayList.get.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

    }
    
    private LoaderCallbacks<ArrayList<UTMovie>> mRankedListReceiver =
            new LoaderCallbacks<ArrayList<UTMovie>>() {

        @Override
        public void onLoadFinished(Loader<ArrayList<UTMovie>> loader, ArrayList<UTMovie> movies) {
            // A null result is treated as a failed load: a centered toast is shown and an empty
            // list is substituted, so the fragment always receives a non-null list.
            if (movies == null) {
                final Toast failMessage = Toast.makeText(Board.this, "Loading Failed", Toast.LENGTH_LONG);
                failMessage.setGravity(Gravity.CENTER, 0, 0);
                failMessage.show();
                movies = new ArrayList<UTMovie>();
            }

            // loading finished
            mRankedListFragment.setMovieList(movies);
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<UTMovie>> arg0) {
            // Called when the loader is discarded; the fragment is told its current data is no
            // longer valid.
            mRankedListFragment.notifyDataSetInvalidated();
        }

        @Override
        public KpopHttpJsonLoader<ArrayList<UTMovie>> onCreateLoader(int arg0, Bundle arg1) {
            // The request body is a single form field carrying the account returned by
            // AccountHelper.
            final String param = "email=" + AccountHelper.getAccount(Board.this);

            // Sends a POST to the ranked-list URL and turns the response into movies with
            // MovieListParser.
            final KpopHttpJsonLoader<ArrayList<UTMovie>> loader = 
                    new KpopHttpJsonLoader<ArrayList<UTMovie>>(Board.this, URL_RANKED_LIST, "POST", param
                            , new MovieListParser(Board.this));
            return loader;
        }
    };
    
    private LoaderCallbacks<ArrayList<UTMovie>> mFavorateListReceiver =
        new LoaderCallbacks<ArrayList<UTMovie>>() {

        @Override
        public Loader<ArrayList<UTMovie>> onCreateLoader(int id, Bundle args) {
            return new KpopFavoriteLoader(Board.this);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<UTMovie>> loader, ArrayList<UTMovie> movies) {
            // The result is handed to the favorites fragment as is.
            mKpopFavoriteFragment.setMovieList(movies);
        }

        @Override
        public void onLoaderReset(final Loader<ArrayList<UTMovie>> loader) {
            mKpopFavoriteFragment.notifyDataSetInvalidated();
        }
    };

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps each toggle to its page index; any other checked id leaves the pager where it is.
        switch(checkedId) {
            case R.id.btn_toggle1 :
                mViewPager.setCurrentItem(0);
                break;
            case R.id.btn_toggle2 :
                mViewPager.setCurrentItem(1);
                break;
            default :
                break;
        }        
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int index) {
        final RadioGroup rg = (RadioGroup)findViewById(R.id.radioGroup);
        final TextView tv = ((TextView)findViewById(R.id.title));
        // The listener is removed so that rg.check below does not call onCheckedChanged and move
        // the pager back; it is reattached at the end of this method.
        rg.setOnCheckedChangeListener(null);
        
        final TextView cal = (TextView) findViewById(R.id.calendar);
        final TextView resetCnt = (TextView) findViewById(R.id.resetCount);
        // Page 0 shows the date and the reset countdown, and page 1 hides them with INVISIBLE,
        // which keeps their layout space. Any other index changes nothing.
        switch(index) {
            case 0 :
                rg.check(R.id.btn_toggle1);
                tv.setText("Top 30");
                cal.setVisibility(View.VISIBLE);
                resetCnt.setVisibility(View.VISIBLE);
                break;
            case 1 :
                rg.check(R.id.btn_toggle2);
                tv.setText("FAVORITES");
                cal.setVisibility(View.INVISIBLE);
                resetCnt.setVisibility(View.INVISIBLE);
                break;
        }
        
        rg.setOnCheckedChangeListener(Board.this);    
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_header_home :
                // Finishing the activity leads to onDestroy, which unbinds the player service.
                Board.this.finish();
                break;
        }        
    }

}
