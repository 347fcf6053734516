/*
 * Binds a list of string keys to video rows by looking each key up in the DataService and filling
 * a recycled row with title, duration, resume position, caption, download and cast indicators. The
 * last-played key and position come from the preferences file that playback writes. Thumbnails are
 * taken from the cache right away; on a miss an ImageUpdater thread loads one from file and posts
 * itself to LocalHandler. The handler applies that bitmap only if the ImageView's tag still points
 * at the same updater, so a recycled row never shows another video's image. setDataService must be
 * called before rows are bound.
 */
package com.tortetro.zimly.ui.media.video;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.torbezo.zimly.service.download.DownloadService;
import com.tortetro.zimly.cast.CastService;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.data.local.LVideo;
import com.tortetro.zimly.data.remote.RVideo;
import com.tortetro.zimly.list.BrowsingAdapter;
import com.tortetro.zimly.ui.media.OverflowMenuHelper;
import com.tortetro.zimly.ui.playback.VideoPlayback;

public class VideoListAdapter extends BrowsingAdapter<String> {
    /**
     * A Handler built with no arguments is tied to the Looper of the thread that creates the
     * adapter, so ImageUpdater results are applied on that thread rather than on the worker.
     */
    private final LocalHandler mLocalHandler = new LocalHandler();

    private DataService mDataService;
    private OverflowMenuHelper mOverflowMenuHelper;

    private SharedPreferences mSharedPreferences;

    public VideoListAdapter(Activity activity) {
        super(activity.getLayoutInflater());

        // Opened under the VideoPlayback class name, which is where getView reads
        // KEY_LAST_PLAYED_KEY and KEY_LAST_PLAYED_POSITION from.
        mSharedPreferences = activity.getSharedPreferences(VideoPlayback.class.getName(), Context.MODE_PRIVATE);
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
            v = getLayoutInflater().inflate(R.layout.list_row_video, parent, false);
            holder = new ViewHolder();

            holder.thumbnail = (ImageView) v.findViewById(R.id.image);
            holder.thumbnail.setVisibility(View.VISIBLE);
            holder.chromecast = v.findViewById(R.id.chromecast);
            holder.title = (TextView) v.findViewById(R.id.main_text);
            holder.duration = (TextView) v.findViewById(R.id.sub_text);
            holder.type = (ImageView) v.findViewById(R.id.type);
            holder.cc = (ImageView) v.findViewById(R.id.cc);
            holder.more = (ImageButton) v.findViewById(R.id.more);

            // Only rows inflated after a helper was set get the click listener; recycled rows keep
            // whatever they were inflated with. The button's tag is set to the key on every bind
            // so the helper can tell which video was clicked.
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

        // A null data service or a key that getMedia maps to null throws here; the row is returned
        // as it was, and thumbnail loading is skipped.
        try {
            Video video = (Video) mDataService.getMedia(key);

            holder.title.setText(video.getTitle());
            holder.more.setTag(key);
            holder.cc.setVisibility( video.hasCaption() ? View.VISIBLE : View.GONE );

            String duration;
            int videoDuration = video.getDuration();
            String lastPlayedKey = mSharedPreferences.getString("KEY_LAST_PLAYED_KEY", null);
            int lastPlayedPosition = mSharedPreferences.getInt("KEY_LAST_PLAYED_POSITION", 0);
            duration = LVideo.timeToString(videoDuration);
            // Only the last-played video is highlighted. It gets its position appended when it
            // ends more than 5 seconds early; with duration 600 and position 598 the suffix is
            // dropped, but the row is still highlighted.
            if (lastPlayedKey != null && lastPlayedKey.equals(key) && lastPlayedPosition > 0) {
                if (lastPlayedPosition < videoDuration - 5 /* 5 sec is range of equal. */) {
                    duration = String.format("%s (%s)", duration, LVideo.timeToString(lastPlayedPosition));
                }
                v.setBackgroundResource(R.drawable.bg_list_row_highlighted);
            } else {
                v.setBackgroundResource(R.drawable.bg_list_row);
            }

            holder.duration.setText(duration);

            if (video instanceof RVideo) {
                // State 18: already downloaded.
                if (((RVideo) video).getState() == 18) {
                    holder.type.setImageResource(R.drawable.ic_row_downloaded);
                } else {
                    // A remote video that is not yet downloaded shows the downloading icon only
                    // while the download service is running and holds its key in its queue.
                    DownloadService downloadService = DownloadService.get();

                    if (downloadService != null && downloadService.contains(((RVideo) video).getKey())) {
                        holder.type.setImageResource(R.drawable.ic_row_downloading);
                    } else {
                        holder.type.setImageBitmap(null);
                    }
                }

                // The cast icon needs a running cast service, a selected device and DataService
                // allowing casting; local videos never show it.
                CastService castService = CastService.get();
                if (castService != null && castService.getSelectedDevice() != null && DataService.canStreamToCast()) {
                    holder.chromecast.setVisibility(View.VISIBLE);
                } else {
                    holder.chromecast.setVisibility(View.GONE);
                }

            } else {
                holder.type.setImageResource(R.drawable.ic_row_sdcard);
                holder.chromecast.setVisibility(View.GONE);
            }

        } catch (NullPointerException e) {
            return v;
        }

        // Thumbnail image.
        Bitmap thumbnail = mDataService.getThumbnailFromCache(key, 160);
        // The tag holds the updater still loading for this ImageView. Interrupting it only sets a
        // flag that run checks after its file read, so the handler's tag check is what really
        // drops stale results.
        ImageUpdater imageUpdater = (ImageUpdater) holder.thumbnail.getTag();
        if (imageUpdater != null) {
            imageUpdater.interrupt();
        }
        if (thumbnail != null) {
            imageUpdater = null;
            holder.thumbnail.setImageBitmap(thumbnail);
        } else {
            imageUpdater = new ImageUpdater(holder.thumbnail, key);
            imageUpdater.start();
            holder.thumbnail.setImageResource(R.drawable.img_alternative_118);
        }
        // On a cache hit the tag becomes null, so a late message from an earlier updater fails the
        // identity check in LocalHandler.
        holder.thumbnail.setTag(imageUpdater);

        return v;
    }

