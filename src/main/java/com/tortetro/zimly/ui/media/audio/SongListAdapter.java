/*
 * Renders rows of song keys. Each key is looked up in the DataService, and a recycled row is
 * filled with title, artist and album text, a source icon, a now-playing marker and, when enabled,
 * album art. Art comes from the cache when present. Otherwise a placeholder is shown while an
 * ImageUpdater thread reads the art from file and posts it to LocalHandler. The ImageView's tag
 * holds the updater that currently owns the view, so a message from an updater replaced during
 * recycling is ignored.
 */
package com.tortetro.zimly.ui.media.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.torbezo.zimly.service.download.DownloadService;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.remote.RSong;
import com.tortetro.zimly.list.BrowsingAdapter;
import com.tortetro.zimly.ui.media.OverflowMenuHelper;

public class SongListAdapter extends BrowsingAdapter<String> {

	private DataService mDataService;
	private OverflowMenuHelper mOverflowMenuHelper;
	/**
	 * Fixed at construction. It decides both whether newView shows the image view and whether
	 * setAlbumart does anything.
	 */
	private final boolean imageVisible;
	/**
	 * A Handler built with no looper uses the looper of the thread that created the adapter, so
	 * ImageUpdater messages are handled on that thread.
	 */
	private final LocalHandler mLocalHandler = new LocalHandler();

	public SongListAdapter(Activity activity, boolean imageVisible) {
		super(activity.getLayoutInflater());
		this.imageVisible = imageVisible;
	}

	public void setDataService(DataService dataService) {

		mDataService = dataService;
	}

