/*
 * Shows the folders known to listManager as a sorted, fast-scrollable list and opens FolderChild
 * with the key of the tapped folder. A receiver, registered in onCreate and unregistered in
 * onDestroy, takes service and list-manager broadcasts. When activityState flag 4 is off, their
 * effects are stored as contentState flags instead of being applied. onResume consumes those
 * flags: flag 256 reloads the keys and rebuilds the sort and section index, flag 1 refreshes the
 * rows, and flag 2 refreshes the now-playing indicator. FolderAdapter looks up each row's data in
 * listManager by key, so every key in the list must resolve there.
 */
package com.torbezo.zimly;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * This is the activity class that displays the list of folders
 */
public class Folders extends ZimlyActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener 
{

	private BroadcastReceiver mReceiver;

	/**
	 * Shared backing list: the adapter is built over it, onResume passes it to
	 * listManager.folderKeys and sorts it, and onItemClick indexes it by row position.
	 */
	private ArrayList<String> mFolderKeys;
	private FolderAdapter mAdapter;

	private ListView lvList;
	private ImageButton btnHome;
	private RelativeLayout btnNowPlaying;
	private ViewFlipper wrapperNowPlaying;
	private TextView listHeader;

	private Comparator<String> comparator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listactivity);
		
		mFolderKeys = new ArrayList<String>();
		mAdapter = new FolderAdapter(this,
				R.layout.row_memberable, mFolderKeys);

		lvList = (ListView) findViewById(R.id.list);
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(this);
		lvList.setDrawingCacheEnabled(true);

		btnHome = (ImageButton) findViewById(R.id.btn_header_home);
		btnNowPlaying = (RelativeLayout) findViewById(R.id.btn_header_now_playing);
		wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
		listHeader = (TextView) findViewById(R.id.tv_browse_header);		
		listHeader.setText(R.string.header_folders);

		btnHome.setOnClickListener(this);
		btnNowPlaying.setOnClickListener(this);

		// Orders keys by the strings normalizeFirstLetter returns for their upper-cased folder
		// names. Both keys must resolve to a folder, or item.name throws NullPointerException.
		comparator = new Comparator<String>() {
			@Override
			public int compare(String arg0, String arg1) {
				ListManager.Folder item1 = listManager.getFolder(arg0);
				ListManager.Folder item2 = listManager.getFolder(arg1);
				String name1 = UtilsAndConstants
						.normalizeFirstLetter(item1.name.toUpperCase());
				String name2 = UtilsAndConstants
						.normalizeFirstLetter(item2.name.toUpperCase());
				return name1.compareTo(name2);
			}
		};
		
		// A broadcast without the event-type extra yields -1, which matches no case in either
		// handler, so it is ignored.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context,
					final Intent intent) {
				final String action = intent.getAction();
				if("com.torbezo.zimly.action.SERVICE_EVENT".equals(action)) {
					int eventType = intent.getIntExtra(
							"com.torbezo.zimly.extra.EVENT_TYPE", -1);
					onServiceEventOccured(eventType);
				} else if("com.torbezo.zimly.action.LIST_MANAGER_EVENT".equals(action)){
					int eventType = intent.getIntExtra(
							"com.torbezo.zimly.extra.EVENT_TYPE", -1);
					long[] option = intent.getLongArrayExtra(
							"com.torbezo.zimly.extra.EVENT_OPTION");
					onListEventOccured(eventType, option);
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
		filter.addAction("com.torbezo.zimly.action.LIST_MANAGER_EVENT");
		// The receiver stays registered until onDestroy, so events also arrive while the activity
		// is paused, which is why the handlers defer work through contentState.
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDetachedFromWindow() {
		// If the superclass call throws IllegalArgumentException, the flipper is looked up again
		// and stopped. A null lookup is skipped.
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
			if (wrapperNowPlaying != null)
				wrapperNowPlaying.stopFlipping();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Apply pending content updates flagged in contentState
		if (contentState.isOn(256)) {
			// The keys are sorted before makeIndexer runs because the indexer records positions in
			// sorted order. setAdapter then re-attaches the adapter. Each flag is cleared after
			// its work, so an update requested by several events runs only once per resume.
			listManager.folderKeys(mFolderKeys);
			mAdapter.sort(comparator);
			mAdapter.makeIndexer();
			lvList.setAdapter(mAdapter);
			contentState.set(256, false);
		}
		if (contentState.isOn(1)) {
			mAdapter.notifyDataSetChanged();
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

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The adapter wraps mFolderKeys itself, so the clicked row position indexes the same
		// sorted list.
		String folderKey = mFolderKeys.get(position);
		Intent intent = new Intent(this, FolderChild.class);
		intent.putExtra("folderkey", folderKey);
		startActivity(intent);
	}

	/******************************************************
	 * Handler for button clicks
	 *****************************************************/
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_header_home:
			UtilsAndConstants.startMainFromHeaderHomeButton(this);
			break;
		case R.id.btn_header_now_playing:
			UtilsAndConstants.startAudioPlayerFromHeaderNowPlayingButton(this);
			break;
		}
	}

	/******************************************************
	 * Start options menu methods
	 *****************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.options_browse_list, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.quit:
			// Quit starts Finalizing and then finishes this activity, so it is not left on the
			// back stack.
			Intent intent = new Intent(this, Finalizing.class);
			startActivity(intent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This is the Adapter being used to display the list's contents
	 */
	private class FolderAdapter extends ArrayAdapter<String>
								implements SectionIndexer
	{
		private Context mContext;
		private int mResId;
		/**
		 * Same list object as mFolderKeys, so sorting or reloading that list changes what getView
		 * shows.
		 */
		private ArrayList<String> mKeys;
		private Resources mResources;
		private LayoutInflater mInflater;
		/**
		 * Maps a first letter to the lowest row position whose name starts with it. keyList holds
		 * the same letters sorted, and section i means keyList.get(i).
		 */
		private HashMap<String,Integer> alphaIndexer;
		private ArrayList<String> keyList;

		public FolderAdapter(Context context, int textViewResourceId,
				ArrayList<String> keys) {
			super(context, textViewResourceId, keys);
			mContext = context;
			mResId = textViewResourceId;
			mKeys = keys;
			mResources = getResources();
			alphaIndexer = new HashMap<String,Integer>();
			keyList = new ArrayList<String>();
			mInflater = (LayoutInflater) ((Activity)mContext)
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when no recycled view is passed in. The ViewHolder tag then
			// saves repeated findViewById calls on recycled rows.
			if (v == null) {
				v = mInflater.inflate(mResId, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) v.findViewById(R.id.tv_name);
				holder.tvSongCount = (TextView) v
						.findViewById(R.id.tv_song_count);
				holder.tvFolder = (TextView) v.findViewById(R.id.tv_song_folder);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			UtilsAndConstants.alternateBackgroundColorForRows(v, position);

			String name = mKeys.get(position);
			ListManager.Folder item = listManager.getFolder(name);
			// If the key has no folder, the text views are not updated.
			if (item != null) {
				int songCount = item.getSongCount();
				// The plural form is chosen by songCount, and songCount is also the format
				// argument. For example, 1 picks the singular form of R.plurals.song.
				String songCountText = mResources.getQuantityString(
						R.plurals.song, songCount, songCount);
				holder.tvName.setText(item.name);
				holder.tvSongCount.setText(songCountText);
				holder.tvFolder.setText(item.path);
			}

			return v;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getPositionForSection(int section) {
			// section must be below keyList.size(). Every letter in keyList comes from
			// alphaIndexer's keys, so the lookup always finds an entry.
			String letter = keyList.get(section);
			return alphaIndexer.get(letter);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return keyList.toArray();
		}

		public void makeIndexer() {
			int size = mKeys.size();
			alphaIndexer.clear();
			// Walking from the last row to the first lets put overwrite each letter with ever
			// smaller positions. For example, "Alpha", "Apple", "Beta" at rows 0 to 2 give B to 2,
			// then A to 1, then A to 0. keyList becomes [A, B]. Unlike the comparator, this uses
			// the name without upper-casing, and every key must resolve to a folder.
			for( int i=size-1; i>=0; i-- ){
				String folderName = mKeys.get(i);
				ListManager.Folder item = listManager.getFolder(folderName);
				String name = item.name;
				String firstLetter = UtilsAndConstants.normalizeFirstLetter(name);
				alphaIndexer.put(firstLetter, i);
			}
			keyList.clear();
			keyList.addAll(alphaIndexer.keySet());
			Collections.sort(keyList);
		}
	}

	/**
	 * Wrapper class for Browse Folder content list item caching
	 * 
	 */
	static class ViewHolder {
		TextView tvName;
		TextView tvSongCount;
		TextView tvFolder;
	}


	/****************************************************************************
	 * Receiver and Service Connection handling
	 ***************************************************************************/



	/**
	 * Event handling method for service broadcasts
	 * @param eventType Type of event that occurred.
	 */
	public void onServiceEventOccured(int eventType) {
		// Events 1 to 4 update the now-playing indicator immediately when activityState flag 4 is
		// on. Otherwise they set contentState flag 2, which the next onResume applies. Event 5
		// only sets flag 512, and only when flag 4 is off.
		boolean isOnResume = activityState.isOn(4);
		switch(eventType) {
			case 1:
			case 2:
			case 3:
			case 4:
				if(isOnResume)
					UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
				else
					contentState.set(2, true);				
				break;
			case 5:
				if(!isOnResume) 
					contentState.set(512, true);
				break;
		}
	}

	public void onListEventOccured(int eventType, long[] option) {
		// Events 5 and 6 set contentState flag 511, and only when activityState flag 4 is off. Any
		// other event type leaves the state unchanged.
		boolean isOnResume = activityState.isOn(4);
		switch(eventType) {
			case 5:
				if(!isOnResume)
					contentState.set(511, true);
				break;
			case 6:
				if(!isOnResume)
					contentState.set(511, true);
				break;
		}
	}

}
