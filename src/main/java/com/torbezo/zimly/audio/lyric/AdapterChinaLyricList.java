/*
 * Binds a list of ChinaLyricData items to rows inflated from the layout the caller passes in,
 * writing each item's artist and title into two text views. Rows are recycled: a new row gets a
 * ViewHolder stored as its tag, and a reused row gets its holder back from that tag. The
 * SectionIndexer methods return fixed values (0, 0 and null).
 */
package com.torbezo.zimly.audio.lyric;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torbezo.zimly.R;

import java.util.ArrayList;

public class AdapterChinaLyricList extends ArrayAdapter<ChinaLyricData> implements SectionIndexer {
    /**
     * Shared across getView calls and overwritten on each one, so it only refers to the row
     * currently being bound.
     */
    private ViewHolder holder;
    private ArrayList<ChinaLyricData> mIds;
    private Context mContext;

    private LayoutInflater mInflater;
    private int mResId;
    private View.OnClickListener onClickListener;

    static class ViewHolder {
        TextView artist;
        TextView title;
    }

    public AdapterChinaLyricList(Context context, int textViewResourceId, ArrayList<ChinaLyricData> objects) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        this.mResId = textViewResourceId;
        this.mIds = objects;
        // The context is cast to Activity, so building this adapter from any other Context type
        // throws ClassCastException; "layout_inflater" is the value of
        // Context.LAYOUT_INFLATER_SERVICE.
        this.mInflater = (LayoutInflater) ((Activity) this.mContext).getSystemService("layout_inflater");
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads from mIds, the same list handed to the ArrayAdapter superclass, so position
        // indexes both identically.
        ChinaLyricData item = this.mIds.get(position);
        View v = convertView;
        if (v == null) {
            v = this.mInflater.inflate(this.mResId, null);
            this.holder = new ViewHolder();
            this.holder.artist = (TextView) v.findViewById(R.id.tv_artist);
            this.holder.title = (TextView) v.findViewById(R.id.tv_title);
            v.setTag(this.holder);
        } else {
            this.holder = (ViewHolder) v.getTag();
        }
        this.holder.artist.setText(item.artist);
        this.holder.title.setText(item.title);
        return v;
    }

    public int getPositionForSection(int section) {
        return 0;
    }

    public int getSectionForPosition(int position) {
        return 0;
    }

    public Object[] getSections() {
        return null;
    }
}
