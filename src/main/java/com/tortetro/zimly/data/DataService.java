/*
 * Keeps an in-memory library of songs, videos, albums, artists and playlists, built from a local
 * connector and an optional remote connector, and hands it to same-process clients through
 * LocalBinder. Each start of the service queues a pass of onHandleIntent on the IntentService
 * worker thread. A pass rebuilds media first and playlists second, swaps the new maps in under the
 * service's own lock, and broadcasts ACTION_DATA_CHANGED. The first pass also releases the latch
 * that the key getters wait on. Playlist and favorite edits write to SQLite, adjust the in-memory
 * playlists directly, and broadcast a change. Connectivity broadcasts and core events feed the
 * remote connector's network flag, analytics dimensions and a stored data-usage total.
 */
package com.tortetro.zimly.data;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.download.DownloadService;
import com.tortetro.util.Logger;
import com.tortetro.zimly.App;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.data.local.LVideo;
import com.tortetro.zimly.data.local.LocalDataConnector;
import com.tortetro.zimly.data.remote.RVideo;
import com.tortetro.zimly.data.remote.RemoteDataConnector;
import com.tortetro.zimly.data.remote.RemoteMedia;
import com.tortetro.zimly.db.DatabaseHelper;
import com.tortetro.zimly.db.DatabaseHelper.DatabaseObject;
import com.tortetro.zimly.db.FavoriteTable;
import com.tortetro.zimly.db.PlaylistMapTable;
import com.tortetro.zimly.db.PlaylistTable;
import com.tortetro.zimly.ui.common.WrapperActivity;
import com.tortetro.zimly.ui.connection.ConnectionInfo;
import com.tortetro.zimly.ui.setting.PreferencesWrapperFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import lib.zimly.cloud.nativeclass.IpInfo;
import lib.zimly.cloud.nativeclass.ZCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as listener on every attached connector, so connector callbacks such as onDataChanged
 * and onUnAuthorized arrive here.
 */
public class DataService extends IntentService implements DataConnector.DataListener{
    private static final String TAG = DataService.class.getSimpleName();
    private static final String CLASS_NAME = DataService.class.getName();
    /**
     * Preference key holding the first-run date as an eight-digit, zero-padded year, month and day
     * string; it is written once and reused on every later start.
     */
    private static final String FIRST_DATE = CLASS_NAME + ".FIRST_DATE";
    public static final String ACTION_DATA_LOADED = CLASS_NAME + ".ACTION_DATA_LOADED";
    public static final String ACTION_DATA_CHANGED = CLASS_NAME + ".ACTION_DATA_CHANGED";
    public static final String EXTRA_CHANGED_ALL = CLASS_NAME + ".EXTRA_CHANGED_ALL";
    public static final String ACTION_DISCONNECTED = CLASS_NAME + ".ACTION_DISCONNECTED";

    /**
     * Values returned by isRemoteState: NONE when no enabled remote connector exists, ON or OFF by
     * the connector's online flag.
     */
    public static final int REMOTE_STATE_NONE = 0;
    public static final int REMOTE_STATE_ON = 1;
    public static final int REMOTE_STATE_OFF = 2;

    private DatabaseHelper dbHelper;
    /**
     * Keyed by the connector's class name, so at most one local and one remote connector are held;
     * every access synchronizes on the map itself, not on the service.
     */
    private HashMap<String, DataConnector> mDataConnectorMap;
    /**
     * These six library fields are replaced wholesale by each pass and read under the service
     * lock; they stay null until the first pass assigns them.
     */
    private Map<String, Media> mMediaMap;
    private TreeSet<String> mSortedSongKeys;
    private TreeSet<String> mSortedVideoKeys;
    private Map<String, Album> mAlbumMap;
    private Map<String, Artist> mArtistMap;
    private Map<Long, Playlist> mPlaylistMap;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Count of one, released once after the first pass; the key getters block on it so callers
     * never see an unbuilt library.
     */
    private CountDownLatch mCountDownLatch;

    /**
     * Set true at the end of every pass, including the first.
     */
    private boolean isLoaded;

    private Binder mBinder = new LocalBinder(this);

    /**
     * Returns true only when a detection result has been stored and its resultCode is 0; a null
     * result or any other code gives false.
     */
    public static boolean canStreamToCast() {
        boolean result = false;
        if (mServerIpInfo == null) {
            Logger.d("LocalIp", "canStreamToCast null");
        } else {
            Logger.d("LocalIp", "canStreamToCast not null" + mServerIpInfo.resultCode);
            if (mServerIpInfo.resultCode == 0) {
                result = true;
            }
        }

        return result;
    }

    public static void setLocalIp(IpInfo ipInfo) {
        mServerIpInfo = ipInfo;
    }

    public static IpInfo getLocalIp() {
        return mServerIpInfo;
    }

    /**
     * Hands the live service instance to clients bound in the same process, so they call its
     * methods directly.
     */
    public static class LocalBinder extends Binder {
        DataService dataService;

        public LocalBinder(DataService dataService) {
            this.dataService = dataService;
        }

        public DataService getService() {
            return dataService;
        }
    }

    /**
     * Static, so the last detection result is shared across service instances and readable through
     * the static accessors without a bound service.
     */
    private static IpInfo mServerIpInfo;

