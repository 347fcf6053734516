/*
 * Builds the widget's RemoteViews for each given widget id. The play, previous and next buttons
 * each send a broadcast to MediaButtonReceiver, and tapping the info area opens AudioPlayback.
 * When AudioService has an instance, its current song and play state set the title, artist and
 * play icon. onUpdate only delegates to the static updateWidget, which can also be called without
 * a provider instance.
 */
package com.tortetro.zimly.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.tortetro.util.Logger;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.ui.playback.AudioPlayback;

import lib.zimly.cloud.audio.MediaButtonReceiver;

/**
 * Home-screen widget provider that wires the play/prev/next buttons to MediaButtonReceiver and the
 * info area to AudioPlayback.
 */
public class AudioWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidget(context, appWidgetManager, appWidgetIds);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.d("AudioWidget", "widget updated");
        final String pack = context.getPackageName();
        final ComponentName receiverName = new ComponentName(context, MediaButtonReceiver.class);

        // buttonId and audioAction are parallel arrays matched by index, and the loop count comes
        // from audioAction, so a new button must be added to both at the same position.
        final int[] buttonId = {R.id.widget_btn_play,R.id.widget_btn_prev, R.id.widget_btn_next};
        final String[] audioAction = {MediaButtonReceiver.ACTION_MEDIA_PLAYPAUSE, MediaButtonReceiver.ACTION_MEDIA_PREV, MediaButtonReceiver.ACTION_MEDIA_NEXT};
        final int NUM_BUTTONS = audioAction.length;

        for (int widgetId : appWidgetIds){
            final RemoteViews views = new RemoteViews(pack, R.layout.widget_audio_default);

            for(int i = 0; i < NUM_BUTTONS; i++){
                final Intent intent = new Intent(audioAction[i]);
                intent.setComponent(receiverName);
                // Every button uses request code 0, but each intent has a different action, so the
                // three PendingIntents stay distinct.
                views.setOnClickPendingIntent(buttonId[i],
                        PendingIntent.getBroadcast(context, 0, intent, 0));
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(new ComponentName(context, AudioPlayback.class));
            views.setOnClickPendingIntent(R.id.widget_vg_info,
                    PendingIntent.getActivity(context, 0, intent, 0));

            // Without a service instance, the title, artist and play icon keep the layout's
            // defaults.
            AudioService service = AudioService.getInstance();
            if (service != null){
                Song song = service.getCurrentSong();
                if (song != null){
                    views.setTextViewText(R.id.widget_tv_song_title, song.getTitle());
                    views.setTextViewText(R.id.widget_tv_artist, song.getArtist());

                    // Playing shows the pause drawable, and paused shows the play drawable.
                    views.setImageViewResource(R.id.widget_btn_play, service.isPlaying() ? R.drawable.widget_ic_pause : R.drawable.widget_ic_play);
                }
                else {
                    views.setImageViewResource(R.id.widget_btn_play, R.drawable.widget_ic_pause);
                }
            }
            // Each widget id gets a freshly built RemoteViews, which replaces its previous
            // content.
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
