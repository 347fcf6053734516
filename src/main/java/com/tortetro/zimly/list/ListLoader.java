package com.tortetro.zimly.list;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads a list off the main thread through its LoadDelegate. It keeps the last result and hands it
 * back when started again; with no result yet, starting loads.
 */
public class ListLoader<T> extends AsyncTaskLoader<List<T>> {

	public interface LoadDelegate<T> {
		List<T> load();
	}

	private final LoadDelegate<T> mDelegate;
	private List<T> mData;

	public ListLoader(Context context, LoadDelegate<T> delegate) {
		super(context);
		mDelegate = delegate;
	}

	@Override
	public List<T> loadInBackground() {
		return mDelegate.load();
	}

	@Override
	public void deliverResult(List<T> data) {
		// Kept before delivery so the next start can hand it back without loading again.
		mData = data;
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		// A null result is never kept, so every start after one loads again.
		if (mData != null) {
			deliverResult(mData);
		} else {
			forceLoad();
		}
	}
}
