/*
 * Builds and pushes the view for a 4x1 audio playback widget to every widget id it is given. Each
 * call rereads the default shared preferences to choose the custom or default layout and colors.
 * It then wires the play, previous and next buttons to AudioService with command-action intents
 * and the info area to MediatorActivity. Title, artist and the play/pause icon come from the
 * running AudioService instance, if there is one. updateWidget is public and static, so it can run
 * with any context and id set, not only from onUpdate.
 */
package com.torbezo.zimly;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.torbezo.zimly.service.AudioService;

/**
 * The provider for audio playback widget.
 */
public class AudioWidgetTypeOne extends AppWidgetProvider {

    /**
     * Layout id chosen at the start of each updateWidget call; being static, it is shared by all
     * callers and overwritten every time.
     */
    static int remoteViewRayout;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidget(context, appWidgetManager, appWidgetIds);
    }

    /**
     * @param context current App Context
     * @param appWidgetManager Widget Manager
     * @param appWidgetIds Widget Id
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int[] appWidgetIds) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so with no stored choice the custom layout and user colors apply.
        boolean usedCustomWidget = pref.getBoolean(context.getString(R.string.prefs_key_custom_widget), true);
        String packageName = context.getPackageName();
        ComponentName zimlyService = new ComponentName(context, AudioService.class);

        // Every pending intent here uses request code 0 and no flags. The button intents still
        // stay distinct because each has a different action, and pending intents are matched by
        // action and component, not by request code alone.
        int requestCode = 0;
        int flag = 0;

        // buttons[i] pairs with commands[i]; the loop indexes buttons by the length of commands,
        // so both arrays must keep the same length and order.
        int[] buttons = {
                R.id.widget_btn_play, R.id.widget_btn_prev, R.id.widget_btn_next
        };
        String[] commands = {
                "PLAY_AND_PAUSE", "PREV", "NEXT"
        };

        if (usedCustomWidget)
            remoteViewRayout = R.layout.widget_audio_4x1;
        else
            remoteViewRayout = R.layout.widget_defualt_audio_4x1;

        int length = commands.length;

        // Button behaviors:
        // Play, pause, next and prev song
        // Launch music player
        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(packageName, remoteViewRayout);

            for (int i = 0; i < length; i++) {
                Intent intent = new Intent(commands[i]);
                intent.setComponent(zimlyService);

                views.setOnClickPendingIntent(buttons[i],
                        PendingIntent.getService(context, requestCode, intent, flag));
            }

            Intent intent = new Intent("PLAYER");
            intent.setComponent(new ComponentName(context, MediatorActivity.class));
            views.setOnClickPendingIntent(R.id.widget_vg_info,
                    PendingIntent.getActivity(context, requestCode, intent, flag));

            // With no service instance, title, artist and the play icon keep whatever the layout
            // defines.
            AudioService service = AudioService.getInstance();
            if (service != null) {
                ListManager.Song song = service.getCurrentSong();
                if (song != null) {
                    views.setTextViewText(R.id.widget_tv_song_title, song.name);
                    views.setTextViewText(R.id.widget_tv_artist, song.artist);

                    int rid;
                    if (service.isPlaying()) {
                        rid = R.drawable.widget_ic_pause;
                    } else {
                        rid = R.drawable.widget_ic_play;
                    }

                    views.setImageViewResource(R.id.widget_btn_play, rid);

                } else {
                    // With a service but no current song, the play button shows the pause icon and
                    // the text views are left unchanged.
                    views.setImageViewResource(R.id.widget_btn_play, R.drawable.widget_ic_pause);
                }
            }

            // Alpha value from 0 to 255 as Color.argb expects; the default 140 gives roughly 55%
            // opacity.
            int transparency = pref.getInt("transparency", 140);
            int color = pref.getInt(context.getString(R.string.zimly_setting_widget_backgroud_color), 0xffffffff);
            int fonticoncolor = pref.getInt(context.getString(R.string.zimly_setting_widget_font_icon_color), 0xff0000ff);

            ZimlyLog.d("zimly", "usedCustomWidget:" + usedCustomWidget);
            // Only the custom layout gets a background tint; the default layout keeps its own
            // background and always uses white text.
            if (usedCustomWidget) {
                views.setInt(R.id.widget_audio_4x1, "setBackgroundColor", toRGB(color, transparency));
                views.setTextColor(R.id.widget_tv_song_title, fonticoncolor);
                views.setTextColor(R.id.widget_tv_artist, fonticoncolor);
            } else {
                views.setTextColor(R.id.widget_tv_song_title, 0xffffffff);
                views.setTextColor(R.id.widget_tv_artist, 0xffffffff);
            }


            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /**
     * Keeps the red, green and blue bytes of rgb and replaces its alpha with transparency, so rgb
     * 0xffffffff with transparency 140 gives 0x8cffffff. The floats only ever hold whole byte
     * values, so the int casts lose nothing.
     */
    public static int toRGB(int rgb, int transparency) {
        float r = (rgb >> 16) & 0xff;
        float g = (rgb >> 8) & 0xff;
        float b = rgb & 0xff;
        int color = Color.argb(transparency, (int) (r), (int) (g), (int) (b));
        return color;
    }

}
