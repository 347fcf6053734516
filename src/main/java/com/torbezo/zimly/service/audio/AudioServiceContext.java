/*
 * Holds a snapshot of audio playback state through chainable setters that each return this: the
 * queue of item keys, current index and key, play position, source category, repeat and shuffle
 * modes, and a check flag. archivePersistently writes five of these values into
 * SharedPreferenceManager under keys prefixed with the class name. restore reads the same five
 * back into a new instance, and clear deletes every key this class defines. Modes are stored by
 * their enum names and parsed back with valueOf, so restore reads what archivePersistently wrote.
 */
package com.torbezo.zimly.service.audio;

import android.content.Context;

import com.torbezo.zimly.service.media.RepeatMode;
import com.torbezo.zimly.service.media.ShuffleMode;

import java.util.Arrays;
import java.util.List;

import lib.zimly.cloud.SharedPreferenceManager;

public class AudioServiceContext {

    /**
     * Fully qualified class name, used as a prefix so these preference keys do not collide with
     * other keys in the same store.
     */
    public static final String className = AudioServiceContext.class.getName();
    public static final String QUEUE = className + ".QUEUE";
    public static final String ITEM_KEY = className + ".ITEM_KEY";
    public static final String QUEUE_INDEX = className + ".QUEUE_INDEX";
    public static final String PLAY_POSITION = className + ".TIME_POSITION";
    public static final String SHUFFLE_MODE = className + ".SHUFFLE_MODE";
    public static final String REPEAT_MODE = className + ".REPEAT_MODE";
    public static final String FROM = className + ".FROM";

    /**
     * Item keys in play order; setQueue stores the given list itself, so later changes to that
     * list show here.
     */
    private List<String> mQueueItems;
    private int mCurrentIndex;
    private String mCurrentItemKey;
    private int mPlayPosition;
    private String mSourceCategoryId;
    /**
     * Both modes start null; restore always sets them, while a fresh instance has them only after
     * the setters run.
     */
    private RepeatMode mRepeatMode = null;
    private ShuffleMode mShuffleMode = null;
    private boolean mCheckIsPlayable = false;

    public AudioServiceContext() {
    }

    /**
     * Stores the current key, index, repeat and shuffle mode names, and play position; the queue,
     * source category and check flag are not written.
     */
    public void archivePersistently(Context appContext) {
        SharedPreferenceManager prefMgr = SharedPreferenceManager.getInstance(appContext);
        prefMgr.set(ITEM_KEY, getCurrentItemKey());
        prefMgr.set(QUEUE_INDEX, getCurrentIndex());
        prefMgr.set(REPEAT_MODE, getRepeatMode().toString());
        prefMgr.set(SHUFFLE_MODE, getShuffleMode().toString());
        prefMgr.set(PLAY_POSITION, getPlayPosition());
    }

    /**
     * Static, so saved state can be dropped without an instance; it removes QUEUE and FROM as well
     * as the five keys archivePersistently writes.
     */
    public static void clear(Context appContext) {
        SharedPreferenceManager prefMgr = SharedPreferenceManager.getInstance(appContext);
        prefMgr.remove(QUEUE);
        prefMgr.remove(ITEM_KEY);
        prefMgr.remove(QUEUE_INDEX);
        prefMgr.remove(REPEAT_MODE);
        prefMgr.remove(SHUFFLE_MODE);
        prefMgr.remove(PLAY_POSITION);
        prefMgr.remove(FROM);
    }

    public static AudioServiceContext restore(Context appContext) {
        SharedPreferenceManager prefMgr = SharedPreferenceManager.getInstance(appContext);
        AudioServiceContext asContext = new AudioServiceContext();

        // Missing values come back as -1 for position and index, null for the key, and NONE and
        // OFF for the modes.
        int playPosition = prefMgr.getInt(PLAY_POSITION, -1);
        int currentIndex = prefMgr.getInt(QUEUE_INDEX, -1);
        String currentItemKey = prefMgr.getString(ITEM_KEY, null);
        String repeatMode = prefMgr.getString(REPEAT_MODE, RepeatMode.NONE.toString());
        String shuffleMode = prefMgr.getString(SHUFFLE_MODE, ShuffleMode.OFF.toString());

        asContext.setPlayPosition(playPosition);
        asContext.setCurrentIndex(currentIndex);
        asContext.setCurrentItemKey(currentItemKey);
        // valueOf throws IllegalArgumentException if the stored text is not a constant name; names
        // written by archivePersistently parse back because these enums keep the default toString.
        asContext.setRepeatMode(RepeatMode.valueOf(repeatMode));
        asContext.setShuffleMode(ShuffleMode.valueOf(shuffleMode));
        return asContext;
    }

    public AudioServiceContext setQueue(String[] queueItems) {
        if (queueItems == null) throw new NullPointerException();

        // Arrays.asList wraps the array, so the stored list is fixed-size and writes through to
        // that array.
        return setQueue(Arrays.asList(queueItems));
    }

    public AudioServiceContext setQueue(List<String> queueItems) {
        if (queueItems == null) throw new NullPointerException();
        mQueueItems = queueItems;
        return this;
    }

    public List<String> getQueue() {
        return mQueueItems;
    }

    public AudioServiceContext setCurrentIndex(int currentIndex) {
        mCurrentIndex = currentIndex;
        return this;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public AudioServiceContext setCurrentItemKey(String currentItemKey) {
        mCurrentItemKey = currentItemKey;
        return this;
    }

    public String getCurrentItemKey() {
        return mCurrentItemKey;
    }

    public AudioServiceContext setPlayPosition(int playPosition) {
        mPlayPosition = playPosition;
        return this;
    }

    public int getPlayPosition() {
        return mPlayPosition;
    }

    public AudioServiceContext setSourceCategoryId(String sourceCategoryId) {
        mSourceCategoryId = sourceCategoryId;
        return this;
    }

    public String getSourceCategoryId() {
        return mSourceCategoryId;
    }

    public AudioServiceContext setRepeatMode(RepeatMode mode) {
        mRepeatMode = mode;
        return this;
    }

    public RepeatMode getRepeatMode() {
        return mRepeatMode;
    }

    public AudioServiceContext setShuffleMode(ShuffleMode mode) {
        mShuffleMode = mode;
        return this;
    }

    public ShuffleMode getShuffleMode() {
        return mShuffleMode;
    }

    public AudioServiceContext setCheckPlayable(boolean check) {
        mCheckIsPlayable = check;
        return this;
    }

    public boolean getCheckPlayable() {
        return mCheckIsPlayable;
    }
}
