/*
 * Shows the user's playlists in a list, with header rows for creating a playlist and for opening
 * the now-playing queue, and routes taps to PlaylistChild, the playlist editor dialog or a delete
 * confirmation. The id list playListIdList is one object shared by the activity and its adapter;
 * it is refilled in place from listManager, and each row looks up its name and song count by id.
 * Service and list-manager broadcasts either redraw at once while the activity is resumed or set
 * contentState flags that onResume acts on and then clears. The editor and delete dialog fragments
 * call back into this activity, which then refreshes the adapter.
 */
package com.torbezo.zimly;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.torbezo.zimly.app.playlists.PlayListEditorDialog;
import com.torbezo.zimly.playlist.PlaylistDBManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * The volume handler is an anonymous inner Handler that holds a reference to this activity, which
 * is the case this lint suppression covers.
 */
@SuppressLint("HandlerLeak")
public class Playlists extends ZimlyActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener, PlayListEditorDialog.PlayListEditorListner {
    /**
     * Ids passed to showDialog and matched in onCreateDialog(int); they must stay distinct from
     * each other.
     */
    private static final int DIALOG_EMPTY_WARNING_MSG = 3;
    private static final int DIALOG_DUPLICATE_WARNING_MSG = 4;
    /**
     * Used as the group id of context menu items, so onContextItemSelected can tell the action
     * apart while the item id carries the row index.
     */
    private static final int MENU_DELETE = 0;
    private static final int MENU_CHANGE_NAME = 1;
    private static final String TAG = "Playlists";

    private long mLastClickTime = 0;

    private AudioManager mAudioManager;

    private boolean mDown = false;

    /**
     * Sentinel id placed at index 0 of the id list; it has no playlist behind it, so getView shows
     * the now-playing label for it.
     */
    private static final long PLAYLIST_NOWPLAYING = -1;

    /**
     * Shared with mAdapter and ConfirmDeleteDialog, and refilled in place by
     * listManager.playlistKeys, so the adapter sees each refill without being rebuilt.
     */
    private ArrayList<Long> playListIdList;
    private PlaylistAdapter mAdapter;
    private PlaylistDBManager mDBManager;
    private ListView lvList;


    private ImageButton btnHome;
    private RelativeLayout btnNowPlaying;

    private TextView listHeader;
    private ViewFlipper wrapperNowPlaying;

    /**
     * Cleared by the first long-press message (what 1 or 2) in mVolumeEventHandler and never set
     * back to true here.
     */
    private boolean isFirstVolumeLongPress = true;

    private RelativeLayout vgPlaylistCreate;

    /**
     * Adds two header rows from the same layout: the create row lands at list position 0 and the
     * now-playing row at position 1, which is the offset onItemClick and onCreateContextMenu
     * subtract. Headers go in during onCreate, before onResume calls setAdapter, since older
     * ListView versions only accept headers added before an adapter is set.
     */
    private void placePlaylistCreateButton() {
        this.vgPlaylistCreate = (RelativeLayout) View.inflate(this, R.layout.row_playlist_create, null);
        this.lvList.addHeaderView(this.vgPlaylistCreate);
        RelativeLayout nowPlayingHeader = (RelativeLayout)View.inflate(this, R.layout.row_playlist_create, null);
        ((TextView)nowPlayingHeader.findViewById(R.id.tv_playlist_create)).setText(R.string.nowplaying);
        this.lvList.addHeaderView(nowPlayingHeader);
    }

    /**
     * Adds the recent and favorite rows as headers; the field is overwritten, so afterwards it
     * holds only the favorite row.
     */
    private void placePlaylistSmartPlaylist() {
        this.vgPlaylistCreate = (RelativeLayout) View.inflate(this, R.layout.row_recent_playlist, null);
        this.lvList.addHeaderView(this.vgPlaylistCreate);
        this.vgPlaylistCreate = (RelativeLayout) View.inflate(this, R.layout.row_favorite_playlist, null);
        this.lvList.addHeaderView(this.vgPlaylistCreate);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listactivity);

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        playListIdList = new ArrayList<Long>();

        // playlistKeys fills the list first, then the sentinel is inserted in front, so for keys
        // [7, 9] the list becomes [-1, 7, 9].
        this.listManager.playlistKeys(playListIdList);
        playListIdList.add(0, PLAYLIST_NOWPLAYING);

        // The adapter is created here but is attached to the ListView only in onResume, when
        // content flag 256 is on.
        mAdapter = new PlaylistAdapter(this, R.layout.row_memberable, playListIdList);

