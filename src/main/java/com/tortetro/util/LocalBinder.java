package com.tortetro.util;

import android.os.Binder;

/**
 * A binder for a service bound inside this process: hands the service itself to the client.
 */
public class LocalBinder<T> extends Binder {
	private final T mService;

	public LocalBinder(T service) {
		mService = service;
	}

	/**
	 * The client gets the service object itself, which only works within the same process.
	 */
	public T getService() {
		return mService;
	}
}
