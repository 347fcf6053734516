/*
 * Fills artist rows from artist keys, each showing the artist's name and a line of plural album
 * and song counts from the DataService, plus an overflow button tagged with the artist key. Rows
 * are reused through ViewHolder tags, with no artwork.
 */
package com.tortetro.zimly.ui.media.audio;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.tortetro.zimly.data.Artist;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.list.BrowsingAdapter;
import com.tortetro.zimly.ui.media.OverflowMenuHelper;

/**
 * 음악 - 아티스트 탭 Tab Adapter
 */
public class ArtistListAdapter extends BrowsingAdapter<String> {

    private DataService mDataService;
    private OverflowMenuHelper mOverflowMenuHelper;
    private Resources mResources;


    public ArtistListAdapter(Activity activity) {
        super(activity.getLayoutInflater());
        // Kept for the plural strings built on each getView call.
        mResources = activity.getResources();
    }

    public void setDataService(DataService dataService) {
        mDataService = dataService;
    }

    public void setOverflowMenuHelper(OverflowMenuHelper overflowMenuHelper) {
        mOverflowMenuHelper = overflowMenuHelper;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder = null;
        if (v == null) {
            v = getLayoutInflater().inflate(R.layout.list_row, parent, false);
            holder = new ViewHolder();
            holder.artist = (TextView)v.findViewById(R.id.main_text);
            holder.count = (TextView)v.findViewById(R.id.sub_text);
            holder.more = (ImageButton)v.findViewById(R.id.more);

            // Attached only when a row is first inflated, so the helper must be set before rows
            // exist to reach every row.
            if (mOverflowMenuHelper != null) {
                holder.more.setOnClickListener(mOverflowMenuHelper);
                holder.more.setFocusable(false);
                holder.more.setVisibility(View.VISIBLE);
            }

            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }

        String albumCountText, songCountText;

        // If the artist cannot be read, the NullPointerException is swallowed and the row keeps
        // the text it already holds.
        try {
            String key = getItem(position);
            Artist info = mDataService.getArtist(key);
            int albums = info.getAlbumCount();
            int songs = info.getSongCount();
            albumCountText = mResources.getQuantityString(R.plurals.libAlbum, albums, albums);
            songCountText = mResources.getQuantityString(R.plurals.libSong, songs, songs);

            holder.artist.setText(info.getName());
            // For 2 albums and 15 songs the two plural strings are joined with a comma and two
            // spaces.
            holder.count.setText(albumCountText + ",  " + songCountText);
            holder.more.setTag(key);
        } catch (NullPointerException e) {
        }

        return v;
    }

    static class ViewHolder {
        TextView artist;
        TextView count;
        ImageButton more;

    }
}
