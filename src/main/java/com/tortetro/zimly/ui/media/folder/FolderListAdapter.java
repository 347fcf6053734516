/*
 * Binds File items to list rows, showing an icon for type 1 items and a thumbnail or album art for
 * all others. getView first asks the DataService cache for the image, and on a miss it starts an
 * ImageUpdater thread that loads the image from file and posts itself to LocalHandler, which sets
 * the bitmap with a fade-in. The row ImageView's tag holds the updater currently responsible for
 * it, so a recycled row can interrupt the old thread and the handler can drop stale results. Rows
 * that need images are left unset until setDataService has been called.
 */
package com.tortetro.zimly.ui.media.folder;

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
import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.File;
import com.tortetro.zimly.data.Media;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.data.remote.RVideo;
import com.tortetro.zimly.list.BrowsingAdapter;
import com.tortetro.zimly.ui.media.OverflowMenuHelper;

public class FolderListAdapter extends BrowsingAdapter<File> {

    /**
     * Null until setDataService is called; the resulting NullPointerException in getView is
     * caught, leaving the row unchanged.
     */
    private DataService mDataService;
    /**
     * Optional; when null, the more button's listener and visibility are left as the layout
     * defines them.
     */
    private OverflowMenuHelper mOverflowMenuHelper;
    /**
     * The no-argument Handler binds to the Looper of the thread constructing the adapter, so image
     * results are delivered on that thread.
     */
    private final LocalHandler mLocalHandler = new LocalHandler();

    public FolderListAdapter(Activity activity) {
        super(activity.getLayoutInflater());
    }

    public void setDataService(DataService dataService) {
        mDataService = dataService;
    }

    public void setOverflowMenuHelper(OverflowMenuHelper helper) {
        mOverflowMenuHelper = helper;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // Reuse views.
        if (view == null) {
            view = getLayoutInflater().inflate(R.layout.list_row_file, parent, false);
            holder = new ViewHolder();

            holder.title = (TextView) view.findViewById(R.id.main_text);
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.more = (ImageButton) view.findViewById(R.id.more);
            holder.chromecast = view.findViewById(R.id.chromecast);

            // Applied only when a row is first inflated, so a helper set after rows exist does not
            // reach those recycled rows.
            if (mOverflowMenuHelper != null) {
                holder.more.setOnClickListener(mOverflowMenuHelper);
                holder.more.setFocusable(false);
                holder.more.setVisibility(View.VISIBLE);
            }

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Get the current item.
        File file = getItem(position);
        int type = file.getType();

        holder.title.setText(file.getTitle());
        // The shared overflow listener reads this tag to know which file's row was clicked.
        holder.more.setTag(file);

        // Type 1 rows show only the icon; all others show a thumbnail.
        if (type == 1) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            holder.chromecast.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);

            // Try to get thumbnail from cache.
            try {
                String key = file.getKey();
                Media media = mDataService.getMedia(key);
                Bitmap bitmap = null;
                if (media instanceof Song) {
                    Song song = (Song) media;
                    bitmap = mDataService.getAlbumartFromCache(song.getAlbum(),
                            song.getArtist(), 160);

                    holder.chromecast.setVisibility(View.GONE);
                } else {
                    bitmap = mDataService.getThumbnailFromCache(key, 160);

                    // The cast indicator appears only for RVideo items while a cast device is
                    // selected and DataService allows streaming to cast; every other path hides
                    // it, since a recycled row may still show it.
                    if(media instanceof RVideo) {
                        CastService castService = CastService.get();
                        if(castService != null && castService.getSelectedDevice() != null && DataService.canStreamToCast()) {
                            holder.chromecast.setVisibility(View.VISIBLE);
                        }
                        else {
                            holder.chromecast.setVisibility(View.GONE);
                        }
                    }
                    else {
                        holder.chromecast.setVisibility(View.GONE);
                    }
                }

                // Stop updater thread to prevent concurrent image assignments
                // with slow devices and fast scrolling.
                ImageUpdater updaterThread = (ImageUpdater) holder.image.getTag();
                // Interrupting only sets the flag; run checks it after loading, so an interrupted
                // thread still reads its image but posts nothing.
                if (updaterThread != null) {
                    updaterThread.interrupt();
                }

                if (bitmap != null) {
                    holder.image.setImageBitmap(bitmap);
                    // A cache hit leaves no updater on the view, so any late message from an older
                    // thread fails the tag check in handleMessage.
                    updaterThread = null;
                } else {
                    // Create a new updater.
                    updaterThread = new ImageUpdater(holder.image, media);
                    // The thread starts before the placeholder is set; if it finishes first, its
                    // message still waits in the queue until getView has stored the tag.
                    updaterThread.start();

                    // Show a placeholder until the updater is done.
                    holder.image.setImageResource(R.drawable.img_alternative_118);
                }

                // Save updater to view to get the possibility of stopping it
                // in the next pass (when smooth scrolling).
                holder.image.setTag(updaterThread);
            } catch (NullPointerException e) {
                // The row is left as it is.
            }
        }

        return view;
    }

    private static final class LocalHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            ImageUpdater updater = (ImageUpdater) message.obj;
            // Example: a row starts U1 for item A, is recycled for item B and tagged with U2; U1's
            // message then fails this comparison and cannot overwrite B's image.
            if (updater.bitmap != null && updater.imageView.getTag() == updater) {
                updater.imageView.clearAnimation();
                updater.imageView.setImageBitmap(updater.bitmap);
                updater.imageView.startAnimation(updater.animation);
                // Clearing the tag means the next bind of this row finds no updater to interrupt.
                updater.imageView.setTag(null);
            }
        }
    }

    /**
     * Non-static so the worker can reach the adapter's mDataService and mLocalHandler.
     */
    private class ImageUpdater extends Thread {

        private Animation animation;
        private Bitmap bitmap;
        private ImageView imageView;
        private Media media;

        public ImageUpdater(ImageView imageView, Media media) {
            this.imageView = imageView;
            this.media = media;
        }

        @Override
        public void run() {
            // A null media takes the else branch, where the null check skips loading and bitmap
            // stays null, so nothing is posted.
            if (media instanceof Song) {
                // Album art.
                Song song = (Song) media;
                bitmap = mDataService.getAlbumartFromFile(song.getAlbum(), song.getArtist(), 160);
            } else {
                // Video thumbnail.
                Video video = (Video) media;
                if (video != null) {
                    bitmap = mDataService.getThumbnailFromFile(video.getKey(), 160);
                }
            }

            // The animation is built here so the handler only has to start it, fading from a
            // quarter opacity to full over 750 milliseconds.
            if (bitmap != null && !isInterrupted()) {
                animation = new AlphaAnimation(0.25f, 1.0f);
                animation.setDuration(750);

                Message message = mLocalHandler.obtainMessage(0);
                message.obj = this;
                mLocalHandler.sendMessage(message);
            }
        }
    }

    /**
     * Stored as the row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {

        TextView title;

        ImageView image;
        ImageView icon;

        ImageButton more;
        View chromecast;
    }
}
