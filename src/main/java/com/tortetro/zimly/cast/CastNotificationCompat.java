/*
 * Builds the ongoing notifications shown while casting. The playback notification has collapsed
 * and expanded custom views whose play/pause and cancel buttons send actions to CastService;
 * tapping it opens VideoPlayback for the video. The loading notification is shown while
 * reconnecting, and tapping it sends ACTION_CAST_LOADING to CastService. Both use a default
 * drawable when no thumbnail is given and a 140x140 copy of the image as the large icon.
 */
package com.tortetro.zimly.cast;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.torbezo.zimly.R;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.data.remote.RVideo;
import com.tortetro.zimly.ui.playback.VideoPlayback;

/**
 * Builder class for casting player notification.
 * <p/>
 * Notification ,{@link #buildNotification(RVideo, android.graphics.Bitmap, String, boolean)
 * buildNotification(...)} and {@link #buildLoadingNotification(String, String, android.graphics
 * .Bitmap) buildLoadingNotification(...)} , has customized view.
 */
public class CastNotificationCompat {

	private Context mContext;

	public CastNotificationCompat(Context context) {
		mContext = context;
	}

	/**
	 * @param video    current video
	 * @param bitmap   thumbnail imag. Can be {@code null}, but not recommended
	 * @param castName cast device name.
	 * @param playing  playing status
	 * @return {@link android.app.Notification}
	 * @throws NullPointerException if {@code video} is null
	 */
	public Notification buildNotification(RVideo video, Bitmap bitmap, String castName,
			boolean playing)
			throws NullPointerException {
		String title = video.getTitle();
		String subTitle = mContext.getString(R.string.cast_casting_to, castName);
		String packageName = mContext.getPackageName();
		CharSequence appName = mContext.getText(R.string.app_name);

		Bitmap image;
		// A null thumbnail is replaced by the bundled default image.
		if (bitmap == null) {
			image = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.img_alternative_118);
		} else {
			image = bitmap;
		}

		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// tap always opens the latest video.
		Intent intent = new Intent(mContext, VideoPlayback.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(Video.class.getName(), video);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Play/pause and stop share request code 0 but have different actions, so the system keeps
		// them as separate PendingIntents.
		PendingIntent playPauseIntent = PendingIntent.getService(mContext, 0,
				new Intent(CastService.ACTION_CAST_PLAYPAUSE).setClass(mContext, CastService.class), 0);
		PendingIntent stopIntent = PendingIntent.getService(mContext, 0,
				new Intent(CastService.ACTION_CAST_STOP).setClass(mContext, CastService.class), 0);

		int playPauseResId;
		if (playing) {
			playPauseResId = R.drawable.noti_btn_pause;
		} else {
			playPauseResId = R.drawable.noti_btn_play;
		}
		// Make custom notification
		RemoteViews rv = new RemoteViews(packageName, R.layout.notification_playback);
		rv.setTextViewText(R.id.text, title);
		rv.setTextViewText(R.id.sub_text, subTitle);
		// The casting layout has no previous or next buttons.
		rv.setViewVisibility(R.id.prev_button, View.GONE);
		rv.setViewVisibility(R.id.next_button, View.GONE);
		rv.setOnClickPendingIntent(R.id.play_button, playPauseIntent);
		rv.setOnClickPendingIntent(R.id.cancel_button, stopIntent);
		rv.setImageViewBitmap(R.id.albumart, image);
		// The button shows pause while playing and play while paused, matching the action it will
		// send.
		rv.setImageViewResource(R.id.play_button, playPauseResId);

		RemoteViews bigRv = new RemoteViews(packageName,
				R.layout.notification_playback_large_video);
		bigRv.setTextViewText(R.id.title, title);
		bigRv.setTextViewText(R.id.subtitle, subTitle);
		bigRv.setOnClickPendingIntent(R.id.play_button, playPauseIntent);
		bigRv.setOnClickPendingIntent(R.id.cancel_button, stopIntent);
		bigRv.setImageViewBitmap(R.id.image, image);
		bigRv.setImageViewResource(R.id.play_button, playPauseResId);

		Notification ntf = new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.ic_stat_noti_message)
				.setContentText(title)
				.setContentTitle(title)
				.setSubText(subTitle)
				.setContent(rv)
				.setContentInfo(appName)
				.setOngoing(true) // not cleared by swipe
				.setContentIntent(pendingIntent)
				.setLargeIcon(Bitmap.createScaledBitmap(image, 140, 140, false))
				.build();

		// bigContentView exists only from API 16, so older devices get just the collapsed view.
		if (Build.VERSION.SDK_INT >= 16) {
			ntf.bigContentView = bigRv;
		}

		return ntf;
	}

	/**
	 * @param title    video title
	 * @param castName cast device name
	 * @param bitmap   thumbnail image, or {@code null} for the default image
	 * @return {@link android.app.Notification}
	 */
	public Notification buildLoadingNotification(String title, String castName, Bitmap bitmap)
			throws NullPointerException {
		// For casting
		String subTitle = mContext.getString(R.string.cast_casting_reconnecting_to, castName);
		String packageName = mContext.getPackageName();
		CharSequence appName = mContext.getText(R.string.app_name);
		// Tapping the loading notification sends ACTION_CAST_LOADING to CastService rather than
		// opening an activity.
		Intent intentCancel = new Intent(CastService.ACTION_CAST_LOADING).setClass(mContext, CastService.class);

		Bitmap image;
		if (bitmap == null) {
			image = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.img_alternative_118);
		} else {
			image = bitmap;
		}

		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intentCancel,
				PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews rv = new RemoteViews(packageName, R.layout.notification_playback_loading);
		rv.setTextViewText(R.id.sub_text, subTitle);
		rv.setImageViewBitmap(R.id.albumart, image);

		// A null title hides the title line instead of leaving it blank.
		if (title == null) {
			rv.setViewVisibility(R.id.text, View.GONE);
		} else {
			rv.setViewVisibility(R.id.text, View.VISIBLE);
			rv.setTextViewText(R.id.text, title);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.ic_stat_noti_message)
				.setContentText(title)
				.setContentTitle(title)
				.setSubText(subTitle)
				.setContent(rv)
				.setContentInfo(appName)
				.setOngoing(true) // not cleared by swipe
				.setAutoCancel(false) // Auto-Cancel can make notification being cleared.
				.setContentIntent(pendingIntent)
				.setLargeIcon(Bitmap.createScaledBitmap(image, 140, 140, false));
		Notification ntf = builder.build();
		return ntf;
	}
}
