/*
 * Shows every folder known to the shared ListManager as an alphabetically sorted, fast-scrollable
 * list and opens FolderChild for the tapped folder. The fragment and its adapter share one
 * ArrayList of folder keys: onCreate creates it empty and binds the adapter, and onResume refills
 * it from ListManager, sorts it, rebuilds the section index and redraws. Rows and the index look
 * each key up again through ListManager.getFolder, so the manager must be set in onAttach before
 * any of this runs.
 */
package com.torbezo.zimly.app.folder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torbezo.zimly.FolderChild;
import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.ListManager.Folder;
import com.torbezo.zimly.R;
import com.torbezo.zimly.UtilsAndConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SimpleFolderList extends ListFragment {
	
	private ListManager mListManager;
	private ArrayList<String> mFolderKeys;
	private FolderAdapter mAdapter;
	/**
	 * Orders keys by folder name after upper-casing and normalizing the first letter; every key
	 * being sorted must resolve to a folder, since the folder's name is read directly.
	 */
	private Comparator<String> mComparator;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mListManager = ListManager.getInstance(activity);
		
		mComparator = new Comparator<String>() {			
			@Override
			public int compare(String arg0, String arg1) {
				Folder item1 = mListManager.getFolder(arg0);
				Folder item2 = mListManager.getFolder(arg1);
				String name1 = UtilsAndConstants.normalizeFirstLetter(item1.name.toUpperCase());
				String name2 = UtilsAndConstants.normalizeFirstLetter(item2.name.toUpperCase());
				return name1.compareTo(name2);
			}
		};
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		mFolderKeys = new ArrayList<String>();
		mAdapter = new FolderAdapter(this.getActivity(), R.layout.row_memberable, mFolderKeys);
        setListAdapter(mAdapter);
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes the same sorted list the adapter draws, so the tapped row and the
		// key sent match; the key travels as the "folderkey" extra.
		String folderKey = mFolderKeys.get(position);
		Intent intent = new Intent(this.getActivity(), FolderChild.class);
		intent.putExtra("folderkey", folderKey);
		startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The keys are refilled into the shared list on every resume. Then the list is sorted,
		// the indexer is rebuilt on the sorted rows and the list is redrawn.
		this.mListManager.folderKeys(mFolderKeys);
		mAdapter.sort(mComparator);
		mAdapter.makeIndexer();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListView lvList = getListView();
		// Fast scroll relies on the adapter's SectionIndexer methods below.
		lvList.setFastScrollEnabled(true);
		lvList.setDrawingCacheEnabled(true);
		lvList.setSelector(R.drawable.bg_list_selector);
	}
	
	/**
	 * Caches a row's three text views on the view's tag so findViewById runs only when a row is
	 * first inflated.
	 */
	static class ViewHolder {
		TextView tvName, tvSongCount, tvFolder;
	}
	
	/**
	 * Binds folder keys to rows and maps first letters to row positions for the fast scroller;
	 * mKeys is the fragment's own mFolderKeys list, so sorting the adapter reorders that list.
	 */
	private class FolderAdapter extends ArrayAdapter<String> implements SectionIndexer {

		private Context mContext;
		private LayoutInflater mInflater;
		private int mResId;
		private ArrayList<String> mKeys;
		private Resources mResources;
		/**
		 * Maps each normalized first letter to the first row that starts with it; keyList holds
		 * those letters sorted and serves as the section array.
		 */
		private HashMap<String, Integer> alphaIndexer;
		private ArrayList<String> keyList;
		
		public FolderAdapter(Context context, int textViewResourceId, ArrayList<String> keys) {
			super(context, textViewResourceId, keys);
			this.mContext = context;
			this.mResId = textViewResourceId;
			this.mKeys = keys;
			// getResources here is the enclosing fragment's, so the adapter must be built while
			// the fragment is attached, as it is in onCreate.
			mResources = getResources();
			alphaIndexer = new HashMap<String, Integer>();
			keyList = new ArrayList<String>();
			// The context is cast to Activity, so it must be one; the fragment passes
			// getActivity().
			this.mInflater = (LayoutInflater) ((Activity) mContext).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			ViewHolder holder;
			
			if (view == null) {
				view = mInflater.inflate(mResId, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) view.findViewById(R.id.tv_name);
				holder.tvSongCount = (TextView) view.findViewById(R.id.tv_song_count);
				holder.tvFolder = (TextView) view.findViewById(R.id.tv_song_folder);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			// The background is set on every bind, not only on inflate, because recycled views
			// move between positions.
			UtilsAndConstants.alternateBackgroundColorForRows(view, position);
			String name = mKeys.get(position);
			Folder item = mListManager.getFolder(name);
			// A key with no folder leaves the recycled row's previous texts in place.
			if (item != null) {
				int songCount = item.getSongCount();
				// Picks the plural form for the count and also fills the count in as the format
				// argument, so 1 and 12 can take different forms of R.plurals.song.
				String songCountText = mResources.getQuantityString(R.plurals.song, songCount, songCount);
				holder.tvName.setText(item.name);
				holder.tvSongCount.setText(songCountText);
				holder.tvFolder.setText(item.path);
			}
			
			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		/* SectionIndexer methods for fast scrolling */
		
		@Override
		public int getPositionForSection(int section) {
			// The section index is a position in the sorted letter list; that letter is then
			// looked up for its first row.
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
				
		/**
		 * Walks the rows from last to first so each letter's entry is overwritten last by its
		 * lowest index: for rows A, A, B at 0, 1, 2 the map ends as A to 0 and B to 2, and
		 * sections are [A, B]. It must run after sort, as onResume does.
		 */
		public void makeIndexer() {
			int size = mKeys.size();
			alphaIndexer.clear();
			for (int i = size - 1; i >= 0; i--) {
				String folderName = mKeys.get(i);
				Folder item = mListManager.getFolder(folderName);
				String name = item.name;
				String firstLetter = UtilsAndConstants.normalizeFirstLetter(name);
				alphaIndexer.put(firstLetter, i);
			}
			
			keyList.clear();
			keyList.addAll(alphaIndexer.keySet());
			Collections.sort(keyList);
		}
	}
}
