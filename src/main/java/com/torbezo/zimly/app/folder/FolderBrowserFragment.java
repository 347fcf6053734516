/*
 * Browses the folders under external storage, listing subfolders first and then media files by
 * name, and starts playback when a song or video is tapped. The fragment adds a header row that
 * shows the current path and serves as the way up. It then hands both the rows and the item clicks
 * to FolderAdapter. The adapter owns the current directory; setCurrentDirectory refills the rows,
 * re-sorts them and rebuilds the song and video id lists used as playlists. moveUp simulates a tap
 * on the header, so going up follows the same path as a user tap.
 */
package com.torbezo.zimly.app.folder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torbezo.swplayer.NomadSWPlayerActivity;
import com.tortetro.zimly.ui.playback.AudioPlayback;
import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.R;
import com.torbezo.zimly.UtilsAndConstants;
import com.torbezo.zimly.files.AbstractZimlyFile;
import com.torbezo.zimly.files.SongFile;
import com.torbezo.zimly.files.VideoFile;
import com.torbezo.zimly.files.ZimlyDirectory;
import com.torbezo.zimly.service.AudioService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FolderBrowserFragment extends ListFragment {
    FolderAdapter mAdapter;

    /**
     * Returns false at the external storage root or when there is no parent, so the caller can
     * fall back to its own back handling. The click on row 0 reaches onItemClick, which turns it
     * into position -1.
     */
    public boolean moveUp() {
        if (mAdapter.hasParentDirectory()
                && !FolderAdapter.EXTERNAL_STORAGE.equals(mAdapter.mCurrentDirectory.getAbsolutePath())) {
            getListView().performItemClick(getListView(), 0, getListView().getItemIdAtPosition(0));
            return true;
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListManager lManager = ListManager.getInstance(getActivity().getApplicationContext());
        ZimlyDirectory rootDir = lManager.getDirectory(null);

        // The browser is built only when the external storage root can be reached in the directory
        // tree.
        if (rootDir.moveTo(FolderAdapter.EXTERNAL_STORAGE) != null) {
            mAdapter = new FolderAdapter(getActivity(), rootDir);

            ListView lv = getListView();
            lv.setSelector(R.drawable.bg_list_selector);

            View upwardHeader = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.row_memberable, lv, false);
            ((TextView) upwardHeader.findViewById(R.id.tv_name)).setText(FolderAdapter.EXTERNAL_STORAGE);

            // The adapter is cleared before addHeaderView because older platforms accept header
            // views only while no adapter is set.
            setListAdapter(null);
            lv.addHeaderView(upwardHeader);
            mAdapter.setUpwardHeader(upwardHeader);
            setListAdapter(mAdapter);
            // The adapter handles clicks itself, and the positions it receives count the header
            // row.
            lv.setOnItemClickListener(mAdapter);

            lv.setDrawingCacheEnabled(true);
        }
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvCount;
        TextView tvFolder;
    }

    //implementation for SectionIndexer
    public static class FolderAdapter extends ArrayAdapter<AbstractZimlyFile> implements SectionIndexer, AdapterView.OnItemClickListener {
        private final static int RESOURCE_ID = R.layout.row_memberable;
        /**
         * Compared with directories' absolute paths, so its trailing slash has to match the form
         * those paths take.
         */
        private final static String EXTERNAL_STORAGE =
                Environment.getExternalStorageDirectory().toString() + "/";
        private ZimlyDirectory mCurrentDirectory;
        private HashMap<String, Integer> mNameIndexer;
        private ArrayList<String> keyList;
        private LayoutInflater mInflater;
        /**
         * Ids of the songs and videos in the current directory, in display order, handed to the
         * players as playlists.
         */
        private List<Long> mSongIdList;
        private List<Long> mVideoIdList;
        // for Audio Service call during onItemClickListener
        private AudioService audioService;
        private View mUpwardHeader;

        public FolderAdapter(Context context, ZimlyDirectory dir) {
            // Always starts at the external storage root, whatever directory is passed in.
            super(context, RESOURCE_ID, dir.moveTo(EXTERNAL_STORAGE).getFiles());
            // Field initializers run right after super(), so comparator is already set here.
            sort(comparator);

            mCurrentDirectory = dir.moveTo(EXTERNAL_STORAGE);
            mNameIndexer = new HashMap<String, Integer>();
            keyList = new ArrayList<String>();
            mInflater = (LayoutInflater) ((Activity) context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            audioService = AudioService.getInstance();
            mSongIdList = new ArrayList<Long>();
            mVideoIdList = new ArrayList<Long>();
            makePlaylist();
        }

        // directories first, then by name
        private Comparator<AbstractZimlyFile> comparator = new Comparator<AbstractZimlyFile>() {
            @Override
            public int compare(AbstractZimlyFile lhs, AbstractZimlyFile rhs) {
                int result;

                if ("FILE_TYPE_DIRECTORY".equals(lhs.getTypeId())
                        && "FILE_TYPE_DIRECTORY".equals(rhs.getTypeId())) {
                    String f1 = lhs.getName();
                    String f2 = rhs.getName();
                    result = f1.compareTo(f2);
                } else if ("FILE_TYPE_DIRECTORY".equals(lhs.getTypeId())) {
                    result = -1;
                } else if ("FILE_TYPE_DIRECTORY".equals(rhs.getTypeId())) {
                    result = 1;
                } else {
                    String f1 = lhs.getName();
                    String f2 = rhs.getName();
                    result = f1.compareTo(f2);
                }
                return result;
            }
        };

        @Override
        public long getItemId(int position) {
            AbstractZimlyFile file = getItem(position);
            long itemId;

            // Songs return their song id so onItemClick can find it in mSongIdList; every other
            // row returns -1, which onItemClick treats as not a song.
            if (!"FILE_TYPE_SONG".equals(file.getTypeId())) {
                itemId = -1;
            } else {
                SongFile songfile = (SongFile) file;
                itemId = songfile.getSong().id;
            }

            return itemId;
        }

        public String getPath() {
            return mCurrentDirectory.getAbsolutePath();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;

            if (v == null) {
                v = mInflater.inflate(R.layout.row_memberable, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) v.findViewById(R.id.tv_name);
                holder.tvCount = (TextView) v.findViewById(R.id.tv_song_count);
                holder.tvFolder = (TextView) v.findViewById(R.id.tv_song_folder);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Applied to every bound row, recycled or new, so the alternating colours follow the
            // position.
            UtilsAndConstants.alternateBackgroundColorForRows(v, position);

            AbstractZimlyFile item = getItem(position);

            if (item == null) {
                return null;
            }

            if (item.getTypeId().equals("FILE_TYPE_DIRECTORY")) {
                holder.tvName.setText(item.getName());

                ZimlyDirectory dir = (ZimlyDirectory) item;

                // Both counts are worked out again each time a folder row is bound.
                int songCnt = SongFile.songsInDirectory(dir, true).size();
                int vidCnt = VideoFile.videosInDirectory(dir, true).size();

                holder.tvCount.setText(String.format("Songs:%d, Videos:%d", songCnt, vidCnt));
            } else if ("FILE_TYPE_SONG".equals(item.getTypeId())) {
                holder.tvName.setText(item.getName());
                holder.tvCount.setText("Song");
            } else {
                holder.tvName.setText(item.getName());
                holder.tvCount.setText("Video");
            }

            // A recycled row may still carry folder text from an earlier binding.
            holder.tvFolder.setText(""); // reset

            return v;
        }

        @Override
        public int getPositionForSection(int section) {
            String letter = keyList.get(section);
            return mNameIndexer.get(letter);
        }

        @Override
        public int getSectionForPosition(int position) {
            int s = 0;
            return s;
        }

        @Override
        public Object[] getSections() {
            return keyList.toArray();
        }

        public boolean hasParentDirectory() {
            return mCurrentDirectory != null
                    && mCurrentDirectory.getParent() != null;
        }

        /**
         * Must run after the rows are sorted so that playlist order matches display order.
         */
        private final void makePlaylist() {
            mSongIdList.clear();
            mVideoIdList.clear();

            int size = getCount();
            for (int i = 0; i < size; i++) {
                AbstractZimlyFile f = getItem(i);
                if ("FILE_TYPE_SONG".equals(f.getTypeId())) {
                    SongFile sf = (SongFile) f;
                    mSongIdList.add(sf.getSong().id);
                } // end if
                if ("FILE_TYPE_VIDEO".equals(f.getTypeId())) {
                    VideoFile vf = (VideoFile) f;
                    mVideoIdList.add(vf.getVideo().id);
                } // end if
            } // end for
        } // end makePlaylist

        // section index is not built
        public void makeIndexer() {
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            makeIndexer();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Row 0 is the header, so a header tap becomes -1 and the first file becomes 0.
            position--; // the upward header occupies row 0

            if (position == -1) {
                if ((mCurrentDirectory.getParent() != null) && (!mCurrentDirectory.getAbsolutePath().equals(EXTERNAL_STORAGE))) {
                    setCurrentDirectory(mCurrentDirectory.getParent()); // never go above external storage
                }
            } else {
                AbstractZimlyFile file = getItem(position);
                String type = file.getTypeId();
                if (type == "FILE_TYPE_DIRECTORY") {
                    this.setCurrentDirectory((ZimlyDirectory) file);
                } else if (type == "FILE_TYPE_SONG") {
                    // The playlist is the whole folder's songs, starting at the clicked one. play
                    // is called only when the clicked song is not already current, so tapping the
                    // playing song just opens the player. After setPlayList, the index is read
                    // back from the service before playing.
                    if (id != -1) {
                        int mode = audioService.getPlayerMode();
                        int songIndex = mSongIdList.indexOf(id);
                        long currentSongId = audioService.getCurrentSongId();
                        boolean songChanged = (id != currentSongId);
                        audioService.setMode(mode);
                        audioService.setPlayList(mSongIdList, songIndex);
                        if (songChanged) {
                            songIndex = audioService.getSongIndex(id);
                            audioService.play(songIndex);
                        }
                        Intent intent = new Intent(getContext(),
                                AudioPlayback.class);
                        getContext().startActivity(intent);
                    }
                } else if ("FILE_TYPE_VIDEO".equals(type)) {
                    // Audio is paused so it does not play over the video.
                    AudioService service = AudioService.getInstance();
                    service.pause();

                    // All video ids in the folder go to the player, with the clicked video's index
                    // among them as the start.
                    int cachedSize = mVideoIdList.size();
                    long[] videoIds = new long[cachedSize];
                    for (int i = 0; i < cachedSize; i++) {
                        videoIds[i] = mVideoIdList.get(i);
                    }

                    Intent intent = new Intent(getContext(), NomadSWPlayerActivity.class);
                    // Example: with video ids 11, 42 and 7 and a tap on 42, the player gets
                    // itemPosition 1 and the array {11, 42, 7}.
                    intent.putExtra("itemPosition", mVideoIdList.indexOf(((VideoFile) file).getVideo().id));
                    intent.putExtra("EXTRA_VIDEO_ID", videoIds);
                    getContext().startActivity(intent);
                }
            }
        }

        /**
         * Replaces all rows, then sorts them and rebuilds the playlists before the redraw. The
         * header then shows the current path, with ".." added except at the external storage root.
         * setUpwardHeader must have been called before the first call.
         */
        public void setCurrentDirectory(ZimlyDirectory dir) {
            this.clear();
            mCurrentDirectory = dir;
            List<AbstractZimlyFile> files = dir.getFiles();
            for (AbstractZimlyFile f : files) {
                this.add(f);
            }

            sort(comparator);
            makePlaylist();
            notifyDataSetChanged();

            String parentDir = mCurrentDirectory.getAbsolutePath();
            if (!mCurrentDirectory.getAbsolutePath().equals(EXTERNAL_STORAGE)) {
                parentDir += "..";
            }

            ((TextView) mUpwardHeader.findViewById(R.id.tv_name)).setText(parentDir);
        }

        public void setUpwardHeader(View view) {
            mUpwardHeader = view;
        }
    }
}
