package com.torbezo.utils;

public abstract class ExtendedRunnable implements Runnable {
	public Object[] params; // list of parameters for the runnable.

	public ExtendedRunnable(Object... uncheckedParams) {
		// The varargs array is stored as passed, so params is null only when a null array is
		// passed explicitly.
		this.params = (Object[]) uncheckedParams;
	}

	@Override
	public void run() {
	}

}
