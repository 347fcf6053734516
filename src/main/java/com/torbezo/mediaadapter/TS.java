/*
 * Byte-array holder passed with a position to MediaAdapter.nativeGetTS.
 */
package com.torbezo.mediaadapter;

public class TS {

	public byte[] data;
}
