/*
 * Builds the ongoing player notification on a custom RemoteViews layout with a blinking light. On
 * SDK 11 and above, its play/pause and next buttons send action intents to PlayerService.
 * setMediaSpec and setPlaying only change the shared views, so the changes reach the screen only
 * when the notification is posted again.
 */
package com.torbezo.zimly.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.RemoteViews;

import com.torbezo.zimly.R;
import com.torbezo.zimly.content.PlayListManager;
import com.torbezo.zimly.content.SocialMovieProvider;

@SuppressWarnings("deprecation")
public class ZimlyNotification extends Notification
{
	private RemoteViews views;

	public ZimlyNotification(Context context, PendingIntent returningPoint)
	{
		this.views = new RemoteViews(context.getPackageName(),
				R.layout.row_notification);

		this.icon = R.drawable.zim_ic_48;
		this.when = System.currentTimeMillis();
		this.defaults = Notification.DEFAULT_LIGHTS;
		this.flags = Notification.FLAG_ONGOING_EVENT;
		// The light blinks 500 ms on and 3000 ms off.
		this.ledARGB = 0xAA00C0FF;
		this.ledOnMS = 500;
		this.ledOffMS = 3000;
		this.contentView = this.views;
		this.contentIntent = returningPoint;
		
		// Below SDK 11, the buttons get no click intents and setPlaying does nothing.
		if(Build.VERSION.SDK_INT >= 11)
		{
			ComponentName serviceName = new ComponentName(context, PlayerService.class);
			Intent playAndPause = new Intent("ACTION_TOGGLE_PLAY_PAUSE");
			Intent next         = new Intent("ACTION_NEXT");
			
			playAndPause.setComponent(serviceName);
			next        .setComponent(serviceName);
			
			views.setOnClickPendingIntent(R.id.ibPlayPause,
			        PendingIntent.getService(context, 0, playAndPause, 0));
			views.setOnClickPendingIntent(R.id.ibNext,
			        PendingIntent.getService(context, 0, next        , 0));
		}
	}
	
	public void setMediaSpec(PlayListManager.MediaSpec media)
	{
		try
		{
			// Only UTMovie specs fill the view; any other type prints a stack trace and leaves the
			// view as it was.
			SocialMovieProvider.UTMovie movie = (SocialMovieProvider.UTMovie)media;
			
			// The title row and ticker show the movie's artist field.
			String        title = movie.artist;
			BitmapDrawable thumb = movie.thumbnail;
			
			this.tickerText = title;
			
			views.setTextViewText(R.id.tvTitle, title);
			
			if(thumb == null)
				views.setImageViewResource(R.id.ivAlbumart, R.drawable.img_thumb_album_art_blue);
			else
				views.setImageViewBitmap(R.id.ivAlbumart, thumb.getBitmap());
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
	}
	
	public void setPlaying(boolean isPlaying)
	{
		if(Build.VERSION.SDK_INT >= 11)
		{
			views.setImageViewResource(
					R.id.ibPlayPause,
					(isPlaying) ? R.drawable.widget_ic_pause
					            : R.drawable.widget_ic_play);
		}
	}

}
