/*
 * Builds and pushes the view for a 4x2 audio playback widget that adds album art to the controls
 * of the 4x1 widget. Each call rereads preferences to pick the custom or default layout,
 * transparency and colors. It wires the three transport buttons to AudioService by action, and
 * both the info area and the album art to MediatorActivity. When the service has a current song,
 * the title, artist and play/pause icon are filled in. The song's album art is rebuilt with a
 * fixed alpha and scaled to 150x150 before it is sent.
 */
package com.torbezo.zimly;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.torbezo.zimly.service.AudioService;

public class AudioWidgetTypeTwo extends AppWidgetProvider {

    /**
     * Layout id set on every updateWidget call and shared by all callers because it is static.
     */
    static int remoteViewRayout;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidget(context, appWidgetManager, appWidgetIds);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean usedCustomWidget = pref.getBoolean(context.getString(R.string.prefs_key_custom_widget), true);
        String packageName = context.getPackageName();
        ComponentName zimlyService = new ComponentName(context, AudioService.class);

        int requestCode = 0;
        int flag = 0;

        // Must stay index-aligned with commands: the loop reads buttons[i] for each commands[i].
        int[] buttons = {
                R.id.widget_two_btn_play, R.id.widget_two_btn_prev, R.id.widget_two_btn_next
        };

        String[] commands = {
                "PLAY_AND_PAUSE", "PREV", "NEXT"
        };

        if (usedCustomWidget)
            remoteViewRayout = R.layout.widget_view_audio_4x2;
        else
            remoteViewRayout = R.layout.widget_defualt_view_audio_4x2;

        int length = commands.length;

        for (int id : appWidgetIds) {

            RemoteViews views = new RemoteViews(packageName, remoteViewRayout);

            for (int i = 0; i < length; i++) {
                Intent intent = new Intent(commands[i]);
                intent.setComponent(zimlyService);

                views.setOnClickPendingIntent(buttons[i],
                        PendingIntent.getService(context, requestCode, intent, flag));
            }

            // One intent serves both the info area and the album art; with the same request code,
            // both clicks resolve to the same pending intent.
            Intent intent = new Intent("PLAYER");
            intent.setComponent(new ComponentName(context, MediatorActivity.class));

            views.setOnClickPendingIntent(R.id.widget_two_vg_info,
                    PendingIntent.getActivity(context, requestCode, intent, flag));
            views.setOnClickPendingIntent(R.id.widget_two_albumart,
                    PendingIntent.getActivity(context, requestCode, intent, flag));

            AudioService service = AudioService.getInstance();
            // Read per widget id because the album-art alpha below also depends on transparency,
            // not only the background.
            int transparency = pref.getInt("transparency", 140);
            int color = pref.getInt(context.getString(R.string.zimly_setting_widget_backgroud_color), 0xffffffff);
            int fonticoncolor = pref.getInt(context.getString(R.string.zimly_setting_widget_font_icon_color), 0xff0000ff);

            if (service != null) {

                ListManager.Song song = service.getCurrentSong();
                if (song != null) {
                    views.setTextViewText(R.id.widget_two_tv_song_title, song.name);
                    views.setTextViewText(R.id.widget_two_tv_artist, song.artist);

                    int rid;
                    if (service.isPlaying()) {
                        rid = R.drawable.widget_ic_pause;
                    } else {
                        rid = R.drawable.widget_ic_play;
                    }

                    views.setImageViewResource(R.id.widget_two_btn_play, rid);

                    // A null bitmap falls back to the no_albumart drawable; otherwise the art's
                    // alpha is rewritten from transparency before the bitmap is sent.
                    Bitmap bm = song.getAlbumArt(150);
                    if (bm == null) {
                        views.setImageViewResource(R.id.widget_two_albumart,
                                R.drawable.no_albumart);
                    } else {
                        Bitmap artbm = getAlbumArtBitmap(bm, transparency);
                        views.setImageViewBitmap(R.id.widget_two_albumart, artbm);
                    }

                } else {
                    // No current song: the pause icon is shown, while the album art and text keep
                    // their layout defaults.
                    views.setImageViewResource(R.id.widget_two_btn_play, R.drawable.widget_ic_pause);
                }
            }

            // Only the custom layout gets the tinted background and the user font color; the
            // default layout uses white text.
            if (usedCustomWidget) {
                views.setInt(R.id.widget_two_audio_4x2, "setBackgroundColor", toRGB(color, transparency));
                views.setTextColor(R.id.widget_two_tv_song_title, fonticoncolor);
                views.setTextColor(R.id.widget_two_tv_artist, fonticoncolor);
            } else {
                views.setTextColor(R.id.widget_two_tv_song_title, 0xffffffff);
                views.setTextColor(R.id.widget_two_tv_artist, 0xffffffff);
            }

            appWidgetManager.updateAppWidget(id, views);
        }
    }

    public static int toRGB(int rgb, int transparency) {
        float r = (rgb >> 16) & 0xff;
        float g = (rgb >> 8) & 0xff;
        float b = rgb & 0xff;
        int color = Color.argb(transparency, (int) (r), (int) (g), (int) (b));
        return color;
    }

    /**
     * Copies the bitmap pixel by pixel into a new ARGB_8888 bitmap, keeping each RGB value and
     * overwriting its alpha, then scales the result to 150x150 with filtering. For example,
     * transparency 140 gives every pixel alpha 0xc8 (200), while 230 gives 230 * 0x01000000 =
     * 0xe6000000. The output is always 150x150 whatever the source size. The cost grows with width
     * times height, since getPixel and setPixel run once per pixel.
     */
    private static Bitmap getAlbumArtBitmap(Bitmap oldBitmap, int transparency) {
        Bitmap mutableBitmap = Bitmap.createBitmap(oldBitmap.getWidth(), oldBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        for (int i = 0; i < oldBitmap.getWidth(); i++) {
            for (int j = 0; j < oldBitmap.getHeight(); j++) {
                int px = oldBitmap.getPixel(i, j);
                // Clears the source alpha so the OR below sets the alpha byte cleanly.
                px = 0x00ffffff & px;
                // Keep the RGB part; use the given alpha above 200, otherwise 0xc8
                if (200 < transparency) {
                    px = (transparency * 0x01000000) | px;
                } else
                    px = 0xc8000000 | px;
                mutableBitmap.setPixel(i, j, px);
            }
        }
        mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, 150, 150, true);
        return mutableBitmap;
    }
}
