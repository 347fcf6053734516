/*
 * Fills album rows from album keys, looking up each album's name and artist in the DataService and
 * showing its art. Art found in the cache is shown at once. Otherwise a placeholder is set and an
 * ImageUpdater thread reads the art from file and posts it to LocalHandler, which swaps it in with
 * a fade. Each row's ImageView tag holds the updater currently loading for it, so a recycled row
 * interrupts the old thread, and the handler drops any result whose view has moved on.
 */
package com.tortetro.zimly.ui.media.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.tortetro.zimly.data.Album;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.list.BrowsingAdapter;
import com.tortetro.zimly.ui.media.OverflowMenuHelper;

/**
 * 음악 - 앨범 탭 Tab Adapter
 * @see AlbumListFragment
 */
public class AlbumListAdapter extends BrowsingAdapter<String> {

    private DataService mDataService;
    private OverflowMenuHelper mOverflowMenuHelper;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * adapter; the fragment creates it in onAttach, on the main thread, so handleMessage may touch
     * views.
     */
    private final LocalHandler mLocalHandler = new LocalHandler();

    public AlbumListAdapter(Activity activity) {
        super(activity.getLayoutInflater());
    }

    public void setDataService(DataService dataService) {
        mDataService = dataService;
    }

    public void setOverflowMenuHelper(OverflowMenuHelper overflowMenuHelper) {
        mOverflowMenuHelper = overflowMenuHelper;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = getLayoutInflater().inflate(R.layout.list_row, parent, false);
            holder = new ViewHolder();
            holder.albumart = (ImageView)v.findViewById(R.id.image);
            holder.title = (TextView)v.findViewById(R.id.main_text);
            holder.artist = (TextView)v.findViewById(R.id.sub_text);

            holder.albumart.setVisibility(View.VISIBLE);
            holder.more = (ImageButton)v.findViewById(R.id.more);

            // The listener and visibility are applied only when a row is first inflated, so the
            // helper must be set before rows exist to reach every row.
            if (mOverflowMenuHelper != null) {
                holder.more.setOnClickListener(mOverflowMenuHelper);
                holder.more.setFocusable(false);
                holder.more.setVisibility(View.VISIBLE);
            }

            v.setTag(holder);

        } else {
            holder = (ViewHolder)v.getTag();
        }

        String album, artist;
        // If the album cannot be read, the caught NullPointerException returns the row before any
        // art work; returning also keeps album and artist definitely assigned below.
        try {
            String key = getItem(position);
            Album info = mDataService.getAlbum(key);
            album = info.getName();
            artist = info.getArtist();
            holder.title.setText(album);
            holder.artist.setText(artist);
            // The album key stored on the button is the tag the fragment's overflow helper casts
            // back to an album key.
            holder.more.setTag(key);
        } catch (NullPointerException e) {
            return v;
        }

        Bitmap bm = mDataService.getAlbumartFromCache(album, artist, 160);
        // A non-null tag is a thread still loading art for this view's previous album;
        // interrupting it stops it from posting once its file read ends.
        ImageUpdater updater = (ImageUpdater)holder.albumart.getTag();
        if (updater != null) {
            updater.interrupt();
        }

        if (bm != null) {
            updater = null;
            holder.albumart.setImageBitmap(bm);
        } else {
            updater = new ImageUpdater(holder.albumart, album, artist);
            updater.start();
            holder.albumart.setImageResource(R.drawable.img_alternative_118);
        }
        holder.albumart.setTag(updater);

        return v;
    }

    static class ViewHolder {
        ImageView albumart;
        TextView title;
        TextView artist;
        ImageButton more;
    }

    /**
     * Reads art from file off the main thread and, unless interrupted, posts itself with the
     * bitmap and a 750 ms fade from 25% to full opacity.
     */
    private class ImageUpdater extends Thread {
        private String artist;
        private String album;
        private ImageView imageView;
        private Bitmap bitmap;
        private Animation animation;

        public ImageUpdater(ImageView img, String album, String artist) {
            imageView = img;
            this.album = album;
            this.artist = artist;
        }

        @Override
        public void run() {
            bitmap = mDataService.getAlbumartFromFile(album, artist, 160);
            if (bitmap != null && !isInterrupted()) {
                animation = new AlphaAnimation(0.25f, 1.0f);
                animation.setDuration(750);
                Message msg = mLocalHandler.obtainMessage(0);
                msg.obj = this;
                mLocalHandler.sendMessage(msg);
            }
        }
    }

    private static final class LocalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ImageUpdater updater = (ImageUpdater)msg.obj;
            // The tag check drops results for views reused for another album since the load began;
            // clearing the tag afterwards leaves nothing to interrupt.
            if (updater.bitmap != null && updater.imageView.getTag() == updater) {
                updater.imageView.clearAnimation();
                updater.imageView.setImageBitmap(updater.bitmap);
                updater.imageView.startAnimation(updater.animation);
                updater.imageView.setTag(null);
            }
        }
    }
}