    private static final class LocalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            VideoListAdapter.ImageUpdater imageUpdater = (VideoListAdapter.ImageUpdater) msg.obj;
            // Applies the bitmap only if the view still belongs to this updater, and restarts the
            // fade from a cleared animation.
            if (imageUpdater.bitmap != null && imageUpdater.imageView.getTag() == imageUpdater) {
                imageUpdater.imageView.clearAnimation();
                imageUpdater.imageView.setImageBitmap(imageUpdater.bitmap);
                imageUpdater.imageView.startAnimation(imageUpdater.animation);
                // Clearing the tag marks the load as done, so the next bind will not interrupt a
                // finished thread.
                imageUpdater.imageView.setTag(null);
            }
        }
    }
    /**
     * Worker thread that reads one thumbnail from file. It reports back only through mLocalHandler
     * and never touches the view itself.
     */
    private class ImageUpdater extends Thread {
        private ImageView imageView;
        private String key;
        private Bitmap bitmap;
        private Animation animation;

        public ImageUpdater(ImageView imageView, String key) {
            this.imageView = imageView;
            this.key = key;
        }

        @Override
        public void run() {
            super.run();

            bitmap = mDataService.getThumbnailFromFile(key, 160);
            // A null bitmap or an interruption during the read ends the thread without posting
            // anything.
            if (bitmap == null || isInterrupted()) {
                return;
            }

            // Fades the image in from 25% to full opacity over 750 ms.
            animation = new AlphaAnimation(0.25f, 1);
            animation.setDuration(750);
            Message msg = mLocalHandler.obtainMessage(0);
            msg.obj = this;
            mLocalHandler.sendMessage(msg);
        }
    }

    /**
     * Cached on each row with setTag so views are looked up once per inflation, not on every bind.
     */
    static class ViewHolder {
        ImageView thumbnail;
        View chromecast;
        TextView title;
        TextView duration;
        ImageView type;
        ImageView cc;
        ImageButton more;
    }

}