    /**
     * The latch is created per instance, so a recreated service makes its readers wait again for
     * its own first pass.
     */
    public DataService() {
        super(DataService.class.getSimpleName());
        mDataConnectorMap = new HashMap<>();
        mCountDownLatch = new CountDownLatch(1);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");
        dbHelper = new DatabaseHelper(this);
        // Reads the saved remote connection; when no entry exists, null is passed on to
        // ConnectionInfo.
        SharedPreferences sharedPreferences = getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        String key = null;
        String cInfoString = sharedPreferences.getString(ConnectionInfo.class.getName(), null);
        // If building or opening the remote connector throws either caught exception, it is never
        // attached and the analytics key becomes off_mode, so the service runs local-only.
        try {
            Logger.d("DataService", "cInfoString:" + cInfoString);
            ConnectionInfo connectionInfo = new ConnectionInfo(cInfoString);
            RemoteDataConnector rdc = new RemoteDataConnector(connectionInfo);
            rdc.open();
            attachDataConnector(RemoteDataConnector.class.getName(), rdc);
            // Chooses the analytics key from the connection type: 0, 1 and 2 prefix the account
            // with pin_, fb_ and gg_, 3 gives tour, and any other type leaves the key null.
            switch (connectionInfo.type){
                case 0:
                    key = "pin_" + connectionInfo.account;
                    break;
                case 1:
                    key = "fb_" + connectionInfo.account;
                    break;
                case 2:
                    key = "gg_" + connectionInfo.account;
                    break;
                case 3:
                    key = "tour";
                    break;
            }
        } catch (JSONException | NullPointerException e) {
            key = "off_mode";
        }

        // The local connector is attached on every start, whether or not a remote connection
        // exists.
        LocalDataConnector ldc = new LocalDataConnector(this);
        attachDataConnector(LocalDataConnector.class.getName(), ldc);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes update the remote connector's network flag; onDestroy unregisters
        // this receiver.
        registerReceiver(mReceiver, filter);

        // Queues the first load pass; it runs on the worker thread after onCreate returns.
        refresh();

        Calendar calendar = Calendar.getInstance();
        SparseArray<String> customDimensions = new SparseArray<>();
        String firstDate = sharedPreferences.getString(FIRST_DATE, null);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added; month index 2 is stored as "03".
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        // Only the first run stores a date; later runs keep sending the stored value as dimension
        // 10.
        if (firstDate == null) {
            firstDate = String.format("%04d%02d%02d", year, month, day);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(FIRST_DATE, firstDate);
            edit.commit();
        }

        // Sends the analytics key and the current month, day, year and week in slots 1 to 5, the
        // device id in slot 9 and the first-run date in slot 10.
        customDimensions.put(1, key);
        customDimensions.put(2, String.format("%02d", month));
        customDimensions.put(3, String.format("%02d", day));
        customDimensions.put(4, String.format("%04d", year));
        customDimensions.put(5, String.format("%02d", week));
        customDimensions.put(9, App.sDeviceId);
        customDimensions.put(10, firstDate);
        Analytics.sendCustomDimension(customDimensions);

        // Core transfer events go to mDataUsageChecker for the data-usage total.
        ZCore.registerListener(mDataUsageChecker);

    }

    @Override
    public void onDestroy() {
        // Teardown order: core listener and receiver first so no callback arrives mid-teardown,
        // then the remote connector is closed while still attached, both connectors detached, maps
        // cleared, and the database helper closed last.
        ZCore.unregisterListener(mDataUsageChecker);
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        unregisterReceiver(mReceiver);
        closeRemoteDataConnector();
        detachDataConnector(LocalDataConnector.class.getName());
        detachDataConnector(RemoteDataConnector.class.getName());
        clearAll();
        dbHelper.close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Runs on the IntentService worker, one queued intent at a time, so passes never overlap.
     * Media must be rebuilt before playlists, because playlist children are filtered against the
     * new media map.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d(TAG, "onHandleIntent");
        refreshMedia();
        refreshPlaylist();
        // The count is read before countDown, so only the pass that sees 1 counts as first; later
        // passes see 0.
        boolean firstTime = mCountDownLatch.getCount() == 1;
        mCountDownLatch.countDown();
        Intent broadcastIntent = new Intent(ACTION_DATA_CHANGED);
        broadcastIntent.putExtra(EXTRA_CHANGED_ALL, true);
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
        // Server detection runs after the change broadcast, so clients get the new library first.
        retrieveServerIpInfo();

        // On the first pass only: announce the load, report playlist and favorite counts, and
        // start the download service.
        if (firstTime) {
            mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DATA_LOADED));

            Analytics.sendEvent(Category.MEDIA, Action.PHONE_PLAYLIST_COUNT,
                    null, getPlaylists().size());
            Analytics.sendEvent(Category.MEDIA, Action.PHONE_FAVORITE_COUNT,
                    null, getFavorites().size());

