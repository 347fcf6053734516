/*
 * Playlist cursor contract: step through elements of type T, positioned by type I.
 */
package com.torbezo.zimly.playlist;

public interface ZimlyPlayList<T, I> {
	public int size();
	public T current();
	public T next();
	public T previous();
	public void setCurrent(I position);
}
