/*
 * Supplies rows for a dialog list of playlists. Row 0 always shows the add icon with extra left
 * padding instead of a name. Every other row shows items.get(position).name from the inflated row
 * layout.
 */
package com.torbezo.zimly;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogAdapter extends BaseAdapter{
    private Context mContext;
    private ArrayList<AudioPlayer.Songlist> items;
    private int mResId;

    private LayoutInflater mInflater;

    /**
     * ctx must be an Activity, or the cast below throws ClassCastException; resourceId is the row
     * layout inflated for every position.
     */
    public DialogAdapter(Context ctx, int resourceId, ArrayList<AudioPlayer.Songlist> items){
        mContext = ctx;
        this.items = items;
        mResId = resourceId;


        mInflater = (LayoutInflater) ((Activity)mContext).getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE
                );
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Songlist, so callers that need the playlist must
        // index items.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates a new row with a null parent on every call; the view passed in is never reused.
        View v = mInflater.inflate(mResId, null);
        
        RelativeLayout wrapper = (RelativeLayout) v.findViewById(R.id.wrapper_row_dialog);
        ImageView ivAdd = (ImageView) v.findViewById(R.id.iv_add_ic);
        TextView tvName = (TextView) v.findViewById(R.id.tv_name);

        // getCount is items.size(), so row 0 takes one entry of items, but the name of
        // items.get(0) is never shown. It gets 10 px of left padding and the visible add icon
        // instead.
        if(position == 0){
            wrapper.setPadding(10, wrapper.getPaddingTop(), wrapper.getPaddingRight(), wrapper.getPaddingBottom());
            ivAdd.setVisibility(View.VISIBLE);

        } else {
            AudioPlayer.Songlist playlist = items.get(position);
            tvName.setText(playlist.name);
        }

        return v;
    }

}
