/*
 * Plain mutable holder of playback figures (cache, bandwidth, timestamps, chunk-list counts,
 * picture size, audio format, elapsed time) passed to MediaAdapter.nativeGetInfo.
 */
package com.torbezo.mediaadapter;

public class MAInfo {
	public int statusCode;
	public int cachedSegmentCount;
	public int cachedDataSize;
	public int bandwidth;
	public int fileBandwidth;
	public long videoPTS;
	public long audioPTS;
	public int videoPES;
	public int audioPES;
	public int initChunkCountInChunkList;
	public int currentChunkCountInChunkList;
	public int durationSum;
	public int targetDuration;
	public int height;
	public int width;
	public int channels;
	public int samplerate;
	public int elapsedTime;
}
