/*
 * Builds a playing notification by setting Notification's deprecated public fields directly and
 * putting a RemoteViews row in as its content. The constructor wires the tap and the two buttons.
 * setSong and setPlaying only change the row; the change shows once the notification is posted
 * again.
 */
package com.torbezo.zimly.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.MediatorActivity;
import com.torbezo.zimly.R;

/**
 * The old service's notification while it plays: the song's title, artist and cover, a play/pause
 * and a next button sent to the service, and a tap that opens the player.
 */
@SuppressWarnings("deprecation")
public class RichNotification extends Notification {
	private final Context mContext;
	private final RemoteViews views;

	public RichNotification(Context context) {
		mContext = context;
		views = new RemoteViews(context.getPackageName(), R.layout.row_notification);

		icon = R.drawable.zim_ic_48;
		when = System.currentTimeMillis();
		// An ongoing event cannot be cleared by the user while playback runs.
		flags = Notification.FLAG_ONGOING_EVENT;
		contentView = views;
		Intent player = new Intent(context, MediatorActivity.class).setAction(AudioService.ACTION_PLAYER);
		// A tap opens MediatorActivity with ACTION_PLAYER.
		contentIntent = PendingIntent.getActivity(context, 0, player, PendingIntent.FLAG_IMMUTABLE);

		ComponentName service = new ComponentName(context, AudioService.class);
		// The explicit component sends both button intents to AudioService. They share request
		// code 0 but have different actions, so the system keeps them as two separate
		// PendingIntents.
		Intent playAndPause = new Intent(AudioService.ACTION_PLAY_AND_PAUSE).setComponent(service);
		Intent next = new Intent(AudioService.ACTION_NEXT).setComponent(service);
		views.setOnClickPendingIntent(R.id.ibPlayPause, PendingIntent.getService(context, 0, playAndPause, PendingIntent.FLAG_IMMUTABLE));
		views.setOnClickPendingIntent(R.id.ibNext, PendingIntent.getService(context, 0, next, PendingIntent.FLAG_IMMUTABLE));
	}

	public void setSong(ListManager.Song song) {
		tickerText = song.name;
		views.setTextViewText(R.id.tvTitle, song.name + " - " + song.artist);
		Bitmap art = song.extractAlbumArt(64);
		// Songs with no cover get the stock album-art image.
		if (art == null) {
			views.setImageViewResource(R.id.ivAlbumart, R.drawable.img_thumb_album_art_blue);
		} else {
			views.setImageViewBitmap(R.id.ivAlbumart, art);
		}
	}

	public void setPlaying(boolean isPlaying) {
		// The button shows pause while playing and play while paused.
		views.setImageViewResource(R.id.ibPlayPause, isPlaying ? R.drawable.widget_ic_pause : R.drawable.widget_ic_play);
	}
}
