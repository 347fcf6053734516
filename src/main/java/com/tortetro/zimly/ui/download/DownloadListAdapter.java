/*
 * Builds the download list rows from media keys, reusing inflated rows through a ViewHolder.
 * Titles, artist and cached art come from the DataService set after construction. On a cache miss,
 * an ImageUpdater thread loads the picture from file and hands it to LocalHandler on the main
 * thread, which fades it in. The image view's tag holds the updater that currently owns the view,
 * so a result for a recycled row is dropped. The progress bar and overflow button tags carry the
 * media and the key used by DownloadFragment.
 */
package com.tortetro.zimly.ui.download;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Media;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.list.BrowsingAdapter;
import com.tortetro.zimly.ui.media.OverflowMenuHelper;

public class DownloadListAdapter extends BrowsingAdapter<String> {

    private DataService mDataService;
    private OverflowMenuHelper mOverflowMenuHelper;

    /**
     * The handler is created with the adapter, on the thread that builds it, so its messages run
     * on that thread's looper.
     */
    private final LocalHandler mLocalHandler = new LocalHandler();

    static class ViewHolder {
        ImageView image;
        TextView mainText;
        TextView subText;
        ProgressBar progress;
        ImageButton more;
    }

    public DownloadListAdapter(Activity activity) {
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
            v = getLayoutInflater().inflate(R.layout.list_row_download, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) v.findViewById(R.id.image);
            holder.mainText = (TextView) v.findViewById(R.id.main_text);
            holder.subText = (TextView) v.findViewById(R.id.sub_text);
            holder.progress = (ProgressBar) v.findViewById(R.id.download_progress);
            holder.more = (ImageButton) v.findViewById(R.id.more);
            // The helper also acts as the click listener of the overflow button; without one the
            // button keeps its layout visibility.
            if (mOverflowMenuHelper != null) {
                holder.more.setOnClickListener(mOverflowMenuHelper);
                holder.more.setFocusable(false);
                holder.more.setVisibility(View.VISIBLE);
            }
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        String key = getItem(position);
        // A failed lookup gives null media, and the NullPointerException that follows is caught
        // below, leaving the row's old content in place.
        Media media = mDataService.getMedia(key);
        try {
            Bitmap bm;
            if (media instanceof Song) {
                holder.subText.setVisibility(View.VISIBLE);
                holder.mainText.setText(media.getTitle());
                holder.subText.setText(((Song) media).getArtist());
                Song song = (Song) media;
                // 160 is the size passed to both the cache and the file lookups.
                bm = mDataService.getAlbumartFromCache(song.getAlbum(), song.getArtist(), 160);
            } else {
                holder.subText.setVisibility(View.GONE);
                holder.mainText.setText(media.getTitle());
                bm = mDataService.getThumbnailFromCache(key, 160);
            }
            holder.progress.setProgress(0);
            // DownloadFragment finds this bar with findViewWithTag(media), and its overflow
            // handler reads the key tag from the button.
            holder.progress.setTag(media);
            holder.more.setTag(key);
            ImageUpdater imageUpdater = (ImageUpdater) holder.image.getTag();
            // The row is being reused, so the previous updater is interrupted. run() checks
            // isInterrupted() before posting, and the handler compares tags, so an old picture
            // can't land on this row.
            if (imageUpdater != null) {
                imageUpdater.interrupt();
            }
            if (bm != null) {
                imageUpdater = null;
                holder.image.setImageBitmap(bm);
            } else {
                imageUpdater = new ImageUpdater(holder.image, media);
                imageUpdater.start();
                holder.image.setImageResource(R.drawable.img_alternative_118);
            }
            // The tag is null after a cache hit, so a later rebind has nothing to interrupt.
            holder.image.setTag(imageUpdater);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return v;
    }

    private static final class LocalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ImageUpdater imageUpdater = (ImageUpdater) msg.obj;
            // The picture is applied only if this updater still owns the view. The tag is then
            // cleared so that the next getView does not interrupt a finished thread.
            if (imageUpdater.bitmap != null && imageUpdater.imageView.getTag() == imageUpdater) {
                imageUpdater.imageView.clearAnimation();
                imageUpdater.imageView.setImageBitmap(imageUpdater.bitmap);
                imageUpdater.imageView.startAnimation(imageUpdater.animation);
                imageUpdater.imageView.setTag(null);
            }
        }
    }

    private class ImageUpdater extends Thread {

        private ImageView imageView;
        private Media media;
        private Bitmap bitmap;
        private Animation animation;

        public ImageUpdater(ImageView imageView, Media media) {
            this.imageView = imageView;
            this.media = media;
        }

        @Override
        public void run() {
            // Anything that is not a Song is read as a Video to get its thumbnail key.
            if (media instanceof Song) {
                Song song = (Song) media;
                bitmap = mDataService.getAlbumartFromFile(song.getAlbum(), song.getArtist(), 160);
            } else {
                Video video = (Video) media;
                bitmap = mDataService.getThumbnailFromFile(video.getKey(), 160);
            }
            if (bitmap != null && !isInterrupted()) {
                // The fade runs from 25% to full opacity over 750 ms. It is built here and started
                // by LocalHandler on the main thread.
                animation = new AlphaAnimation(0.25f, 1.0f);
                animation.setDuration(750);
                Message msg = mLocalHandler.obtainMessage(0);
                msg.obj = this;
                mLocalHandler.sendMessage(msg);
            }
        }
    }
}
