/*
 * Contract for remote media whose integer state packs a download type in bits 0–3 and a cache type
 * in bits 4–7, read out with the two masks.
 */
package com.tortetro.zimly.data.remote;

public interface RemoteMedia {

	public final static int STATE_MASK_DOWNLOAD_TYPE = 0x000f;

	public final static int STATE_NONE = 0x0000;

	public final static int DOWNLOAD_TYPE_PARTIAL = 0x0001;

	public final static int DOWNLOAD_TYPE_FULL = 0x0002;

	public final static int STATE_MASK_CACHE_TYPE = 0xf0;

	public final static int CACHE_TYPE_SYSTEM = 0x00;

	public final static int CACHE_TYPE_USER = 0x10;

	public long getId();

	public int getState();

	public void setState(int state);

	public void undoDownload();
}