	public void setOverflowMenuHelper(OverflowMenuHelper overflowMenuHelper) {

		mOverflowMenuHelper = overflowMenuHelper;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			// newView stores the holder as the view's tag, which the recycled branch reads back.
			convertView = newView(parent, holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String album, artist;
		try {
			String key = getItem(position);
			// A NullPointerException anywhere in this block returns the row as it was, leaving
			// album art untouched.
			Song song = (Song) mDataService.getMedia(key);

			album = song.getAlbum();
			artist = song.getArtist();
			holder.title.setText(song.getTitle());

            Spannable subText = new SpannableString(artist + " " + album);
            // Everything after the artist, the space included, gets the color. For example, artist
            // "Abc" and album "Xy" give "Abc Xy" with the span from 3 to 6.
            subText.setSpan(new ForegroundColorSpan(0xff989898), artist.length(), subText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.subText.setText(subText);
			// Re-tagged on every bind, because a recycled row still carries the previous song's
			// key.
			holder.more.setTag(key);

			setTypeIcon(holder, song);
			setPlayingIcon(convertView, holder, key);

		} catch (NullPointerException e) {
			return convertView;
		}

		// for Image
		setAlbumart(holder, album, artist);

		return convertView;
	}

	private View newView(ViewGroup parent, ViewHolder holder) {
		View view = getLayoutInflater().inflate(R.layout.list_row_media, parent, false);
		assert (view != null);

		if (imageVisible) {
			// for Image
			holder.albumart = (ImageView) view.findViewById(R.id.image);
			holder.albumart.setVisibility(View.VISIBLE);
		}

		// for Text
		holder.title = (TextView) view.findViewById(R.id.main_text);
		holder.subText = (TextView) view.findViewById(R.id.sub_text);

		// for Image type
		holder.type = (ImageView) view.findViewById(R.id.type);

		// for more button
		holder.more = (ImageButton) view.findViewById(R.id.more);

		// for Image now play
		holder.nowplaying = (ImageView) view.findViewById(R.id.nowplaying);

		// The listener is attached only if the helper was set before this row was inflated; rows
		// inflated earlier never get it.
		if (mOverflowMenuHelper != null) {
			// for more button
			holder.more.setOnClickListener(mOverflowMenuHelper);
			// Keeping the button non-focusable lets the row itself still receive list item clicks.
			holder.more.setFocusable(false);
			holder.more.setVisibility(View.VISIBLE);
		}

		view.setTag(holder);

		return view;
	}

	private void setTypeIcon(ViewHolder holder, Song song) {

		if (song instanceof RSong) {
			// A remote song in state 18 gets the downloaded icon. Any other remote song gets the
			// downloading icon only if a running DownloadService holds its key, and no icon
			// otherwise. Every non-remote song gets the SD card icon.
			if (((RSong) song).getState() == 18) {
				holder.type.setImageResource(R.drawable.ic_row_downloaded);

			} else {
				DownloadService downloadService = DownloadService.get();
				if (downloadService != null && downloadService.contains(((RSong) song).getKey())) {
					holder.type.setImageResource(R.drawable.ic_row_downloading);
				} else {
					holder.type.setImageBitmap(null);
				}
			}

		} else {
			holder.type.setImageResource(R.drawable.ic_row_sdcard);
		}
	}

	private void setAlbumart(ViewHolder holder, String album, String artist) {
		if (imageVisible) {

			ImageUpdater imageUpdater = (ImageUpdater) holder.albumart.getTag();
			Bitmap bitmap = mDataService.getAlbumartFromCache(album, artist, 160);

			// Interrupting only sets the old updater's flag. The tag check in LocalHandler is what
			// keeps its image from landing on this view.
			if (imageUpdater != null)
				imageUpdater.interrupt();

			if (bitmap != null) {
				imageUpdater = null;
				holder.albumart.setImageBitmap(bitmap);

			} else {
				imageUpdater = new ImageUpdater(holder.albumart, album, artist);
				imageUpdater.start();

				holder.albumart.setImageResource(R.drawable.img_alternative_118);
			}

			// After a cache hit the tag is null, so a late message from an older updater no longer
			// matches and is dropped.
			holder.albumart.setTag(imageUpdater);
		}
	}

	/**
	 * Both paths set the visibility and background, because a recycled row may have shown the
	 * playing song before.
	 */
	private void setPlayingIcon(View row, ViewHolder holder, String key) {
		AudioService audioService = AudioService.getInstance();
		if (audioService != null && audioService.isPlaying()) {

			Song playingSong = audioService.getCurrentSong();
			if (playingSong != null && key.equals(playingSong.getKey())) {
				holder.nowplaying.setVisibility(View.VISIBLE);
				row.setBackgroundResource(R.drawable.bg_list_row_highlighted);

				// The nowplaying drawable is expected to be an AnimationDrawable. It is started
				// for the playing row and stopped for every other row.
				AnimationDrawable ad = (AnimationDrawable) holder.nowplaying.getDrawable();
				ad.start();

				return;
			}
		}
		holder.nowplaying.setVisibility(View.GONE);
		row.setBackgroundResource(R.drawable.bg_list_row);

		AnimationDrawable ad = (AnimationDrawable) holder.nowplaying.getDrawable();
		ad.stop();
	}

	/**
	 * Classes for holding views
	 */
	static class ViewHolder {
		ImageView albumart;
		TextView title;
		TextView subText;
		ImageView type;
		ImageView nowplaying;
		ImageButton more;
	}

	/**
	 * Classes for setting albumart
	 */
	private class ImageUpdater extends Thread {
		private Animation animation;
		private String album;
		private String artist;
		private Bitmap bitmap;
		private ImageView imageView;

		public ImageUpdater(ImageView imageView, String album, String artist) {
			this.imageView = imageView;
			this.album = album;
			this.artist = artist;
		}

		@Override
		public void run() {
			// The file read always completes; isInterrupted only stops the result from being
			// posted.
			bitmap = mDataService.getAlbumartFromFile(album, artist, 160);

			if (bitmap != null && !isInterrupted()) {
				// The fade from 25% to full opacity over 750 ms is built here and started by the
				// handler on the main thread.
				animation = new AlphaAnimation(0.25f, 1.00f);
				animation.setDuration(750);

				Message msg = mLocalHandler.obtainMessage(0);
				msg.obj = this;
				mLocalHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Handler that applies a loaded albumart to its view
	 */
	private final static class LocalHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ImageUpdater imageUpdater = (ImageUpdater) msg.obj;
			assert (imageUpdater != null);

			// The bitmap is applied only if it loaded and this updater still owns the view.
			// Clearing the tag afterwards marks the view as having no pending updater.
			if (imageUpdater.bitmap != null && imageUpdater.imageView.getTag() == imageUpdater) {
				imageUpdater.imageView.clearAnimation();
				imageUpdater.imageView.setImageBitmap(imageUpdater.bitmap);
				imageUpdater.imageView.startAnimation(imageUpdater.animation);
				imageUpdater.imageView.setTag(null);
			}
		}
	}
}
