/*
 * Keeps a list of items plus a permutation of their positions that serves as the shuffle order.
 * mCurrentIndex points into the item list when shuffle is OFF and into the shuffle order when ON;
 * getCurrentViewIndex converts it back to an item position. Next and previous moves go through
 * getJumpedIndex, which applies the repeat mode: NONE sets the index to -1 past either end,
 * REPEAT_ALL wraps, and REPEAT_ONE stays put. Instances come from Builder.with followed by build.
 */
package com.torbezo.zimly.service.media;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PlayingQueue<T> {
    private RepeatMode mRepeatMode;
    private ShuffleMode mShuffleMode;
    private int mCurrentIndex;
    private List<T> mLinearQueue;
    /**
     * A permutation of positions into mLinearQueue; insert and remove keep it in step in both
     * modes, but only ON mode reads it.
     */
    private List<Integer> mShuffleQueue;

    private PlayingQueue(PlayingQueue.Builder<T> builder) {
        mRepeatMode = builder.repeatMode;
        mShuffleMode = builder.shuffleMode;
        mCurrentIndex = builder.currentIndex;

        // Copies the source list, so later changes to the caller's list do not reach the queue.
        mLinearQueue = new ArrayList<>(builder.sourceItem);

        /* Initialize ShuffleQueue and currentIndex depending on shuffle mode*/
        if (mShuffleMode == ShuffleMode.OFF) {
            // mShuffleQueue is still null here, so buildShuffledQueue first fills it with 0 to
            // count-1 and then, with a base of -1, shuffles all of it.
            mShuffleQueue = buildShuffledQueue(-1);
        } else {
            // The chosen item goes first in the shuffle order and the index is reset to point at
            // it. Example: items a,b,c,d with current index 2 give an order such as 2,0,3,1 and
            // index 0, so getCurrentItem returns c.
            mShuffleQueue = buildLeadingShuffle(mCurrentIndex);
            rebaseCurrentIndex(0);
        }
    }

    public void insert(T itemId) {
        insert(getCount(), Arrays.asList(itemId));
    }

    public void insert(int location, T itemId) {
        insert(location, Arrays.asList(itemId));
    }

    public void insert(List<T> itemIds) {
        insert(getCount(), itemIds);
    }

    /**
     * The shuffle queue gets the new positions appended; the current index is not adjusted.
     */
    public void insert(int location, List<T> itemIds) {
        // Every shuffle entry at or after location moves up by count. Example: order 2,0,1 with
        // one item inserted at 1 becomes 3,0,2 and then 3,0,2,1.
        mLinearQueue.addAll(location, itemIds);
        int count = itemIds.size();
        for (int i = 0; i < mShuffleQueue.size(); i++) {
            if (mShuffleQueue.get(i) >= location) {
                mShuffleQueue.set(i, mShuffleQueue.get(i) + count);
            }
        }
        for (int i = 0; i < count; i++) {
            mShuffleQueue.add(location + i);
        }
    }

    public void remove(int location) {
        mLinearQueue.remove(location);
        // Integer.valueOf selects remove(Object), which deletes the entry whose value is location
        // rather than the entry at that position; higher values then shift down by one.
        mShuffleQueue.remove(Integer.valueOf(location));
        for (int i = 0; i < mShuffleQueue.size(); i++) {
            if (mShuffleQueue.get(i) > location) {
                mShuffleQueue.set(i, mShuffleQueue.get(i) - 1);
            }
        }
    }

    /**
     * Indices are removed one at a time against the queue as it stands after earlier removals, so
     * 1,2 on a,b,c,d removes b and then d.
     */
    public void remove(List<Integer> indices) {
        for (int index : indices) {
            remove(index);
        }
    }

    public T getCurrentItem() {
        return getProperItem(mCurrentIndex);
    }

    public T moveToNextItem() {
        T item;

        // -1 marks the end reached under repeat NONE and sticks; moves return null until the index
        // is set again.
        if (mCurrentIndex == -1) {
            item = null;
        } else {
            mCurrentIndex = getProperJumpedIndex(mCurrentIndex, 1);
            item = getProperItem(mCurrentIndex);
        }
        return item;
    }

    public T moveToPrevItem() {
        T item;

        if (mCurrentIndex == -1) {
            item = null;
        } else {
            mCurrentIndex = getProperJumpedIndex(mCurrentIndex, -1);
            item = getProperItem(mCurrentIndex);
        }
        return item;
    }

    public T lookupNextItem() {
        T item;

        if (mCurrentIndex == -1) {
            item = null;
        } else {
            // Same jump as moveToNextItem, but the result is kept local so the position does not
            // change.
            int nextIndex = getProperJumpedIndex(mCurrentIndex, 1);
            item = getProperItem(nextIndex);
        }
        return item;
    }

    public T lookupPrevItem() {
        T item;

        if (mCurrentIndex == -1) {
            item = null;
        } else {
            int prevIndex = getProperJumpedIndex(mCurrentIndex, -1);
            item = getProperItem(prevIndex);
        }
        return item;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isOutOfRange(index)) {
            throw new IndexOutOfBoundsException();
        }
        mCurrentIndex = index;
    }

    /**
     * Converts the index into an item-list position: unchanged when OFF, looked up in the shuffle
     * order when ON, with -1 kept as -1.
     */
    public int getCurrentViewIndex() {
        int currentIndex;
        switch (mShuffleMode) {
            case OFF:
                currentIndex = mCurrentIndex;
                break;
            case ON:
                currentIndex = mCurrentIndex == -1 ? -1 : mShuffleQueue.get(mCurrentIndex);
                break;
            default:
                currentIndex = -1;
                break;
        }
        return currentIndex;
    }

    public void rebaseCurrentIndex(int index) {
        if (isOutOfRange(index)) {
            throw new IndexOutOfBoundsException();
        }
        mCurrentIndex = index;
    }

    public void setShuffleMode(ShuffleMode mode) {
        if (mode == mShuffleMode && mode == ShuffleMode.OFF) {
            // Already off, nothing to do
        } else if (mode == mShuffleMode && mode == ShuffleMode.ON) {
            // Choosing ON again reshuffles only what follows the current place. Example: order
            // 2,0,3,1 at index 1 keeps 2,0 and shuffles 3,1.
            mShuffleQueue = buildShuffledQueue(getCurrentIndex());
        } else {
            // Mode change!
            if (mode == ShuffleMode.OFF) {
                // MODE: ON -> OFF, rebase current index which is the one user sees as current;
                // -1, the end reached with repeat NONE, stays -1
                mCurrentIndex = getCurrentViewIndex();
            }
            if (mode == ShuffleMode.ON) {
                // MODE: OFF -> ON, update shuffle queue and then rebase current index to zero
                // regarding current position as zero
                mShuffleQueue = buildLeadingShuffle(mCurrentIndex);
                rebaseCurrentIndex(0);
            }
            mShuffleMode = mode;
        }
    }

    public ShuffleMode getShuffleMode() {
        return mShuffleMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        mRepeatMode = mode;
    }

    public RepeatMode getRepeatMode() {
        return mRepeatMode;
    }

    public int getCount() {
        return mLinearQueue.size();
    }

    public List<Integer> getShuffleItemList() {
        return new ArrayList<>(mShuffleQueue);
    }

    public List<T> getItemList() {
        return new ArrayList<>(mLinearQueue);
    }

    /**
     * Keeps entries 0 to baseIndex in place and shuffles the rest with a nanoTime seed; a base of
     * -1 shuffles everything. The identity order is created only during construction, when the
     * field is still null.
     */
    private List<Integer> buildShuffledQueue(int baseIndex) {
        List<Integer> shuffledQueue;

        if (mShuffleQueue == null) {
            mShuffleQueue = new ArrayList<>();
            for (int i = 0; i < mLinearQueue.size(); i++) {
                mShuffleQueue.add(i);
            }
        }

        shuffledQueue = new ArrayList<>();
        List<Integer> postPart = new ArrayList<>();

        for (int i = 0; i <= baseIndex; i++) {
            shuffledQueue.add(mShuffleQueue.get(i));
        }

        for (int i = baseIndex + 1; i < mShuffleQueue.size(); i++) {
            postPart.add(mShuffleQueue.get(i));
        }

        long seed = System.nanoTime();
        Collections.shuffle(postPart, new Random(seed));

        shuffledQueue.addAll(postPart);
        return shuffledQueue;
    }

    /**
     * Assigns the field as well as returning it; leadIndex is left out of the shuffle and then put
     * at the front.
     */
    private List<Integer> buildLeadingShuffle(int leadIndex) {
        mShuffleQueue = new ArrayList<>();

        for (int i = 0; i < leadIndex; i++) {
            mShuffleQueue.add(i);
        }

        for (int i = leadIndex + 1; i < mLinearQueue.size(); i++) {
            mShuffleQueue.add(i);
        }

        long seed = System.nanoTime();
        Collections.shuffle(mShuffleQueue, new Random(seed));
        mShuffleQueue.add(0, leadIndex);

        return mShuffleQueue;
    }

    /**
     * Out-of-range indexes, -1 included, give null instead of throwing.
     */
    private T getProperItem(int index) {
        T item = null;
        if (!isOutOfRange(index)) {
            switch (mShuffleMode) {
                case OFF:
                    item = mLinearQueue.get(index);
                    break;
                case ON:
                    item = mLinearQueue.get(mShuffleQueue.get(index));
                    break;
            }
        }
        return item;
    }

    private int getJumpedIndex(int currentIndex, int stride, RepeatMode mode) {
        if (isOutOfRange(currentIndex)) {
            String errMsg = "Current Index: " + currentIndex + " Last Index:" + (getCount() - 1);
            throw new IndexOutOfBoundsException(errMsg);
        }

        // REPEAT_ONE returns the index unchanged, so next and previous both stay on the same item.
        if (mode != RepeatMode.REPEAT_ONE) {
            int jumpedIndex = currentIndex + stride;
            if (jumpedIndex >= 0 && jumpedIndex < getCount()) {
                currentIndex = jumpedIndex;
            } else {
                switch (mode) {
                    case NONE:
                        currentIndex = -1;
                        break;
                    case REPEAT_ALL:
                        // Adding the count before the modulo keeps a backward step positive. With
                        // 4 items, 0 stepping -1 gives (4-1)%4 = 3, and 3 stepping +1 gives
                        // (4+4)%4 = 0.
                        currentIndex = (getCount() + jumpedIndex) % getCount();
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }
        }
        return currentIndex;
    }

    public int getProperJumpedIndex(int index, int stride) {
        return getJumpedIndex(index, stride, mRepeatMode);
    }

    /**
     * On an empty queue every index, 0 included, is out of range.
     */
    private boolean isOutOfRange(int index) {
        return index < 0 || index > getCount() - 1;
    }

    public static class Builder<T> {
        private RepeatMode repeatMode = RepeatMode.NONE;
        private ShuffleMode shuffleMode = ShuffleMode.OFF;
        private int currentIndex;
        private List<T> sourceItem;

        public Builder<T> setCurrentIndex(int index) {
            // Checked against the list passed to with; an empty list rejects every index.
            if (index < 0 || index > sourceItem.size() - 1) {
                throw new IndexOutOfBoundsException();
            }
            currentIndex = index;
            return this;
        }

        public Builder<T> setRepeatMode(RepeatMode mode) {
            if (mode == null) {
                repeatMode = RepeatMode.NONE;
            } else {
                repeatMode = mode;
            }
            return this;
        }

        public Builder<T> setShuffleMode(ShuffleMode mode) {
            if (mode == null) {
                shuffleMode = ShuffleMode.OFF;
            } else {
                shuffleMode = mode;
            }
            return this;
        }

        private Builder<T> setItemQueue(List<T> sourceItems) {
            sourceItem = sourceItems;
            return this;
        }

        /**
         * The class argument only fixes T; the list is stored as given and then copied when build
         * creates the queue.
         */
        public static <T> Builder<T> with(Class<T> type, List<T> sourceItems) {
            if (sourceItems == null) throw new NullPointerException();
            Builder<T> builder = new Builder<>();
            return builder.setItemQueue(sourceItems);
        }

        public PlayingQueue<T> build() {
            return new PlayingQueue<>(this);
        }
    }
}
