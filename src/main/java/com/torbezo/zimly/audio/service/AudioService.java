/*
 * Plays a queue of song ids through one MediaPlayer, as both a started and a bound service.
 * onCreate restores the queue, shuffle order, indexes and resume position from preferences. An
 * ACTION_PLAY start command can replace them, turn on shuffle and prepare a track. prepare loads a
 * file synchronously, onPrepared seeks and starts playback, and onCompletion moves on according to
 * playMode. playingIndex, shuffleIndex and shuffleIndexes are shared by the navigation methods,
 * and prepare always updates playingIndex.
 */
package com.torbezo.zimly.audio.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.App;
import com.torbezo.zimly.ListManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Several EXTRA_ keys also serve as the preference keys read in onCreate.
     */
    public static final String ACTION_PLAY = AudioService.class.getName() + ".ACTION_PLAY";
    public static final String EXTRA_PLAYING_QUEUE = AudioService.class.getName() + ".EXTRA_PLAYING_QUEUE";
    public static final String EXTRA_PLAYING_INDEX = AudioService.class.getName() + ".EXTRA_PLAYING_INDEX";
    public static final String EXTRA_PLAYING_POSITION = AudioService.class.getName() + ".EXTRA_PLAYING_POSITION";

    public static final String EXTRA_SHUFFLE_INDEXES = AudioService.class.getName() + ".EXTRA_SHUFFLE_INDEXES";
    public static final String EXTRA_SHUFFLE_INDEX = AudioService.class.getName() + ".EXTRA_SHUFFLE_INDEX";
    public static final String EXTRA_PLAY_MODE = AudioService.class.getName() + ".EXTRA_PLAY_MODE";

    /**
     * Bit flags combined in playMode and tested by isModeOn: repeat-one is 1, repeat-all is 2 and
     * shuffle is 16.
     */
    private static final int MODE_NONE = 0, MODE_REPEAT_ONE = 1, MODE_REPEAT_ALL = 1 << 1, MODE_SHUFFLE = 1 << 4;

    private final IBinder binder = new LocalBinder();

    private MediaPlayer mediaPlayer;
    private boolean isPlaying;

    /**
     * shuffleIndexes is an ordering of queue positions, and shuffleIndex is the current place in
     * that ordering.
     */
    private ArrayList<Long> playingQueue;
    private ArrayList<Integer> shuffleIndexes;
    private int shuffleIndex;
    private int playingIndex;
    private int playingPosition;
    private int playMode;

    private PrefsManager prfs;

    /**
     * Returned from onBind, so a client in the same process can call playNext, playPrev and the
     * queue methods directly.
     */
    public class LocalBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // starting..
        isPlaying = false;

        App app = (App) getApplication();
        prfs = app.getPrefsManager();
        // get playing queue
        playingQueue = new ArrayList<Long>();
        shuffleIndexes = new ArrayList<Integer>();
        mediaPlayer = new MediaPlayer();
        StringTokenizer st;
        // Parses the format written by saveSerializedList: "5;9;12" becomes ids 5, 9 and 12. A
        // missing key leaves the list empty.
        String serializedString = prfs.getString(EXTRA_PLAYING_QUEUE, null);
        if (serializedString != null) {
            st = new StringTokenizer(serializedString, ";");
            while (st.hasMoreTokens()) {
                playingQueue.add(Long.parseLong(st.nextToken()));
            }
        }
        serializedString = prfs.getString(EXTRA_SHUFFLE_INDEXES, null);
        if (serializedString != null){
            st = new StringTokenizer(serializedString, ";");
            while (st.hasMoreTokens()){
                shuffleIndexes.add(Integer.parseInt(st.nextToken()));
            }
        }

        playingIndex = prfs.getInt(EXTRA_PLAYING_INDEX, 0);
        shuffleIndex = prfs.getInt(EXTRA_SHUFFLE_INDEX, 0);
        playingPosition = prfs.getInt(EXTRA_PLAYING_POSITION, 0);

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Each extra is optional. A missing queue or a value of -1 keeps the current state, so an
        // intent carrying only a position restarts the current track at that offset.
        if (ACTION_PLAY.equals(intent.getAction())) {
            long[] queue = intent.getLongArrayExtra(EXTRA_PLAYING_QUEUE);
            if (queue != null) {
                playingQueue.clear();
                for (long id : queue) {
                    playingQueue.add(id);
                }
            }
            int index = intent.getIntExtra(EXTRA_PLAYING_INDEX, -1);
            if (index > -1) {
                playingIndex = index;
            }
            int position = intent.getIntExtra(EXTRA_PLAYING_POSITION, -1);
            if (position > -1) {
                playingPosition = position;
            }
            // The mode extra must equal MODE_SHUFFLE exactly.
            if (intent.getIntExtra(EXTRA_PLAY_MODE, MODE_NONE) == MODE_SHUFFLE){
                playMode |= MODE_SHUFFLE;
                shuffle();
            }

            if (playingQueue.size() == 0) return Service.START_NOT_STICKY;
            prepare(playingIndex);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion, so a track that fails moves
        // playback on to the next one.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat-one replays playingIndex from the beginning; onPrepared has reset playingPosition.
        if (isModeOn(MODE_REPEAT_ONE)){
            prepare(playingIndex);
        } else {
            playNext();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The resume position applies once; later tracks start from the beginning.
        mp.seekTo(playingPosition);
        playingPosition = 0;
        mp.start();
    }

    private boolean isModeOn(int mode) {
        return (playMode & mode) == mode;
    }

    /**
     * In shuffle mode, walks shuffleIndexes and prepares the queue position stored there;
     * otherwise walks the queue in order. At the end, repeat-all wraps to the start; without it,
     * the service stops.
     */
    public void playNext() {
        if (isModeOn(MODE_SHUFFLE)){
            if (shuffleIndex < shuffleIndexes.size() -1){
                shuffleIndex++;
                prepare(shuffleIndexes.get(shuffleIndex));
            } else {
                if (isModeOn(MODE_REPEAT_ALL)){
                    shuffleIndex = 0;
                    prepare(shuffleIndexes.get(shuffleIndex));
                } else {
                    stop();
                }
            }
        } else {
            if (playingIndex < playingQueue.size() - 1) {
                playingIndex++;
                prepare(playingIndex);
            } else {
                if (isModeOn(MODE_REPEAT_ALL)) {
                    playingIndex = 0;
                    prepare(playingIndex);
                } else {
                    stop();
                }
            }
        }
    }

    /**
     * At the start of the order without repeat-all, nothing happens and the current track keeps
     * playing.
     */
    public void playPrev() {
        // more than 5 seconds in: restart the current track
        if (mediaPlayer.getCurrentPosition() > 5000) {
            mediaPlayer.seekTo(0);
        } else {
            if (isModeOn(MODE_SHUFFLE)){
                if (shuffleIndex > 0) {
                    shuffleIndex--;
                    prepare(shuffleIndexes.get(shuffleIndex));
                } else {
                    if (isModeOn(MODE_REPEAT_ALL)) {
                        shuffleIndex = shuffleIndexes.size() - 1;
                        prepare(shuffleIndexes.get(shuffleIndex));
                    }
                }
            } else {
                if (playingIndex > 0) {
                    playingIndex--;
                    prepare(playingIndex);
                } else {
                    if (isModeOn(MODE_REPEAT_ALL)) {
                        playingIndex = playingQueue.size() - 1;
                        prepare(playingIndex);
                    }

                }
            }
        }
    }

    /**
     * index must lie within playingQueue, or get throws. Setup errors are only printed, which
     * leaves the player reset with no source. Playback is started in onPrepared, not here.
     */
    private void prepare(int index) {
        playingIndex = index;

        Long id = playingQueue.get(index);
        ListManager.Song song = App.listManager.getSong(id);
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(song.pathname);
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pausing before stopSelf silences audio at once; the player is released in onDestroy.
     */
    private void stop() {
        mediaPlayer.pause();
        stopSelf();
    }

    /**
     * Resets the shuffle order to 0..n-1 but saves only the queue.
     */
    public void setPlayingQueue(long[] queue, int index) {
        playingIndex = index;
        playingQueue.clear();
        shuffleIndexes.clear();
        for (int i=0;i<queue.length;i++){
            playingQueue.add(queue[i]);
            shuffleIndexes.add(i);
        }
        saveSerializedList(playingQueue, EXTRA_PLAYING_QUEUE);
    }
    /**
     * The new position goes to the end of the shuffle order, so in shuffle mode the added song
     * plays last. With a queue of 3, position 3 is appended.
     */
    public void addToPlayingQueue(long id) {
        playingQueue.add(id);
        shuffleIndexes.add(playingQueue.size() - 1);
        saveSerializedList(playingQueue, EXTRA_PLAYING_QUEUE);
        saveSerializedList(shuffleIndexes, EXTRA_SHUFFLE_INDEXES);
    }

    public void shuffle(){
        // A size mismatch, such as a restored queue without a matching saved order, rebuilds the
        // order 0..n-1 before shuffling.
        if (shuffleIndexes.size() != playingQueue.size()) {
            shuffleIndexes.clear();
            for (int i = 0; i < playingQueue.size(); i++) {
                shuffleIndexes.add(i);
            }
        }
        if (shuffleIndexes.isEmpty()) return;
        Collections.shuffle(shuffleIndexes);
        // move the currently playing track to the front of the shuffled order
        int index = shuffleIndexes.indexOf(Integer.valueOf(playingIndex));
        // Example: with the shuffled order [2, 0, 3, 1] and playingIndex 3, index is 2 and tmp is
        // 2, giving [3, 0, 2, 1].
        int tmp = shuffleIndexes.get(0);
        shuffleIndexes.set(0, playingIndex);
        shuffleIndexes.set(index, tmp);
        shuffleIndex = 0;
        saveSerializedList(shuffleIndexes, EXTRA_SHUFFLE_INDEXES);
    }

    /**
     * Joins the values with ';', and substring drops the leading separator: [5, 9, 12] becomes
     * "5;9;12". An empty list writes nothing, so the stored value stays as it was.
     */
    private void saveSerializedList(ArrayList<? extends Object> list, String key) {
        if (list.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (Object value : list) {
                sb.append(';');
                sb.append(String.valueOf(value));
            }
            prfs.set(key, sb.substring(1));
        }
    }

}
