package com.torbezo.zimly;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torbezo.zimly.service.AudioService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Activity that displays artist list of the user's device.
 */
@SuppressLint("HandlerLeak")
public class Artists extends ZimlyActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Artist keys shown by the list; the adapter holds this same list, so it is refilled in place
     * and never replaced.
     */
    private ArrayList<String> mArtistKeys;
    private ArrayList<Long> albumIdList;
    private ArtistAdapter artistAdapter;

    private Comparator<String> artistComparator;

    private TextView listHeader;
    private ListView lvList;
    private ImageButton btnHome;
    private RelativeLayout btnNowPlaying;
    private ViewFlipper wrapperNowPlaying;

    private long mLastClickTime = 0;

    /**
     * Broadcast receiver to receive service events and list events.
     */
    private BroadcastReceiver mReceiver;

    /*
     * Audio volume long press handle
     */
    private boolean mDown = false;
    private boolean isFirstVolumeLongPress = true;
    private boolean handledVolumeEvent = false;

    private AudioManager mAudioManager;

    /**
     * Messages 1 and 2 skip to the next or previous song and mark the volume event as handled;
     * message 0 clears that mark. Any other value is ignored.
     */
    private Handler mVolumeEventHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    handledVolumeEvent = false;
                    break;
                case 1:
                    handledVolumeEvent = true;
                    if (isFirstVolumeLongPress) {
                        isFirstVolumeLongPress = false;
                    }
                    playNext();
                    break;
                case 2:
                    handledVolumeEvent = true;
                    if (isFirstVolumeLongPress) {
                        isFirstVolumeLongPress = false;
                    }
                    playPrev();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listactivity);

        // The service and list manager are singletons shared with the other screens, so this
        // activity only takes references to them.
        mAudioService = AudioService.getInstance();
        listManager = ListManager.getInstance(getApplicationContext());
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        mArtistKeys = new ArrayList<String>();
        // The adapter wraps mArtistKeys directly, so filling that list in onResume is enough to
        // change what the adapter shows.
        artistAdapter = new ArtistAdapter(this, R.layout.row_artist, mArtistKeys);

        lvList = (ListView) findViewById(R.id.list);
        lvList.setFastScrollEnabled(true);
        lvList.setOnItemClickListener(this);
        lvList.setDrawingCacheEnabled(true);

        btnHome = (ImageButton) findViewById(R.id.btn_header_home);
        btnNowPlaying = (RelativeLayout) findViewById(R.id.btn_header_now_playing);
        wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
        listHeader = (TextView) findViewById(R.id.tv_browse_header);
        listHeader.setText(R.string.header_artists);

        btnHome.setOnClickListener(this);
        btnNowPlaying.setOnClickListener(this);

        // Sorting the artist keys list
        artistComparator = new Comparator<String>() {

            // Orders keys by the artist's nameKey, case-insensitively. Both keys must resolve
            // through getArtist, since a null artist throws here.
            @Override
            public int compare(String arg0, String arg1) {
                ListManager.Artist item1 = listManager.getArtist(arg0);
                ListManager.Artist item2 = listManager.getArtist(arg1);
                String name1 = item1.nameKey;
                String name2 = item2.nameKey;
                return name1.compareToIgnoreCase(name2);
            }

        };

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("com.torbezo.zimly.action.SERVICE_EVENT".equals(action)) {
                    int eventType = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
                    onServiceEventOccured(eventType);

                } else if ("com.torbezo.zimly.action.LIST_MANAGER_EVENT".equals(action)) {
                    int eventType = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
                    long[] option = intent.getLongArrayExtra("com.torbezo.zimly.extra.EVENT_OPTION");
                    onListEventOccured(eventType, option);
                }
            }
        };

        // Only service events are registered, so the LIST_MANAGER_EVENT branch of the receiver
        // runs only if that action reaches it by another route.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
        registerReceiver(mReceiver, filter);

    }

    @Override
    public void onDetachedFromWindow() {
        // If the base class throws IllegalArgumentException while detaching, the flipper is looked
        // up again and stopped so it does not keep flipping.
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
            if (wrapperNowPlaying != null)
                wrapperNowPlaying.stopFlipping();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {

        // Reloading the artist keys list
        // and passing the artist adapter to set up the ListView
        if (contentState.isOn(256)) {
            // The key list is refilled before makeIndexer runs, because the indexer reads mKeys;
            // the adapter is set only after both are done.
            listManager.artistKeys(mArtistKeys);
            artistAdapter.makeIndexer();
            lvList.setAdapter(artistAdapter);
            contentState.set(256, false);
        }

        // Updating the artist count and song count per artist
        if (contentState.isOn(1)) {
            artistAdapter.notifyDataSetChanged();
            contentState.set(1, false);
        }


        // Updating now playing indicator
        if (contentState.isOn(2)) {
            UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
            contentState.set(2, false);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int rowIndex, long id) {
        // rowIndex indexes mArtistKeys directly, which holds because the list has no header rows.
        String artistKey = mArtistKeys.get(rowIndex);

        Intent intent = new Intent(this, ArtistChild.class);
        intent.putExtra("artistkey", artistKey);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_home:
                UtilsAndConstants.startMainFromHeaderHomeButton(this);
                break;

            case R.id.btn_header_now_playing:
                UtilsAndConstants.startAudioPlayerFromHeaderNowPlayingButton(this);
                break;
            default:
                break;
        }
    }

    /*
     * For menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_browse_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.quit:
                Intent intent = new Intent(this, Finalizing.class);
                startActivity(intent);
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void playNext() {
        mAudioService.playNext();
    }

    private void playPrev() {
        mAudioService.playPrev(false);
    }

    /**
     * ViewHolder to cache views.
     */
    static class ViewHolder {
        TextView tvName;
        TextView tvSongCount;
        TextView tvAlbumCount;
    }

    /**
     * Adapter to set up ListView
     */
    private class ArtistAdapter extends ArrayAdapter<String> implements SectionIndexer {

        private Context mContext;
        private int mResId;

        private LayoutInflater mInflater;

        private Resources mResources;

        /**
         * Keys of the artist list
         */
        private ArrayList<String> mKeys;

        /**
         * Maps each normalized first letter to the position of the first artist with that letter;
         * keyList holds the sorted letters for fast scroll.
         */
        private HashMap<String, Integer> alphaIndexer;
        private ArrayList<String> keyList;

        public ArtistAdapter(Context context, int textViewResourceId, ArrayList<String> keys) {
            super(context, textViewResourceId, keys);

            mContext = context;
            mResId = textViewResourceId;
            mKeys = keys;

            mResources = getResources();
            alphaIndexer = new HashMap<String, Integer>();
            keyList = new ArrayList<String>();

            mInflater = (LayoutInflater) ((Activity) mContext).getSystemService(
                    Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            ViewHolder holder = null;

            if (v == null) {
                v = mInflater.inflate(mResId, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) v.findViewById(R.id.tv_name);
                holder.tvSongCount = (TextView) v.findViewById(R.id.tv_song_count);
                holder.tvAlbumCount = (TextView) v.findViewById(R.id.tv_album_count);

                v.setTag(holder);
            } else {
                // A recycled row carries its ViewHolder in its tag, set when the row was first
                // inflated.
                holder = (ViewHolder) v.getTag();
            }

            UtilsAndConstants.alternateBackgroundColorForRows(v, position);

            String name = mKeys.get(position);
            ListManager.Artist artist = listManager.getArtist(name);

            // If the artist is missing, the row keeps the text left over from whatever it showed
            // before.
            if (artist != null) {
                int songCount = artist.getSongCount();
                String songCountText = mResources.getQuantityString(R.plurals.song, songCount,
                        songCount);

                int albumCount = artist.getAlbumCount();
                String albumCountText = mResources.getQuantityString(R.plurals.album, albumCount,
                        albumCount);
                holder.tvName.setText(artist.name);
                holder.tvAlbumCount.setText(albumCountText);
                holder.tvSongCount.setText(songCountText);
            }
            return v;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getPositionForSection(int section) {
            // Get the current letter.
            String letter = keyList.get(section);
            return alphaIndexer.get(letter);
        }

        @Override
        public int getSectionForPosition(int position) {
            // Always section 0, so the fast-scroll label does not follow the scroll position.
            return 0;
        }

        @Override
        public Object[] getSections() {
            return keyList.toArray();
        }

        /**
         * Create the artist indexer. First letter as key.
         */
        public void makeIndexer() {
            int size = mKeys.size();

            alphaIndexer.clear();
            for (int i = size - 1; i >= 0; i--) {
                String id = mKeys.get(i);
                ListManager.Artist item = listManager.getArtist(id);
                String name = item.name;
                String firstLetter = UtilsAndConstants.normalizeFirstLetter(name);
                alphaIndexer.put(firstLetter, i);
            }

            keyList.clear();
            keyList.addAll(alphaIndexer.keySet());

            Collections.sort(keyList);
        }
    }

    /**
     * activityState flag 4 means the screen is resumed. When it is, the indicator updates at once;
     * otherwise contentState flag 2 postpones the update to onResume.
     */
    public void onServiceEventOccured(int event) {
        boolean isOnResume = activityState.isOn(4);
        switch (event) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (isOnResume) {
                    UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
                } else {
                    contentState.set(2, true);
                }
                break;
            case 5:
                if (!isOnResume)
                    contentState.set(512, true);
                break;
            default:
                break;
        }
    }

    /**
     * For event 5, option[0] is a song id. The song's artist's albums are gathered, and any album
     * with no songs left for that artist is removed from albumIdList.
     */
    public void onListEventOccured(int event, long[] option) {
        switch (event) {
            case 5:
                contentState.set(1, true);

                // List of albums created from one song
                albumIdList = new ArrayList<>();

                // If option is null or empty, or the song or artist lookup fails, this throws.
                long songId = Long.valueOf(option[0]);
                ListManager.Song song = listManager.getSong(songId);

                String artistsName = song.artist;
                ListManager.Artist artist = listManager.getArtist(artistsName);

                ArrayList<Long> artistSongs = artist.getSongs();

                if (artistSongs != null) {
                    HashMap<Long, Integer> artistAlbums = artist.albums;
                    // Get list of albums from one artist
                    for (long id : artistAlbums.keySet()) {
                        albumIdList.add(id);
                    }

                    /**
                     * Checking to see if the album still has songs before it's
                     * removed from the artist album list.
                     */

                    Iterator<Long> iterator = albumIdList.iterator();
                    while (iterator.hasNext()) {
                        Long id = iterator.next();
                        ListManager.Album album = listManager.getAlbum(id);
                        ArrayList<Long> albumSongs = album.getSongs(artistsName);
                        if (albumSongs.size() == 0) {
                            iterator.remove();
                        }
                    }
                }
                break;

            case 6:
                contentState.set(1, true);
                break;

            default:
                break;
        }
    }

}