            startService(new Intent(this, DownloadService.class));
        }
        isLoaded = true;
    }

    /**
     * Detects the local server for the attached remote connection and stores the result
     * statically. The first result is kept when it is non-null and its code is 0, -3 or -5;
     * otherwise detection runs once more and that second result is kept, whatever it is. With no
     * remote connector the stored result becomes null.
     */
    public void retrieveServerIpInfo() {
        RemoteDataConnector rdc = (RemoteDataConnector) getDataConnector(RemoteDataConnector.class.getName());
        if (rdc != null) {
            ConnectionInfo connectionInfo = rdc.getConnectionInfo();

            IpInfo ipInfo = detectLocalServer(connectionInfo.server.id);
            if (ipInfo != null && (ipInfo.resultCode == 0 || ipInfo.resultCode == -3 || ipInfo.resultCode == -5)) {

            } else {
                ipInfo = detectLocalServer(connectionInfo.server.id);
            }

            mServerIpInfo = ipInfo;
            // Logged only when a result was kept; a null result from both detections stays null.
            if (mServerIpInfo != null) {
                Logger.d("LocalIpDetect",
                        "mServerIpInfo:" + mServerIpInfo + " " + mServerIpInfo.ip
                                + " " + mServerIpInfo.port
                                + " " + mServerIpInfo.resultCode);
            }

        } else {
            mServerIpInfo = null;
        }
    }

    /**
     * Passes the device's local IP as an int, its network prefix length and the server id to the
     * native core, and casts the returned object to IpInfo.
     */
    private IpInfo detectLocalServer(String sID)
    {
        int ip = App.getLocalIp(DataService.this);
        int nps = App.getNetworkPrefixLength(ip);

        IpInfo ipInfo = (IpInfo) ZCore.nativeDetectLocalServer(ip, nps, sID);
        return ipInfo;
    }

    /**
     * Each call queues another full pass; calls made while a pass is running are handled one after
     * another.
     */
    public void refresh() {
        startService(new Intent(this, getClass()));
    }

    /**
     * Reads every playlist row into a LinkedHashMap so cursor order is kept, fills in children,
     * then swaps the map in under the lock so readers never see a half-built map.
     */
    private void refreshPlaylist() {
        Map<Long, Playlist> playlistMap = new LinkedHashMap<>();
        DatabaseObject dbo = dbHelper.getDatabaseObject(PlaylistTable.class.getName());
        String[] columns = {"_id", "playlist_title", "created_date"};
        Cursor cursor = dbo.query(columns, null, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            String title = cursor.getString(1);
            long createdDate = cursor.getLong(2);
            Playlist playlist = new Playlist(id, title, createdDate);
            playlistMap.put(id, playlist);
            cursor.moveToNext();
        }
        cursor.close();
        addPlaylistChild(dbHelper, playlistMap);
        synchronized (this) {
            mPlaylistMap = playlistMap;
        }
    }

    /**
     * Walks map rows in ascending sort_order, so each playlist's children are appended in stored
     * order. A row is skipped when its key is not in the current media map, is not a Song, or its
     * playlist id has no playlist. It reads mMediaMap, so refreshMedia must run first.
     */
    private void addPlaylistChild(DatabaseHelper dbHelper, Map<Long, Playlist> playlistMap) {
        DatabaseObject dbo = dbHelper.getDatabaseObject(PlaylistMapTable.class.getName());
        String[] columns = {"_id", "playlist_id", "media_key"};
        Cursor cursor = dbo.query(columns, null, null, null, null, "sort_order ASC", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long playlistId = cursor.getLong(1);
            String mediaKey = cursor.getString(2);
            Media media = mMediaMap.get(mediaKey);
            if (media != null && media instanceof Song) {
                Playlist playlist = playlistMap.get(playlistId);
                if (playlist != null) {
                    playlist.addChild(mediaKey);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    private void refreshMedia() {
        final Map<String, Media> mediaMap = new HashMap<>();
        Map<String, Album> albumMap = new TreeMap<>();
        Map<String, Artist> artistMap = new TreeMap<>();
        // Orders keys by title, then by key when titles are equal, so distinct songs sharing a
        // title both stay in the TreeSet, which drops entries the comparator calls equal. A key
        // missing from mediaMap, or with a null title, sorts before the other side; for equal
        // titles "Rain" with keys k2 and k1, "k2".compareTo("k1") is positive, so k1 comes first.
        Comparator<String> mediaComparator = new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                int result = -1;
                Media ls = mediaMap.get(lhs);
                Media rs = mediaMap.get(rhs);
                if (ls != null) {
                    if (rs == null) {
                        result = 1;
                    } else if (ls.getTitle() != null) {
                        if (rs.getTitle() == null) {
                            result = 1;
                        } else {
                            result = ls.getTitle().compareTo(rs.getTitle());
                            if (result == 0) {
                                result = lhs.compareTo(rhs);
                            }
                        }
                    }
                }
                return result;
            }
        };
        // Both sets use the comparator above, which looks keys up in mediaMap, so a key must be
        // put into mediaMap before it is added to a set.
        TreeSet<String> sortedSongKeys = new TreeSet<>(mediaComparator);
        TreeSet<String> sortedVideoKeys = new TreeSet<>(mediaComparator);

        final ArrayList<DataConnector> values;
        // The connectors are copied under the map lock so the slow connector calls below run
        // without holding it.
        synchronized (mDataConnectorMap) {
            values = new ArrayList<>(mDataConnectorMap.values());
        }

        for (final DataConnector dataConnector : values) {
            // On every pass the remote server is started or stopped to match the connection's
            // enable flag, before its media are read.
            if (dataConnector instanceof RemoteDataConnector) {
                ConnectionInfo connectionInfo = ((RemoteDataConnector)dataConnector).getConnectionInfo();
                if (connectionInfo.enable) {
                    ((RemoteDataConnector)dataConnector).startServer();
                } else {
                    ((RemoteDataConnector)dataConnector).stopServer();
                }
            }

            ArrayList<Video> videos = dataConnector.getVideos();
            buildVideoLibrary(videos, sortedVideoKeys, mediaMap);
            ArrayList<Song> songs = dataConnector.getSongs();
            buildSongLibrary(songs, sortedSongKeys, mediaMap, albumMap, artistMap);
        }
        // All five structures are published together, so a reader holding the lock sees one
        // consistent library.
        synchronized (this) {
            mMediaMap = mediaMap;
            mAlbumMap = albumMap;
            mArtistMap = artistMap;
            mSortedSongKeys = sortedSongKeys;
            mSortedVideoKeys = sortedVideoKeys;
        }
    }


    /**
     * Puts each video into mediaMap before adding its key, since the set's comparator reads the
     * title from mediaMap; a repeated key replaces the earlier entry in the map.
     */
    private void buildVideoLibrary(ArrayList<Video> videos, TreeSet<String> sortedVideoKeys, Map<String, Media> mediaMap) {
        for (Video video : videos) {
            String key = video.getKey();
            mediaMap.put(key, video);
            sortedVideoKeys.add(key);
        }
    }

    /**
     * Adds each song to the media map and sorted keys, then groups it. Albums are keyed by album
     * plus artist, so equal album names by different artists form separate albums, while artists
     * are keyed by name alone. Each song adds its key to both its album and its artist, and its
     * album key to the artist.
     */
    private void buildSongLibrary(ArrayList<Song> songs, TreeSet<String> sortedSongKeys, Map<String, Media> mediaMap, Map<String, Album> albumMap, Map<String, Artist> artistMap) {
        for (Song song : songs) {
            String key = song.getKey();
            String albumName = song.getAlbum();
            String artistName = song.getArtist();
            mediaMap.put(key, song);
            sortedSongKeys.add(key);
            String albumKey = Album.makeKey(albumName, artistName);
            Album album = albumMap.get(albumKey);
            if (album == null) {
                album = new Album(albumName, artistName);
                albumMap.put(albumKey, album);
            }
            album.addSong(key);
            Artist artist = artistMap.get(artistName);
            if (artist == null) {
                artist = new Artist(artistName);
                artistMap.put(artistName, artist);
            }
            artist.addSong(key);
            artist.addAlbum(albumKey);
        }
    }

    /**
     * Called from onDestroy after the connectors are detached; it empties the shared maps and sets
     * in place.
     */
    private synchronized void clearAll() {
        mMediaMap.clear();
        mSortedSongKeys.clear();
        mSortedVideoKeys.clear();
        mAlbumMap.clear();
        mArtistMap.clear();
        mPlaylistMap.clear();
    }

    public DataConnector getDataConnector(String what) {
        synchronized (mDataConnectorMap) {
            return mDataConnectorMap.get(what);
        }
    }

    /**
     * Sets the listener before storing and returns any connector previously held under the same
     * name.
     */
    private DataConnector attachDataConnector(String what, DataConnector connector) {
        synchronized (mDataConnectorMap) {
            connector.setListener(this);
            return mDataConnectorMap.put(what, connector);
        }
    }

    /**
     * Clears the removed connector's listener so its callbacks stop reaching this service; returns
     * null when nothing was attached under the name.
     */
    public DataConnector detachDataConnector(String what) {
        synchronized (mDataConnectorMap) {
            DataConnector connector;
            connector = mDataConnectorMap.remove(what);
            if (connector == null) {
                connector = null;
            } else {
                connector.setListener(null);
            }
            return connector;
        }
    }

    /**
     * Closes the remote connector but leaves it attached; detaching is done separately in
     * onDestroy.
     */
    private void closeRemoteDataConnector() {
        RemoteDataConnector rdc;
        rdc = (RemoteDataConnector) getDataConnector(RemoteDataConnector.class.getName());
        if (rdc != null) {
            rdc.close();
        }
    }

    /**
     * Detaches and stops the remote connector, removes the saved connection so the next onCreate
     * starts without a remote connector, broadcasts ACTION_DISCONNECTED and clears the running
     * download service's downloads. With no remote connector attached, nothing happens.
     */
    private void stopServer() {
        RemoteDataConnector rdc;
        rdc = (RemoteDataConnector) detachDataConnector(RemoteDataConnector.class.getName());
        if (rdc != null) {
            rdc.stopServer();
            saveConnectionInfoState(null);

            mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DISCONNECTED));

            DownloadService downloadService = DownloadService.get();
            if (downloadService != null) {
                downloadService.removeAll();
            }
        }
    }

    /**
     * Tears down any current remote connector as stopServer does, then saves and attaches the new
     * one and queues a pass so its media join the library.
     */
    public void connectServer(RemoteDataConnector rdc) {
        RemoteDataConnector oldRdc;
        oldRdc = (RemoteDataConnector) detachDataConnector(RemoteDataConnector.class.getName());
        if (oldRdc != null) {
            oldRdc.stopServer();
            saveConnectionInfoState(null);

            mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DISCONNECTED));

            DownloadService downloadService = DownloadService.get();
            if (downloadService != null) {
                downloadService.removeAll();
            }
        }

        saveConnectionInfoState(rdc.getConnectionInfo());
        attachDataConnector(RemoteDataConnector.class.getName(), rdc);
        refresh();
    }

    /**
     * A null argument removes the saved connection; commit writes synchronously, so the next
     * onCreate reads the new state.
     */
    public void saveConnectionInfoState(ConnectionInfo ci) {
        SharedPreferences sp = getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        String key = ConnectionInfo.class.getName();
        if (ci == null) {
            edit.remove(key);
        } else {
            edit.putString(key, ci.toString());
        }
        edit.commit();
    }

    /**
     * NONE when no remote connector is attached or its connection is disabled; otherwise ON or OFF
     * by the connection's isOnline flag.
     */
    public int isRemoteState() {
        RemoteDataConnector rdc = (RemoteDataConnector) getDataConnector(RemoteDataConnector.class.getName());
        if (rdc != null) {
            if (rdc.getConnectionInfo().enable) {
                if (rdc.getConnectionInfo().isOnline) {
                    return REMOTE_STATE_ON;
                } else {
                    return REMOTE_STATE_OFF;
                }
            }
        }
        return REMOTE_STATE_NONE;
    }

    public IpInfo getServerIpInfo() {
        return mServerIpInfo;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * The key getters wait for the first pass; an interrupt ends the wait early and is swallowed.
     * Each returns a copy made under the lock, so callers may keep it while later passes swap the
     * maps.
     */
    public List<String> getSongKeys() {
        try {
            mCountDownLatch.await();
        } catch (InterruptedException e) {
        }

        synchronized (this) {
            return new ArrayList<>(mSortedSongKeys);
        }
    }

    public List<String> getAlbumKeys() {
        try {
            mCountDownLatch.await();
        } catch (InterruptedException e) {
        }
        synchronized (this) {
            return new ArrayList<>(mAlbumMap.keySet());
        }
    }

    public List<String> getArtistKeys() {
        try {
            mCountDownLatch.await();
        } catch (InterruptedException e) {
        }
        synchronized (this) {
            return new ArrayList<>(mArtistMap.keySet());
        }
    }

    public List<String> getVideoKeys() {
        try {
            mCountDownLatch.await();
        } catch (InterruptedException e) {
        }
        synchronized (this) {
            return new ArrayList<>(mSortedVideoKeys);
        }
    }

    public List<Long> getPlaylists() {
        try {
            mCountDownLatch.await();
        } catch (InterruptedException e) {
        }
        synchronized (this) {
            return new ArrayList<>(mPlaylistMap.keySet());
        }
    }

    /**
     * The single-item getters and playlist edits do not wait on the latch; before the first pass
     * the map is null, and the caught NullPointerException makes them return null.
     */
    public Media getMedia(String key) {
        synchronized (this) {
            Media media;
            try {
                media = mMediaMap.get(key);
            } catch (NullPointerException e) {
                media = null;
            }
            return media;
        }
    }

    public Album getAlbum(String albumKey) {
        synchronized (this) {
            Album album;
            try {
                album = mAlbumMap.get(albumKey);
            } catch (NullPointerException e) {
                album = null;
            }
            return album;
        }
    }

    public Artist getArtist(String artistName) {
        synchronized (this) {
            Artist artist;
            try {
                artist = mArtistMap.get(artistName);
            } catch (NullPointerException e) {
                artist = null;
            }
            return artist;
        }
    }

    public Playlist getPlaylist(long id) {
        synchronized (this) {
            Playlist playlist;
            try {
                playlist = mPlaylistMap.get(id);
            } catch (NullPointerException e) {
                playlist = null;
            }
            return playlist;
        }
    }

    /**
     * Changes only the in-memory map and returns the playlist previously held under the id.
     */
    public Playlist addPlaylist(long id, Playlist playlist) {
        synchronized (this) {
            Playlist old;
            try {
                old = mPlaylistMap.put(id, playlist);
            } catch (NullPointerException e) {
                old = null;
            }
            return old;
        }
    }

    /**
     * Routes by key prefix: "Storage" asks only the local connector, "PC" only the remote one, and
     * any other key asks every attached connector. A missing connector adds nothing.
     */
    public List<File> getFiles(String parentKey) {
        List<File> files = new ArrayList<>();
        ArrayList<DataConnector> values = new ArrayList<>();

        if(parentKey.startsWith("Storage")) {
            values.add(getDataConnector(LocalDataConnector.class.getName()));
        } else if(parentKey.startsWith("PC")) {
            values.add(getDataConnector(RemoteDataConnector.class.getName()));
        } else {
            synchronized (mDataConnectorMap) {
                values.addAll(mDataConnectorMap.values());
            }
        }

        for (DataConnector dc : values) {
            if (dc != null) {
                files.addAll(dc.getFiles(parentKey));
            }
        }
        return files;
    }

    /**
     * Changes only the in-memory map; the database rows are removed by the callers.
     */
    public Playlist removePlayList(long id) {
        synchronized (this) {
            Playlist old;
            try {
                old = mPlaylistMap.remove(id);
            } catch (NullPointerException e) {
                old = null;
            }
            return old;
        }
    }

    /**
     * Uses its own DatabaseHelper and inserts each key inside one transaction, reusing one
     * ContentValues whose fields are overwritten each time. A failed insert is skipped and that
     * key is not added in memory; the transaction is still marked successful, so the other rows
     * are kept. Nothing happens when the playlist id is unknown.
     */
    public void addToPlaylist(long playlistId, ArrayList<String> mediaKeys) {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        DatabaseObject dbo = dbHelper.getDatabaseObject(PlaylistMapTable.class.getName());
        Playlist playlist = getPlaylist(playlistId);
        if (playlist != null) {
            dbHelper.beginTransaction();
            ContentValues values = new ContentValues();
            for (String mediaKey : mediaKeys) {
                values.put("playlist_id", playlistId);
                values.put("media_key", mediaKey);
                values.put("sort_order", "last_insert_rowid()");
                try {
                    dbo.insert(values);
                    playlist.addChild(mediaKey);
                } catch (SQLException e) {
                }
            }
            dbHelper.setTransactionSuccessful();
            dbHelper.endTransaction();
            dbHelper.close();
            mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DATA_CHANGED));
        }
    }

    /**
     * Returns the new row id, or -1 when the insert throws; only a successful insert adds an
     * in-memory playlist stamped with the current time. The change broadcast goes out either way.
     */
    public long addNewPlaylist(String name) {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        DatabaseObject dbo = dbHelper.getDatabaseObject(PlaylistTable.class.getName());
        ContentValues values = new ContentValues();
        values.put("playlist_title", name);
        long id;
        try {
            id = dbo.insert(values);
            addPlaylist(id, new Playlist(id, name, System.currentTimeMillis()));
        } catch (SQLException e) {
            id = -1;
        }
        dbHelper.close();
        mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DATA_CHANGED));
        return id;
    }

    /**
     * Updates the title in the database only and returns whether any row changed; a failed update
     * returns false.
     */
    public boolean renamePlaylist(long playlistId, String newName) {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        DatabaseObject dbo = dbHelper.getDatabaseObject(PlaylistTable.class.getName());
        ContentValues values = new ContentValues();
        values.put("playlist_title", newName);
        int result = 0;
        try {
            result = dbo.update(values, "_id = " + playlistId, null);
        } catch (SQLException e) {
        }
        dbHelper.close();
        mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DATA_CHANGED));
        return result > 0;
    }

    /**
     * Builds a leading-comma list and drops the first comma: ids 3 and 7 give ",3,7" and then "_id
     * IN (3,7)". The list must not be empty, since substring(1) of an empty builder throws.
     * In-memory playlists are removed before the delete runs.
     */
    public int deletePlaylists(ArrayList<Long> ids) {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        DatabaseObject dbo = dbHelper.getDatabaseObject(PlaylistTable.class.getName());
        StringBuilder sb = new StringBuilder();
        for (long id : ids) {
            sb.append(",");
            sb.append(id);
            removePlayList(id);
        }
        int ret = dbo.delete("_id IN (" + sb.substring(1) + ")", null);
        dbHelper.close();
        mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DATA_CHANGED));
        return ret;
    }

    /**
     * Builds one placeholder per key, so two keys give "?,?", and binds the keys as arguments; the
     * playlist must exist in memory and the key list must be non-empty, or substring(1) throws.
     * Keys are removed from the in-memory playlist before the database delete.
     */
    public int removeFromPlaylists(long playlistId, ArrayList<String> itemKeys) {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        DatabaseObject dbo = dbHelper.getDatabaseObject(PlaylistMapTable.class.getName());
        Playlist playlist = getPlaylist(playlistId);
        StringBuilder sb = new StringBuilder();
        String[] whereArgs = new String[itemKeys.size()];
        for (int i = 0; i < whereArgs.length; ++i) {
            sb.append(",?");
            whereArgs[i] = itemKeys.get(i);
            playlist.removeChild(whereArgs[i]);
        }
        // only the rows of this playlist
        int ret = dbo.delete("playlist_id = " + playlistId + " AND media_key IN (" + sb.substring(1) + ")", whereArgs);
        dbHelper.close();
        mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DATA_CHANGED));
        return ret;
    }

    /**
     * Uses the service's shared helper and returns keys in ascending sort_order; a null cursor
     * gives an empty list.
     */
    public ArrayList<String> getFavorites() {
        ArrayList<String> mediaKeys = new ArrayList<>();
        DatabaseObject dbo = dbHelper.getDatabaseObject(FavoriteTable.class.getName());
        String[] columns = {"media_key"};
        Cursor cursor = dbo.query(columns, null, null, null, null, "sort_order ASC", null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String mediaKey = cursor.getString(0);
                mediaKeys.add(mediaKey);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return mediaKeys;
    }

    /**
     * Each key is inserted on its own, and a failed insert, such as a duplicate, is skipped
     * without stopping the rest; keys inserted within the same millisecond share one sort_order
     * value.
     */
    public void addToFavorite(ArrayList<String> mediaKeys) {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        DatabaseObject dbo = dbHelper.getDatabaseObject(FavoriteTable.class.getName());
        dbHelper.beginTransaction();
        ContentValues values = new ContentValues();
        for (String mediaKey : mediaKeys) {
            values.put("media_key", mediaKey);
            // The time marked orders the list; the column's default, last_insert_rowid(), starts
            // again at 0 on this new connection and would put a later song before earlier ones.
            values.put("sort_order", System.currentTimeMillis());
            try {
                dbo.insert(values);
            } catch (SQLException e) {
            }
        }
        dbHelper.setTransactionSuccessful();
        dbHelper.endTransaction();
        dbHelper.close();
        mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DATA_CHANGED));
    }

    /**
     * Deletes favorites with one bound placeholder per key; the key list must be non-empty, or
     * substring(1) throws. Returns the number of rows deleted.
     */
    public int removeFromFavorite(ArrayList<String> mediaKeys) {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        DatabaseObject dbo = dbHelper.getDatabaseObject(FavoriteTable.class.getName());
        String[] keys = new String[mediaKeys.size()];
        mediaKeys.toArray(keys);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; ++i) {
            sb.append(",?");
        }
        int ret = dbo.delete("media_key IN (" + sb.substring(1) + ")", keys);
        dbHelper.close();
        mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DATA_CHANGED));
        return ret;
    }

    /**
     * A null or empty key returns false without a query; otherwise true when at least one favorite
     * row matches.
     */
    public boolean hasFavorite(String mediaKey) {
        if (mediaKey != null && mediaKey.length() != 0) {
            DatabaseObject dbo = dbHelper.getDatabaseObject(FavoriteTable.class.getName());
            String[] columns = {"media_key"};
            Cursor cursor = dbo.query(columns, "media_key = ?", new String[]{mediaKey}, null, null, null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                cursor.close();
                return count > 0;
            }
        }
        return false;
    }

    /**
     * Routes the bookmark by the media's concrete type; keys that are unknown or belong to neither
     * video type are ignored.
     */
    public void setBookmark(String key, int position) {
        Media media = getMedia(key);
        DataConnector dataConnector = null;
        if (media instanceof LVideo) {
            dataConnector = getDataConnector(LocalDataConnector.class.getName());
        } else if (media instanceof RVideo) {
            dataConnector = getDataConnector(RemoteDataConnector.class.getName());
        }
        if (dataConnector != null) {
            dataConnector.setBookmark(key, position);
        }
    }

    /**
     * Returns 0 for keys that are unknown or are not a local or remote video.
     */
    public int getBookmark(String key) {
        Media media = getMedia(key);
        DataConnector dataConnector = null;
        if (media instanceof LVideo) {
            dataConnector = getDataConnector(LocalDataConnector.class.getName());
        } else if (media instanceof RVideo) {
            dataConnector = getDataConnector(RemoteDataConnector.class.getName());
        }
        return dataConnector != null ? dataConnector.getBookmark(key) : 0;
    }

    /**
     * Only size 160 is cached, keyed by the album key; other sizes always miss.
     */
    public Bitmap getAlbumartFromCache(String album, String artist, int size) {
        return size == 160 ? ImageCacherFactory.getImageCacher().get(Album.makeKey(album, artist)) : null;
    }

    /**
     * On a miss, asks the connectors in map iteration order under the map lock and keeps the first
     * non-null image; only a found 160-size image is cached.
     */
    public Bitmap getAlbumartFromFile(String album, String artist, int size) {
        Bitmap bm = getAlbumartFromCache(album, artist, size);
        if (bm == null) {
            synchronized (mDataConnectorMap) {
                for (DataConnector dataConnector : mDataConnectorMap.values()) {
                    bm = dataConnector.getAlbumImage(album, artist, size);
                    if (bm != null) break;
                }
            }
            if (size == 160 && bm != null) {
                ImageCacherFactory.getImageCacher().put(Album.makeKey(album, artist), bm);
            }
        }
        return bm;
    }

    public Bitmap getThumbnailFromCache(String videoKey, int size) {
        return size == 160 ? ImageCacherFactory.getImageCacher().get(videoKey) : null;
    }

    /**
     * Remote videos are fetched by their remote id at the requested size; local videos by key,
     * with the size unused. Other media give null.
     */
    public Bitmap getThumbnailFromFile(String videoKey, int size) {
        Bitmap bm = getThumbnailFromCache(videoKey, size);
        if (bm == null) {
            Media media = getMedia(videoKey);
            if (media instanceof RVideo) {
                RVideo video = (RVideo) media;
                RemoteDataConnector rdc
                        = (RemoteDataConnector) getDataConnector(RemoteDataConnector.class.getName());
                bm = rdc.getVideoThumbnail(video.getId(), size);
            } else if (media instanceof LVideo) {
                LocalDataConnector ldc
                        = (LocalDataConnector) getDataConnector(LocalDataConnector.class.getName());
                bm = ldc.getVideoThumbnail(videoKey);
            }
            if (size == 160 && bm != null) {
                ImageCacherFactory.getImageCacher().put(videoKey, bm);
            }
        }
        return bm;
    }

    @Override
    public void onMediaStateChanged(String key, int state) {
        // Only state 1 is handled, and only remote media have their state changed; other keys and
        // states are ignored.
        if (state == 1) { //다운로드 성공
            Media media = getMedia(key);
            Logger.d("CacheType", "onMediaStateChanged STATE_DOWNLOADED,"+(media instanceof  RemoteMedia));
            if (media != null && media instanceof RemoteMedia) {
                ((RemoteMedia) media).setState(18);
            }
        }
    }

    /**
     * A connector reporting new data queues a full rebuild pass.
     */
    @Override
    public void onDataChanged() {
        startService(new Intent(this, getClass()));
    }

    /**
     * Cache type 0 shows the clear-cache message; any other type shows the clear-all message.
     */
    @Override
    public void onCleanStarted(int cacheType) {
        String message;
        if (cacheType == 0) {
            message = getString(R.string.more_preferences_clear_cache_dialog);
        } else {
            message = getString(R.string.more_preferences_clear_all_dialog);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    }

    /**
     * Rebuilds the library, since cleaned files may have left it, and reports the freed size
     * formatted for display.
     */
    @Override
    public void onCleanFinished(int cacheType, long cleanSize) {
        refresh();
        String message = getString(R.string.more_preferences_clear_result,
                Formatter.formatFileSize(DataService.this, cleanSize));
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLowStorage(long availableBytes) {
        // Rounds the free space up to a whole multiple of 100 MB, e.g. 250 MB free gives 300 MB.
        long mb = (long) Math.ceil(availableBytes / 1024d / 1024d / 100d ) * 100 * 1024 * 1024;
        // Tapping opens WrapperActivity showing the preferences fragment. The fixed notification
        // id makes a later warning replace an earlier one, and auto-cancel dismisses it once
        // tapped.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent preferenceIntent = new Intent(this, WrapperActivity.class);
        preferenceIntent.setAction(Intent.ACTION_VIEW);
        preferenceIntent.putExtra(WrapperActivity.KEY_FRAGMENT_NAME, PreferencesWrapperFragment.class.getName());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, preferenceIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        String title = getString(R.string.notification_clean_title,
                Formatter.formatFileSize(DataService.this, mb));
        builder.setSmallIcon(R.drawable.ic_stat_noti_message)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(getString(R.string.notification_clean_summary))
                .setWhen(0)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        notificationManager.notify(R.id.notification_id_low_storage, builder.build());
    }

    /**
     * Drops the remote connection and its saved state, then rebuilds the library without remote
     * media.
     */
    @Override
    public void onUnAuthorized() {
        stopServer();
        refresh();
    }

    /**
     * Acts only while a remote connector is attached. The switch has only a default branch, so
     * every connected network type sends its type name as dimension 6; no active network sends
     * "Off".
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                RemoteDataConnector rdc = (RemoteDataConnector) getDataConnector(RemoteDataConnector.class.getName());
                if (rdc != null) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        rdc.setLocalNetworkOn(true);
                        switch (activeNetwork.getType()) {
                            default:
                                SparseArray<String> customDimensions = new SparseArray<>();
                                customDimensions.put(6, activeNetwork.getTypeName());
                                Analytics.sendCustomDimension(customDimensions);
                        }
                    } else {
                        rdc.setLocalNetworkOn(false);
                        SparseArray<String> customDimensions = new SparseArray<>();
                        customDimensions.put(6, "Off");
                        Analytics.sendCustomDimension(customDimensions);
                    }
                }
            }
        }
    };

    /**
     * Measures cached bytes per transfer: event 10 records the file hash and its current on-disk
     * size, and event 11 for the same hash adds the growth to the stored "dataUsage" total. Only
     * the last started hash is tracked, so an event 11 for another hash is ignored.
     */
    private ZCore.EventListener mDataUsageChecker = new ZCore.EventListener() {

        String startHash;
        long startSize;

        @Override
        public void onEvent(int event, String extra) {
            try {
                if (event == 10) {
                    JSONObject jRoot = new JSONObject(extra);
                    startHash = jRoot.getString("fileHash");
                    startSize = getCurrentSize(startHash);

                } else if (event == 11) {
                    JSONObject jRoot = new JSONObject(extra);
                    String hash = jRoot.getString("fileHash");
                    if (startHash.equals(hash)) {
                        Logger.d("dataUsage", "extra:" + extra);
                        long size = getCurrentSize(hash);
                        // The difference is added to the stored total even when it is zero or
                        // negative, but only a positive difference is reported.
                        long dataUsage = size - startSize;

                        SharedPreferences sp = getSharedPreferences("dataUsage", Context.MODE_PRIVATE);
                        long useTotal = sp.getLong("dataUsage", 0);

                        SharedPreferences.Editor edit = sp.edit();
                        edit.putLong("dataUsage", useTotal + dataUsage);
                        edit.commit();

                        Logger.d("dataUsage", "extra:" + extra);
                        String key = RemoteDataConnector.makeRemoteKey(jRoot.getLong("fileId"));
                        Media media = getMedia(key);
                        String label = "";
                        // Task type 0 is labeled Download and any other type Streaming; media that
                        // is not a Video, including unknown keys, counts as AUDIO.
                        if (jRoot.getInt("taskType") == 0) {
                            label = "Download";
                        } else {
                            label = "Streaming";
                        }
                        Action action = null;
                        if (media instanceof Video) {
                            action = Action.VIDEO;
                        } else {
                            action = Action.AUDIO;
                        }


                        if (dataUsage > 0) {

                            // Reported in whole kilobytes by integer division, so 5000 bytes is
                            // sent as 4.
                            Analytics.sendEvent(Category.DATA_TRANSFER
                                    , action
                                    , label
                                    , dataUsage / 1024);

                            Logger.d("dataUsage", "sendEvent:" + Category.DATA_TRANSFER
                                    + ", " + action + ", " + label + ", "  +(dataUsage / 1024));
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed event forgets the tracked transfer, so a later event 11 cannot pair
                // with stale start data.
                startHash = null;
                startSize = 0;
            }
        }

        // Sizes the folder at cache path, server id and hash; with no server id the size is 0.
        private long getCurrentSize(String hash) {
            long size = 0;
            if (RemoteDataConnector.sServerId == null) {
                size = 0;
            } else {
                String r = "%s/%s/%s";
                String contentPath = String.format(r, App.sCachePath, RemoteDataConnector.sServerId, hash);
                java.io.File file = new java.io.File(contentPath);

                size = getDirSize(file);
            }
            return size;
        }

        // Sums file lengths recursively; a path that is neither a file nor a directory, such as
        // one that does not exist, counts as 0.
        private long getDirSize(java.io.File file) {
            long size = 0;
            if (file.isFile()) {
                size = file.length();
            } else if (file.isDirectory()) {
                for (java.io.File sub : file.listFiles()) {
                    size += getDirSize(sub);
                }
            }
            return size;
        }
    };
}
