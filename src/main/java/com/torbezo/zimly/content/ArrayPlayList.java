/*
 * Holds an ordered list of MediaSpec plus the index of the current one, which is NO_SONG until
 * setCurrent or the first move. Inserting at an index keeps the same item current. clear resets
 * the current index, while addAll only appends.
 */
package com.torbezo.zimly.content;

import com.torbezo.zimly.content.PlayListManager.MediaSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

/**
 * A PlayList held in memory. next and previous move the current item as the repeat mode says: ONE
 * keeps it, ALL wraps around the ends, NONE stops there (null, the current item stays). In random
 * mode next and previous pick another item at random.
 */
public class ArrayPlayList implements PlayList {
    private final ArrayList<MediaSpec> mItems = new ArrayList<MediaSpec>();
    private final Random mRandom = new Random();
    private int mCurrent = NO_SONG;
    private RepeatMode mRepeatMode = RepeatMode.NONE;
    private boolean mIsRandom;

    @Override
    public void add(MediaSpec mediaSpec) {
        mItems.add(mediaSpec);
    }

    @Override
    public void add(int index, MediaSpec mediaSpec) {
        mItems.add(index, mediaSpec);
        // An insert at or before the current item pushes it up one place. For example, with the
        // current index at 2, an insert at 1 makes it 3.
        if (mCurrent >= index) {
            mCurrent++;
        }
    }

    @Override
    public void addAll(Collection<? extends MediaSpec> c) {
        mItems.addAll(c);
    }

    @Override
    public void clear() {
        mItems.clear();
        mCurrent = NO_SONG;
    }

    @Override
    public MediaSpec getCurrent() {
        return mCurrent == NO_SONG ? null : mItems.get(mCurrent);
    }

    @Override
    public int getCurrentIndex() {
        return mCurrent;
    }

    @Override
    public MediaSpec get(int index) {
        return mItems.get(index);
    }

    @Override
    public MediaSpec next() {
        return move(1);
    }

    @Override
    public MediaSpec previous() {
        return move(-1);
    }

    private MediaSpec move(int step) {
        int size = mItems.size();
        if (size == 0) {
            return null;
        }
        // With no current item, the first move picks the first item when going forward and the
        // last when going back, whatever the modes are.
        if (mCurrent == NO_SONG) {
            mCurrent = step > 0 ? 0 : size - 1;
        } else if (mRepeatMode == RepeatMode.ONE) {
            // the current item plays again
        } else if (mIsRandom && size > 1) {
            // Adds an offset of 1 to size-1, so another item is always picked. With size 4 and
            // current 2, the offsets 1 to 3 give 3, 0 or 1. The step's direction is ignored. ONE
            // is checked first and wins; a one-item list falls through to the stepping cases.
            mCurrent = (mCurrent + 1 + mRandom.nextInt(size - 1)) % size;
        } else if (mCurrent + step >= 0 && mCurrent + step < size) {
            mCurrent += step;
        } else if (mRepeatMode == RepeatMode.ALL) {
            // Wraps around the ends: with size 5, current 0 and step -1, the result is 4.
            mCurrent = (mCurrent + step + size) % size;
        } else {
            // In NONE at either end, null is returned and the current index stays as it was.
            return null;
        }
        return mItems.get(mCurrent);
    }

    @Override
    public void setCurrent(int index) {
        if (index < 0 || index >= mItems.size()) {
            throw new IndexOutOfBoundsException("no item " + index + " of " + mItems.size());
        }
        mCurrent = index;
    }

    @Override
    public void setRepeatMode(RepeatMode repeatMode) {
        mRepeatMode = repeatMode;
    }

    @Override
    public void setRandom(boolean isRandom) {
        mIsRandom = isRandom;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public ArrayList<MediaSpec> toArrayList() {
        // A copy, so callers cannot change the list through it.
        return new ArrayList<MediaSpec>(mItems);
    }
}
