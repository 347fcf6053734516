/*
 * A Runnable that keeps its constructor arguments in params; run does nothing unless overridden.
 */
package com.tortetro.util;

public abstract class ExtendedRunnable implements Runnable {
	public Object[] params;
	
	public ExtendedRunnable(Object...params) {
		this.params = params;
	}
	
	@Override
	public void run() {
	}
}
