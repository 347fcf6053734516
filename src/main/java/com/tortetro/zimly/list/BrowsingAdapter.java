/*
 * Base list adapter that serves items from an array replaced through setList, leaving row views to
 * subclasses, which reach the shared inflater through getLayoutInflater.
 */
package com.tortetro.zimly.list;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class BrowsingAdapter<T> extends BaseAdapter {

	private LayoutInflater mInflater;						// Inflater
	private T[] mList = null;								// 리스트
	
	
	public BrowsingAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }
	
	protected LayoutInflater getLayoutInflater() {
		return mInflater;
	}

	
	@Override
	public int getCount() {
		// With no list set, or after setList(null), the count stays 0 instead of throwing.
		int count = 0;
		try {
			count = mList.length;
		} catch (NullPointerException e) {}
		return count;
	}

	@Override
	public T getItem(int position) {
		// Yields null when no list is set or the position is outside 0..length-1, e.g. position 3
		// of a 3-item array.
		T item = null;
		try {
			item = mList[position];
		} catch (NullPointerException e) {
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setList(T[] list) {
		mList = list;
		notifyDataSetChanged();
	}
	
	public T[] getList() {
		return mList;
	}

}
