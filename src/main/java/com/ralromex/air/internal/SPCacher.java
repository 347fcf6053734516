/*
 * A String-to-Bitmap map that holds at most mCapacity entries: once the map is full, each put
 * first removes the first key in iteration order. With the default ordering that key is the oldest
 * insertion, and with accessOrder true it is the least recently read entry.
 */
package com.ralromex.air.internal;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class SPCacher extends LinkedHashMap<String, Bitmap>
{
	private static final long	serialVersionUID	= 1L;
	private static final int	DEFAULT_CAPACITY	= 100;
	
	/**
	 * Upper bound on entries; the no-argument constructor keeps 100, and the others use the
	 * initial capacity as the bound.
	 */
	private int					mCapacity			= DEFAULT_CAPACITY;
	
	public SPCacher()
	{
		super(DEFAULT_CAPACITY);
	}

	public SPCacher(int initialCapacity, float loadFactor, boolean accessOrder)
	{
		super(initialCapacity, loadFactor, accessOrder);
		mCapacity = initialCapacity;
	}

	public SPCacher(int initialCapacity, float loadFactor)
	{
		super(initialCapacity, loadFactor);
		mCapacity = initialCapacity;
	}

	public SPCacher(int initialCapacity)
	{
		super(initialCapacity);
		mCapacity = initialCapacity;
	}

	@Override
	public Bitmap get(Object key)
	{
		return super.get(key);
	}
	
	@Override
	public Bitmap put(String key, Bitmap value)
	{
		int size = this.size();
		// Because put removes one entry before adding at this size, size never passes mCapacity
		// through put. Example: with capacity 2 and keys a and b stored, put("c") removes a first.
		if(size == mCapacity)
		{
			Iterator<String> iter = keySet().iterator();
			if(iter.hasNext())
			{
				String firstKey = iter.next();
				remove(firstKey);
			}
		}
		return super.put(key, value);
	}
}
