/*
 * Caches bitmaps by key in a LinkedHashMap that drops one entry before a put when the map already
 * holds mCapacity entries. Only get and put are synchronized; the other inherited methods take no
 * lock.
 */
package com.tortetro.zimly.data;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class ImageCacher extends LinkedHashMap<String, Bitmap> {
    public static final int IMAGE_SIZE = 160;
    private static final long serialVersionUID = 1L;
    private static final int DEFAULT_CAPACITY = 100;
    /**
     * The entry limit; the same number is also passed as the initial table capacity.
     */
    private int mCapacity;

    public ImageCacher() {
        super(DEFAULT_CAPACITY);
        mCapacity = DEFAULT_CAPACITY;
    }

    public ImageCacher(int capacity, float loadFactor,
                       boolean accessOrder) {
        super(capacity, loadFactor, accessOrder);
        mCapacity = capacity;
    }

    public ImageCacher(int capacity, float loadFactor) {
        super(capacity, loadFactor);
        mCapacity = capacity;
    }

    public ImageCacher(int capacity) {
        super(capacity);
        mCapacity = capacity;
    }

    @Override
    public synchronized Bitmap get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized Bitmap put(String key, Bitmap value) {
        int n = this.size();
        // The first key in iteration order goes: the oldest insertion by default, or the least
        // recently read entry when built with accessOrder true. With capacity 2 holding a then b,
        // putting c removes a.
        if (n == mCapacity) {
            Iterator<String> iter = this.keySet().iterator();
            if (iter == null) {
                return null;
            } else {
                if (iter.hasNext()) {
                    String eldest = iter.next();
                    this.remove(eldest);
                }
            }
        }
        return super.put(key, value);
    }
}
