/*
 * Album detail screen that binds to DataService when its view is created and fills the header once
 * the service connects. The header shows the album name, the artist with a plural song count, and
 * cached small art or a placeholder, and then a SongListFragment child is added with the same
 * arguments. An AsyncTask then reads larger art from file, shows it as is, blurs it and fades the
 * blurred copy into the background image. The shuffle button forwards to the child list's
 * playShuffle.
 */
package com.tortetro.zimly.ui.media.audio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.tortetro.util.Blur;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.data.Album;
import com.tortetro.zimly.data.DataService;

/**
 * 음악 - 앨범탭 정보화면 Fragment
 */
public class AlbumSongFragment extends Fragment implements ServiceConnection,
        View.OnClickListener {

    private ActionBarActivity mActivity;
    private TextView mAlbumName, mAlbumSongCount;
    private ImageView mAlbumart, mAlbumartBlur;
    /**
     * Kept so the child SongListFragment receives the same bundle, album key included.
     */
    private Bundle mArguments;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ActionBarActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_album_song, container, false);
        mAlbumName = (TextView)v.findViewById(R.id.album_name);
        mAlbumSongCount = (TextView)v.findViewById(R.id.artist_song_count);
        mAlbumart = (ImageView)v.findViewById(R.id.albumart);
        mAlbumartBlur = (ImageView)v.findViewById(R.id.albumart_blur);

        v.findViewById(R.id.shuffle_button).setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pairs with the unbind in onDetach; BIND_AUTO_CREATE creates the service if it is not
        // running.
        mActivity.bindService(new Intent(mActivity, DataService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendPageView(Screen.MEDIA_ALBUM_DETAIL);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        final DataService dataService = ((DataService.LocalBinder) service).getService();
        mArguments = getArguments();
        // The key AlbumListFragment stored; getAlbum must find it, since album is dereferenced at
        // once.
        String albumKey = mArguments.getString(SongListFragment.PARAM_ALBUM_KEY);
        final Album album = dataService.getAlbum(albumKey);
        final String title = album.getName();
        final String artist = album.getArtist();
        final int songCount = album.getSongCount();
        String albumSongCountText = artist + "\n";
        // The count is passed twice, once to pick the plural form and once as the value formatted
        // into it; 12 selects the form for 12 and shows 12.
        albumSongCountText += getResources()
                .getQuantityString(R.plurals.libAlbumSong, songCount, songCount);
        // Same name, artist and size 160 as the album list rows' cache lookup.
        Bitmap bm = dataService.getAlbumartFromCache(
                album.getName(), artist, 160);

        mAlbumName.setText(title);
        mAlbumSongCount.setText(albumSongCountText);

        if (bm != null) {
            mAlbumart.setImageBitmap(bm);
        } else {
            mAlbumart.setImageResource(R.drawable.img_alternative_118);
        }

        ActionBar ab = mActivity.getSupportActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        ab.setTitle(title);

        displayContentFragment();

        new AsyncTask<Void, Bitmap, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bm = dataService.getAlbumartFromFile(
                        album.getName(), artist, 300);

                // If the fragment stopped being resumed during the file read, returning null skips
                // both the preview and the blurred background.
                if (!isResumed()) {
                    return null;
                }

                // Without art, a larger bundled placeholder is used so the blurred background
                // still appears.
                if (bm == null) {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.img_alternative_640);
                }
                // Shows the unblurred bitmap, through onProgressUpdate on the main thread, before
                // the slower blur runs.
                publishProgress(bm);
                bm = Blur.createBlurredBitmap(mActivity, bm, 12.5f);

                return bm;
            }

            @Override
            protected void onProgressUpdate(Bitmap... values) {
                super.onProgressUpdate(values);
                mAlbumart.setImageBitmap(values[0]);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    // Fades the blurred image from 10% to full opacity over 2000 ms.
                    AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
                    animation.setDuration(2000);
                    mAlbumartBlur.startAnimation(animation);
                    mAlbumartBlur.setImageBitmap(result);
                }
            }
        }.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity.unbindService(this);
    }

    private void displayContentFragment() {
        String fragmentName = SongListFragment.class.getName();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Looking up by tag keeps a second list from being added if the service connects again; an
        // existing one is reattached.
        Fragment fragment = fm.findFragmentByTag(fragmentName);

        if (fragment == null) {
            fragment = Fragment.instantiate(mActivity, fragmentName);
            fragment.setArguments(mArguments);
            ft.add(R.id.main_content, fragment, fragmentName);
        } else {
            ft.attach(fragment);
        }

        ft.commit();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.shuffle_button:
            String fragmentName = SongListFragment.class.getName();
            FragmentManager fm = getChildFragmentManager();
            SongListFragment fragment = (SongListFragment)fm.findFragmentByTag(fragmentName);
            // Shuffle does nothing until onServiceConnected has added the child list.
            if (fragment != null) {
                fragment.playShuffle();
            }
            break;
        }
    }
}
