/*
 * Builds a three-tab audio screen for songs, albums and artists, in which a TabHost and a
 * ViewPager stay in step. onCreateView makes one TextView indicator per title and one TabSpec per
 * tab whose tag is a fragment class name. It passes the specs to AudioPagerAdapter, which records
 * each tag and later instantiates that class as the page. Tapping a tab moves the pager through
 * onTabChanged, and swiping a page moves the tab through onPageSelected.
 */
package com.tortetro.zimly.ui.media.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.torbezo.zimly.R;

import java.util.ArrayList;

public class AudioFragment extends Fragment {

	/**
	 * Titles
	 */
	public static final int TITLE = R.string.title_audio;

	private static final String TAG = AudioFragment.class.getSimpleName();

	private ActionBarActivity mActivity;
	/**
	 * The order must match the addTab calls below, since tab i gets the title sTabNames[i].
	 */
	private static int[] sTabNames = { R.string.title_song, R.string.title_album, R.string.title_artist };
	private AudioPagerAdapter mAdapter;

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		mActivity = (ActionBarActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_audio, container, false);

		TabHost tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		// setup must run before any tab is added, because the TabHost is found with findViewById
		// and not supplied by a TabActivity.
		tabHost.setup(); // tab setup

        // add tab indicator name
        TextView[] tabs = new TextView[sTabNames.length];
		for (int i = 0; i < sTabNames.length; i++) {
            tabs[i] = new TextView(mActivity);
            tabs[i].setBackgroundResource(R.drawable.bg_tab_indicator);
            tabs[i].setText(sTabNames[i]);
            tabs[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

		ViewPager mViewPager = (ViewPager) view.findViewById(com.torbezo.lib.R.id.pager);

		// Each spec's tag is a fragment class name, which getItem later passes to
		// Fragment.instantiate.
		TabHost.TabSpec indicator1 = tabHost.newTabSpec(SongListFragment.class.getName()).setIndicator(tabs[0]);
		TabHost.TabSpec indicator2 = tabHost.newTabSpec(AlbumListFragment.class.getName()).setIndicator(tabs[1]);
		TabHost.TabSpec indicator3 = tabHost.newTabSpec(ArtistListFragment.class.getName()).setIndicator(tabs[2]);

		// The constructor wires the adapter to both the tab host and the pager, so setup must
		// already have run.
		mAdapter = new AudioPagerAdapter(mActivity, getChildFragmentManager(), tabHost, mViewPager);

		// Passing null arguments makes getItem create each fragment without an argument bundle.
		mAdapter.addTab(indicator1, null);
		mAdapter.addTab(indicator2, null);
		mAdapter.addTab(indicator3, null);

		ActionBar actionBar = mActivity.getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_drw_audio_sel);
		actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setTitle(TITLE);

		return view;
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	public static class AudioPagerAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener,
			ViewPager.OnPageChangeListener {

		/**
		 * Entry i holds the fragment class name and arguments for both tab i and page i, so
		 * getCount, getItem and the index-based syncing all depend on this order.
		 */
		private ArrayList<Pair<String, Bundle>> mTabNames = new ArrayList<Pair<String, Bundle>>();
		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mPager;

		/**
		 * The fragment last reported as primary by the pager. It stays null until the first
		 * setPrimaryItem call.
		 */
		private Fragment mPrimaryItem;

		public AudioPagerAdapter(FragmentActivity activity, FragmentManager fm, TabHost tabHost, ViewPager pager) {

			super(fm);

			mContext = activity;
			mTabHost = tabHost;
			mPager = pager;

			mTabHost.setOnTabChangedListener(this);
			// The pager gets the adapter while it still has no tabs, so it starts with zero pages
			// until addTab notifies it.
			mPager.setAdapter(this);
			mPager.setOnPageChangeListener(this);
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// The title returned is the tab tag, which is a fragment class name, not the visible
			// tab text.
			return mTabNames.get(position).first;
		}

		public void addTab(TabHost.TabSpec tabSpec, Bundle arguments) {

			// tag for tab, and content view id
			String tag = tabSpec.getTag();
			// Every tab points its content at the shared tabcontent view; the visible pages come
			// from the pager.
			tabSpec.setContent(android.R.id.tabcontent);

			// keep tag for tab and fragment class-name for viewpager
			mTabNames.add(new Pair<String, Bundle>(tag, arguments));
			mTabHost.addTab(tabSpec);

			// Notifying makes the pager pick up the new page count.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			return mTabNames.size();
		}

		@Override
		public Fragment getItem(int position) {

			Pair<String, Bundle> pair = mTabNames.get(position);
			String fragmentName = pair.first;

			// FragmentPagerAdapter calls getItem only when it has no fragment for that position
			// yet.
			Fragment fragment = Fragment.instantiate(mContext, fragmentName);
			if (pair.second != null) {
				fragment.setArguments(pair.second);
			}

			return fragment;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {

			super.setPrimaryItem(container, position, object);

			Fragment fragment = (Fragment) object;
			if (fragment != mPrimaryItem) {

				mPrimaryItem = fragment;
			}
		}

		public Fragment getPrimaryItem() {

			return mPrimaryItem;
		}

		// implements OnPageChangeListener

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			// make tab indicator show
			TabWidget widget = mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			// Blocking focus for the widget's children while switching tabs keeps focus where it
			// was. The previous setting is restored right after.
			widget.setDescendantFocusability(TabWidget.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
		}

		// implements OnTabChangeListener

		@Override
		public void onTabChanged(String tabId) {

			// The tab id is ignored; the tab's index is used as the page index.
			int position = mTabHost.getCurrentTab();
			mPager.setCurrentItem(position);
		}
	}
}
