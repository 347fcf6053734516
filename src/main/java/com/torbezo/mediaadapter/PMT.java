/*
 * Byte-array holder passed to MediaAdapter.nativeGetPMT; data starts null.
 */
package com.torbezo.mediaadapter;

public class PMT {

	public byte[] data;

}