        mDBManager = new PlaylistDBManager(this);
        // The database manager is opened once here, for the lifetime of the activity.
        mDBManager.open();

        lvList = (ListView)findViewById(R.id.list);
        placePlaylistCreateButton();
        lvList.setFastScrollEnabled(true);
        lvList.setOnItemClickListener(this);
        lvList.setDrawingCacheEnabled(true);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(lvList);

        this.btnHome = (ImageButton)findViewById(R.id.btn_header_home);
        this.btnNowPlaying = (RelativeLayout)findViewById(R.id.btn_header_now_playing);
        this.wrapperNowPlaying = (ViewFlipper)findViewById(R.id.wrapper_nowplaying);

        btnHome.setOnClickListener(this);
        btnNowPlaying.setOnClickListener(this);

        this.listHeader = (TextView)findViewById(R.id.tv_browse_header);
        this.listHeader.setText(R.string.header_playlist);

        mReceiver = new PlaylistReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
        filter.addAction("com.torbezo.zimly.action.LIST_MANAGER_EVENT");
        // Registered for both event actions here and unregistered in onDestroy, so the receiver
        // lives from creation to destruction, including while paused.
        registerReceiver(mReceiver, filter);
    }

    /**
     * Editor callback after a save; the new id is not needed because the refresh reloads every
     * key.
     */
    public void onCreatePlayList(PlayListEditorDialog dialog, long plId) {
        onUpdatePlayLists(dialog);
    }

    private static class ViewHolder {
        TextView tvName;
        TextView tvSongCount;
    }

    /**
     * Renders one row per playlist id and provides fast-scroll sections keyed by each name's
     * normalized first letter. Positions here count from the first adapter row; the ListView
     * header rows come before them.
     */
    private class PlaylistAdapter extends ArrayAdapter<Long> implements SectionIndexer {
        private Context mContext;
        private int mResId;
        private ArrayList<Long> mIds;

        private LayoutInflater mInflater;

        private Resources mResources;

        /**
         * Maps a first letter to the lowest row index whose name starts with it; keyList holds the
         * same letters in sorted order, as section titles.
         */
        private HashMap<String, Integer> alphaIndexer;
        private ArrayList<String> keyList;

        public PlaylistAdapter(Context context, int textViewResourceId,
                ArrayList<Long> ids) {
            super(context, textViewResourceId, ids);
            mContext = context;
            mResId = textViewResourceId;
            mIds = ids;

            this.mResources = Playlists.this.getResources();

            this.alphaIndexer = new HashMap<String, Integer>();
            keyList = new ArrayList<String>();

            this.mInflater = (LayoutInflater)
                    ((Activity)this.mContext).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Recycled row views keep their ViewHolder in the tag, so findViewById runs only when
            // a row is first inflated.
            ViewHolder holder;
            if (v == null) {
                v = mInflater.inflate(mResId, null);
                holder = new ViewHolder();
                holder.tvName = (TextView)v.findViewById(R.id.tv_name);
                holder.tvSongCount = (TextView)v.findViewById(R.id.tv_song_count);
                v.setTag(holder);
            } else {
                holder = (ViewHolder)v.getTag();
            }

            UtilsAndConstants.alternateBackgroundColorForRows(v, position);

            long id = mIds.get(position);
            ListManager.Memberable item = Playlists.this.listManager.getPlaylist(id);
            // A stored playlist gets its name and a pluralized count, for example 1 giving the
            // singular form and 3 the plural form of R.plurals.song.
            if ( item != null ) {
                int songCount = item.getSongCount();
                String songCountText = mResources.getQuantityString(
                        R.plurals.song, songCount, songCount);
                holder.tvName.setText(item.name);

                holder.tvSongCount.setText(songCountText);
            }
            else if ( id == PLAYLIST_NOWPLAYING ) {
                holder.tvName.setText(getString(R.string.nowplaying));
            }

            return v;
        }

        /**
         * The shared id list is refilled in place from listManager first, and the base
         * notification then runs on the refilled rows.
         */
        @Override
        public void notifyDataSetChanged() {
            listManager.playlistKeys(playListIdList);
            super.notifyDataSetChanged();
        }

        @Override
        public int getPositionForSection(int section) {
            // The section index is a position in the sorted keyList; the letter found there is
            // looked up in alphaIndexer to get the first row for that letter.
            String letter = keyList.get(section);
            return this.alphaIndexer.get(letter);
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;//not used now
        }

        @Override
        public Object[] getSections() {
            return keyList.toArray();
        }

        /**
         * Rebuilds the letter index from the current ids; onResume calls it right before attaching
         * the adapter.
         */
        public void makeIndexer() {
            int size = mIds.size();
            String name;
            alphaIndexer.clear();

            // Walking from the end lets earlier rows overwrite later ones for the same letter, so
            // the lowest index wins; with "Apple" at 1 and "Avocado" at 3, i=3 stores A→3 and then
            // i=1 replaces it with A→1.
            for ( int i = size - 1; i >= 0; i-- ) {
                long id = mIds.get(i);
                ListManager.Memberable item = Playlists.this.listManager.getPlaylist(id);
                name = item.name;
                String firstLetter = UtilsAndConstants.normalizeFirstLetter(name);
                alphaIndexer.put(firstLetter, i);
            }

            // The keys are copied out of the HashMap and sorted, since the map's own order is
            // arbitrary.
            this.keyList.clear();
            this.keyList.addAll(alphaIndexer.keySet());
            Collections.sort(keyList);
        }
    }


    @Override
    public void onDetachedFromWindow() {
        // If the base call throws IllegalArgumentException, the flipper is fetched again and
        // stopped, so it does not keep flipping after the window is gone.
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException ex) {
            this.wrapperNowPlaying = (ViewFlipper)findViewById(R.id.wrapper_nowplaying);
            if (this.wrapperNowPlaying != null) this.wrapperNowPlaying.stopFlipping();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Each contentState flag tested below is cleared once handled, so a pending refresh runs
        // only once per change.
        ZimlyLog.d(TAG, "onResume");

        // Flag 256 reloads the keys, rebuilds the letter index and sets the adapter again.
        if( this.contentState.isOn(256) ) {
            ZimlyLog.d(TAG, "refresh-content");
            this.listManager.playlistKeys(playListIdList);
            this.mAdapter.makeIndexer();
            this.lvList.setAdapter(mAdapter);
            this.contentState.set(256, false);
        }

        // Flag 1 only asks the adapter to refill and redraw its rows.
        if ( this.contentState.isOn(1) ) {
            ZimlyLog.d(TAG, "refresh-list");
            mAdapter.notifyDataSetChanged();
            this.contentState.set(1, false);
        }

        if( this.contentState.isOn(2) ) {
            ZimlyLog.d(TAG, "refresh-now-playing");
            UtilsAndConstants.setNowPlayingIndicator(this.wrapperNowPlaying);
            this.contentState.set(2, false);
        }

        // The base onResume runs after the pending refreshes.
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Error 0 shows the empty-name warning and error 1 the duplicate-name warning; any other code
     * is ignored.
     */
    public void onPlayListEditorError(PlayListEditorDialog dialog, int errorType) {
        switch (errorType) {
            case 0:
                // showDialog creates the dialog through onCreateDialog(int) the first time it is
                // shown and reuses it after that.
                showDialog(Playlists.DIALOG_EMPTY_WARNING_MSG);
                break;
            case 1:
                showDialog(Playlists.DIALOG_DUPLICATE_WARNING_MSG);
                break;
            default:
                break;
        }
    }

    /**
     * Callback from the editor after a change; goes through the adapter's override, which reloads
     * the keys first.
     */
    public void onUpdatePlayLists(PlayListEditorDialog dialog) {
        mAdapter.notifyDataSetChanged();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_home:
                UtilsAndConstants.startMainFromHeaderHomeButton(this);
                break;

            case R.id.btn_header_now_playing:
                UtilsAndConstants.startAudioPlayerFromHeaderNowPlayingButton(this);
                break;
        }
    }

    /**
     * Positions count the two header rows: 0 opens the editor for a new playlist, 1 opens the
     * now-playing queue, and position p from 2 up reads playListIdList at p-2, so position 3 gives
     * headerComp 2, playListId 1 and the id at index 1.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        int headerComp = position - 1;

        if (position == 0) {
            // Playlist Button.
            this.showPlaylistEditor(-1L);
        }
        else{
            int playListId = headerComp-1;
            if (headerComp == 0){
                Intent intent = new Intent(this, PlaylistChild.class);
                intent.setAction("ACTION_NOW_PLAYING");
                startActivity(intent);
            }
            else{
                long bucketId = playListIdList.get(playListId);
                Intent intent = new Intent(this, PlaylistChild.class);
                intent.putExtra("playlistid", bucketId);
                startActivity(intent);
            }
        }
    }

    /**
     * -1 asks the editor for a new playlist; the fragment tag includes the id, so editing playlist
     * 7 uses tag "PlayListEditor7".
     */
    private void showPlaylistEditor(long plid) {
        PlayListEditorDialog editor = PlayListEditorDialog.newInstance(plid, this);
        editor.show(this.getSupportFragmentManager(), "PlayListEditor"+plid);
        ZimlyLog.d("PlayListTest", "DialogFragment tag is PlayListEditor"+plid);
    }

    private void showDeleteConfirmDialog(long plid) {
        ConfirmDeleteDialog confirm = ConfirmDeleteDialog.newInstance(plid);
        confirm.show(this.getSupportFragmentManager(), "ConfirmDelete"+plid);
    }

    /**
     * Asks for confirmation before deleting one playlist, whose id comes in through the fragment
     * arguments so it survives fragment re-creation.
     */
    public static final class ConfirmDeleteDialog extends DialogFragment
            implements DialogInterface.OnClickListener {
        public static final long SELECTED_NEW = -1;
        public static final String SELECTED_PLAY_LIST = "SELECTED_PLAY_LIST";

        /**
         * Holds -1 until onCreateDialog reads the id from the arguments.
         */
        private long mSelectedPlayList = ConfirmDeleteDialog.SELECTED_NEW;

        public static ConfirmDeleteDialog newInstance(long selected) {
            ConfirmDeleteDialog newDialog = new ConfirmDeleteDialog();
            Bundle args = new Bundle();
            args.putLong(ConfirmDeleteDialog.SELECTED_PLAY_LIST, selected);
            newDialog.setArguments(args);
            return newDialog;
        }

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    ListManager listManager = ListManager.getInstance(getActivity());
                    // The parent list is changed only if ListManager reports that the delete
                    // succeeded.
                    boolean result = listManager.deletePlaylist(mSelectedPlayList);
                    if (result) {
                        Playlists parent = (Playlists)this.getActivity();
                        // The long id is boxed to Long, so this is remove(Object) and drops the
                        // entry equal to the id, not the entry at that index.
                        parent.playListIdList.remove(mSelectedPlayList);
                        parent.mAdapter.notifyDataSetChanged();
                    }
                    break;
                }

                default:
                    break;
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mSelectedPlayList = this.getArguments().getLong(SELECTED_PLAY_LIST);

            String confirmMessage;
            // Math.random() is in [0, 1), so the product truncates to 0..5, one index for each of
            // the six messages below.
            int r_rand_delete_message = (int)(Math.random() * 6);
            final int[] playlist_message = new int[] {
                R.string.alert_playlist_deleted_01,
                R.string.alert_playlist_deleted_02,
                R.string.alert_playlist_deleted_03,
                R.string.alert_playlist_deleted_04,
                R.string.alert_playlist_deleted_05,
                R.string.alert_playlist_deleted_06

            };

            //中文刪除提示
            if ( Locale.getDefault().getLanguage().toUpperCase().equals("ZH") ) {
                // For a Chinese locale the text is one of six fixed messages chosen at random and
                // does not include the playlist name.
                confirmMessage = getString(playlist_message[r_rand_delete_message]);
            } else {

                ListManager listManager = ListManager.getInstance(getActivity());
                ListManager.Memberable playList = listManager.getPlaylist(mSelectedPlayList);
                // Elsewhere the "{name}" placeholder in the resource text is replaced with the
                // playlist's name.
                confirmMessage = getString(R.string.dialog_confirm_delete).replace("{name}", playList.name);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(confirmMessage);
            // Both buttons use this fragment as listener; onClick acts only on the positive
            // button.
            builder.setPositiveButton(getString(R.string.dialog_confirm_delete_yes), this);
            builder.setNegativeButton(getString(R.string.dialog_confirm_delete_no), this);
            return builder.create();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_browse_list, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Quit starts the Finalizing screen and finishes this activity.
            case R.id.quit:
                intent = new Intent(this, Finalizing.class);
                startActivity(intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only rows from position 2 up, after the two header rows, get a menu; pos is the adapter
        // index, so the menu title is the name of the playlist in that row.
        if (info.position >= 2) {
            int pos = info.position - 2;
            ListManager.Memberable list = this.listManager.getPlaylist(mAdapter.getItem(pos));
            menu.setHeaderTitle(list.name);
            // The adapter index is stored as the item id and the action as the group id.
            menu.add(MENU_CHANGE_NAME, pos, 0, R.string.change_name);
            menu.add(MENU_DELETE, pos, 0, R.string.delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        int itemPos = item.getItemId();
        // The item id is an adapter index, and the adapter shares playListIdList, so it maps
        // straight back to the playlist id.
        long plId = playListIdList.get(itemPos);

        switch (item.getGroupId()) {
            case MENU_DELETE:
                this.showDeleteConfirmDialog(plId);
                break;

            case MENU_CHANGE_NAME:
                this.showPlaylistEditor(plId);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Builds the two warning dialogs requested by onPlayListEditorError; both buttons only close
     * the dialog, and an unknown id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_EMPTY_WARNING_MSG:
            dialog = new AlertDialog.Builder(Playlists.this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.alert_playlist_warning_empty)
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            break;
        case DIALOG_DUPLICATE_WARNING_MSG:
            dialog = new AlertDialog.Builder(Playlists.this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.alert_playlist_warning_duplicate)
                    .setPositiveButton(R.string.dialog_delete_confirm_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).create();
            break;
        }
        return dialog;
    }

    private void playNext() {
        this.mAudioService.playNext();
    }

    private void playPrev() {
    }

    /**
     * Message 0 clears handledVolumeEvent; 1 and 2 mark the event handled, clear the
     * first-long-press flag and skip to the next or previous track.
     */
    private Handler mVolumeEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Playlists.this.handledVolumeEvent = false;
                    break;
                case 1:
                    Playlists.this.handledVolumeEvent = true;
                    if (isFirstVolumeLongPress) {
                        isFirstVolumeLongPress = false;
                    }
                    Playlists.this.playNext();
                    break;
                case 2:
                    Playlists.this.handledVolumeEvent = true;
                    if (isFirstVolumeLongPress) {
                        isFirstVolumeLongPress = false;
                    }
                    Playlists.this.playPrev();
                    break;
                default:
                    break;
            }
        }
    };

    private boolean handledVolumeEvent = false;

    private BroadcastReceiver mReceiver;

    /**
     * Missing event types default to -1, which matches no case in either handler below.
     */
    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torbezo.zimly.action.SERVICE_EVENT".equals(action)) {
                int eventType = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
                Playlists.this.onServiceEventOccured(eventType);
            }
            else if ( "com.torbezo.zimly.action.LIST_MANAGER_EVENT".equals(action) ) {
                int eventType = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
                // getLongArrayExtra returns null when the option extra is absent.
                long[] option = intent.getLongArrayExtra("com.torbezo.zimly.extra.EVENT_OPTION");
                Playlists.this.onListEventOccured(eventType, option);
            }
        }
    }; //PlaylistReceiver

    /**
     * Events 1–4 redraw the now-playing indicator at once if activity flag 4 is on, or else set
     * content flag 2 so onResume redraws it; event 5 sets flag 512 only while flag 4 is off.
     */
    public void onServiceEventOccured(int event) {
        boolean isOnResume = this.activityState.isOn(4);
        switch (event) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (isOnResume) { //Redrawing
                    UtilsAndConstants.setNowPlayingIndicator(this.wrapperNowPlaying);
                }
                else {
                    this.contentState.set(2, true);
                }
                break;

            case 5:
                if ( !isOnResume ) {
                    this.contentState.set(512, true);
                }
                break;
        }
    }

    /**
     * Events 0 and 3 set content flag 511 whatever the activity state; events 4, 5 and 6 set flag
     * 257 only while activity flag 4 is off.
     */
    public void onListEventOccured(int event, long[] option) {
        boolean isOnResume = this.activityState.isOn(4);
        switch ( event ) {
            case 0:
                ZimlyLog.d(TAG, "creat-playlist-event");
                this.contentState.set(511, true);
                break;

            case 3:
                ZimlyLog.d(TAG, "add-song-playlist");
                this.contentState.set(511, true);
                break;

            case 4:
                ZimlyLog.d(TAG, "remove");
                if ( !isOnResume ) {
                    this.contentState.set(257, true);
                }
                break;

            case 5:
                ZimlyLog.d(TAG, "delete");
                if ( !isOnResume ) {
                    this.contentState.set(257, true);
                }
                break;

            case 6:
                if ( !isOnResume ) {
                    this.contentState.set(257, true);
                }
                break;
        }
    }
}
