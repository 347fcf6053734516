/*
 * Lists songs by id, resolving each id through ListManager when a row is drawn, and marks the row
 * of AudioService's last played song with a play or pause button that toggles playback. Both row
 * buttons send their clicks to this adapter's onClick. makeIndexer builds a first-letter section
 * index for fast scrolling; it must be called again after the ids change, because getSections and
 * getPositionForSection only read the collections it fills.
 */
package com.torbezo.zimly;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torbezo.zimly.service.AudioService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SongAdapter extends ArrayAdapter<Long> implements SectionIndexer, View.OnClickListener {
	protected static final String TAG = "SongAdapter";
	/**
	 * Same list handed to the ArrayAdapter superclass; getItemId returns the entry itself, so a
	 * row's id is its song id.
	 */
	private List<Long> mIds;
	/**
	 * Maps each normalized first letter to the lowest position whose song starts with it; keyList
	 * holds the same letters sorted and serves as the section array.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private List<String> keyList;
	private Context mContext;
	private LayoutInflater mInflater;
	private int mResId;

	private GoogleAnalyticsTracker tracker;
	private String category = "tab activity";

	public SongAdapter(Context context, int textViewResourceId, List<Long> ids){
		super(context, textViewResourceId, ids);
		this.mContext = context;
		this.mResId = textViewResourceId;
		this.mIds = ids;

		alphaIndexer = new HashMap<String, Integer>();
		keyList = new ArrayList<String>();
		// The context must be an Activity, or this cast throws ClassCastException.
		mInflater = (LayoutInflater)((Activity)mContext).getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		tracker = App.getInstance().getTracker();
	}

	@Override
	public long getItemId(int position) {
		return mIds.get(position);
	}

	/**
	 * Shared by every getView call and overwritten each time, so it only describes the row being
	 * bound right now.
	 */
	private ViewHolder holder;

	@Override
	public View getView(final int position, View v, final ViewGroup parent) {

		ListManager listManager = ListManager.getInstance(mContext);
		AudioService audioService = AudioService.getInstance();

		if (v == null){
			v = mInflater.inflate(mResId, null);
			holder = new ViewHolder();
			holder.tvName = (TextView)v.findViewById(R.id.tv_name);
			holder.tvArtist = (TextView)v.findViewById(R.id.tv_artist);
			holder.btnDetail = (ImageButton)v.findViewById(R.id.btn_detail);
			holder.btnNowPlaying = (ImageButton)v.findViewById(R.id.btn_row_now_playing_ic);
			v.setTag(holder);

		} else {
			holder = (ViewHolder)v.getTag();
		}

		long id = mIds.get(position);
		final ListManager.Song s = listManager.getSong(id);
		// When the id no longer resolves to a song, the view is returned without being rebound.
		if (s != null){
			holder.tvName.setText(s.name);
			holder.tvArtist.setText(s.artist);

			// hiddenMode 0 draws the row in gray; any other value draws it in white.
			if(s.hiddenMode == 0) {
				holder.tvName.setTextColor(Color.GRAY);
				holder.tvArtist.setTextColor(Color.GRAY);
			} else {
				holder.tvName.setTextColor(Color.WHITE);
				holder.tvArtist.setTextColor(Color.WHITE);
			}

			// A non-focusable button lets the list row itself still take focus and item clicks.
			holder.btnDetail.setFocusable(false);
			holder.btnDetail.setTag(id);

			holder.btnDetail.setVisibility(View.VISIBLE);
			holder.btnDetail.setOnClickListener(this);

			holder.btnNowPlaying.setFocusable(false);

			// Id 0 is never highlighted, even if it is the last played id. The icon shows pause
			// while playing and play while paused, the action a tap will take.
			if(id == audioService.getLastPlaySongId() && id != 0) {
				v.setBackgroundColor(getContext().getResources().getColor(R.color.bg_dimmer_dark));
				holder.btnNowPlaying.setVisibility(View.VISIBLE);
				if(audioService.isPlaying()) {
					holder.btnNowPlaying.setImageResource(R.drawable.widget_ic_pause);
				} else {
					holder.btnNowPlaying.setImageResource(R.drawable.widget_ic_play);
				}
				holder.btnNowPlaying.setOnClickListener(this);
			} else {
				// Other rows hide the icon and take their background from
				// alternateBackgroundColorForRows for this position.
				holder.btnNowPlaying.setVisibility(View.GONE);
				UtilsAndConstants.alternateBackgroundColorForRows(v, position);
			}
		}

		return v;
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_detail:
			v.showContextMenu();
			break;

		case R.id.btn_row_now_playing_ic:
			tracker.trackEvent(category, "small now playing", "", 1);
			final AudioService audioService = AudioService.getInstance();
			if(audioService.isPlaying()) {
				audioService.pause();
			} else {
				// With nothing playing, a current song index above -1 is resumed; otherwise the
				// last played id is started again by id.
				if(audioService.getCurrentSongIndex() > -1) {
					audioService.play();
				} else {
					audioService.play(audioService.getLastPlaySongId());
				}
			}
			break;
		}
	}


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView tvName;
		TextView tvArtist;
		ImageButton btnDetail;
		ImageButton btnNowPlaying;
	}

	@Override
	public int getPositionForSection(int section) {
		// Sections are indexes into the sorted keyList; a section past its end, or any section
		// while keyList is empty, gives position 0.
		int pos = 0;
		try{
			String letter = keyList.get(section);

			pos = alphaIndexer.get(letter);
		} catch (IndexOutOfBoundsException e) {
			return 0;
		}

		return pos;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return keyList.toArray();
	}

	/*
	 * Build section index from the first letters of the song names
	 */
	public void makeIndexer(){
		int size = getCount();
		ListManager listManager = ListManager.getInstance(mContext);

		alphaIndexer.clear();
		// Walking from the last position down lets earlier positions overwrite later ones, so each
		// letter ends at its lowest position: songs at 3 and 5 both under A leave A mapped to 3.
		for(int i=size-1; i>=0; i--){
			long id = (long)getItem(i);
			ListManager.Song song = listManager.getSong(id);

			// Ids that no longer resolve to a song are left out of the index.
			if (song == null){
				continue;
			}
			String name = song.name.toUpperCase();

			// Index by one letter, mapped to its first position
			// Example: P(100), M(101), O(102)
			String indexName = UtilsAndConstants.normalizeFirstLetter(name);

			alphaIndexer.put(indexName, i);
		}

		// Sorting fixes the section order, so section i is the i-th letter alphabetically.
		keyList.clear();
		keyList.addAll(alphaIndexer.keySet());
		Collections.sort(keyList);
	}

}
