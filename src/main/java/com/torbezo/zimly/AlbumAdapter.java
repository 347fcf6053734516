/*
 * Shows a list of album ids as rows, looking up each album's name, artist, song count and art
 * through the shared ListManager and an ImageCacher. Rows are recycled through a ViewHolder kept
 * in the view's tag. Fast-scroll sections come from the first letter of each album name.
 * makeIndexer() must be called after the id list changes, because the section getters only read
 * the map and list that it fills.
 */
package com.torbezo.zimly;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AlbumAdapter extends ArrayAdapter<Long> implements SectionIndexer {
	protected static final String TAG = "Albums";
	
	private Context mContext;
	private int mResId;
	private ArrayList<Long> mIds;
	private LayoutInflater mInflater;
	private Resources mResources;
	private ImageCacher imageCacher;
	private ListManager listManager;
	private boolean albumArtVisible;
	
	/**
	 * Maps each first letter to the lowest position whose album name starts with it.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private ArrayList<String> keyList;
	
	public AlbumAdapter(Context context, int textViewResourceId,
			ArrayList<Long> ids) {
		super(context, textViewResourceId, ids);
		mContext = context;
		mResId = textViewResourceId;
		mIds = ids;
		mResources = context.getResources();
		alphaIndexer = new HashMap<String, Integer>();
		keyList = new ArrayList<String>();
		mInflater = (LayoutInflater) ((Activity)mContext).getSystemService
				 (Context.LAYOUT_INFLATER_SERVICE);
		imageCacher = new ImageCacher(100, 55);	
		listManager = ListManager.getInstance(context);
		albumArtVisible = true;
	}
	
	@Override
	public long getItemId(int position) {
		// The item id is the album id stored at that position, not the position itself.
		return mIds == null ? -1 : mIds.get(position);
	}
	
	private class ViewHolder {
		TextView tvName;
		TextView tvArtist;
		ImageView ivAlbumArt;
		TextView tvSongCnt;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		
		if (v == null) {
			v = mInflater.inflate(mResId, null);
			
			holder = new ViewHolder();
			holder.tvName = (TextView)v.findViewById(R.id.tv_name);
			holder.tvArtist = (TextView)v.findViewById(R.id.tv_artist);
			holder.ivAlbumArt = (ImageView)v.findViewById(R.id.iv_albumart);
			holder.tvSongCnt = (TextView)v.findViewById(R.id.tv_songCnt);
			// The tag keeps the looked-up child views, so recycled rows skip findViewById.
			v.setTag(holder);		
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		//album list bg color setting
		UtilsAndConstants.alternateBackgroundColorForRows(v, position);
		
		long id = mIds.get(position);
		
		ListManager.Album album = listManager.getAlbum(id);
		
		if (album != null) {
			holder.tvName.setText(album.name);
			
			// Counts the songs on this album by the album's own artist; that count selects the
			// plural form of the string and fills its number.
			int songCnt = album.getSongCount(album.artist);
			String songCntText = mResources.getQuantityString(R.plurals.song, songCnt, songCnt);
			holder.tvSongCnt.setText(songCntText);
			
			//여러 아티스트가 해당 album에 포함될 경우에는
			//"Various Artist"로 표시하고 그렇지 않은 경우에는 아티스트명을 표시한다.
			if (album.isVariousArtist == true) {
				holder.tvArtist.setText(R.string.various_artist);
			} else {
				holder.tvArtist.setText(album.getArtistName());
			}
			
			Bitmap albumArt = imageCacher.getBitmapByAlbumId(album.id, listManager);
			holder.ivAlbumArt.setImageBitmap(albumArt);
		}
		
		return v;
	}
	
	public void setAlbumArtVisible(boolean visibility) {
		albumArtVisible = visibility;
	}
	
	@Override
	public void notifyDataSetChanged() {
		ZimlyLog.v(TAG, "AlbumAdapter.notifyDataSetChanged()");
		super.notifyDataSetChanged();
	}

	@Override
	public int getPositionForSection(int section) {
		String letter = keyList.get(section);
		// Unboxes the stored position; section must be within keyList, which stays empty until
		// makeIndexer() runs.
		return alphaIndexer.get(letter);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position maps to the first section.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return keyList.toArray();
	}
	
	public void makeIndexer() {
		long starttime = System.currentTimeMillis();

		final int size = mIds.size();
		alphaIndexer.clear();
		// Walking from the end lets each earlier position overwrite its letter's entry, so the
		// lowest one is kept: names Abba, Air, Blur at positions 0, 1, 2 store B=2, then A=1, then
		// A=0.
		for (int cntr = size-1; cntr >=0; cntr--) {	// reverse...
			long id = mIds.get(cntr);
			ListManager.Album album = listManager.getAlbum(id);			
			
			String firstLetter = UtilsAndConstants.normalizeFirstLetter(album.name);
			alphaIndexer.put(firstLetter, cntr);
		}
		
		keyList.clear();
		keyList.addAll(alphaIndexer.keySet());
		
		// Sorting makes section numbers follow the natural order of the letters, matching
		// getPositionForSection; with A and B, section 0 is A and goes to position 0.
		Collections.sort(keyList);
		
		for (String key: keyList) {
			ZimlyLog.d(TAG, "key:" + key);
		}
		
		starttime = System.currentTimeMillis() - starttime;
	    ZimlyLog.v(TAG, "AlbumAdapter.makeIndexer(): " + starttime + " msec");
	}

}
