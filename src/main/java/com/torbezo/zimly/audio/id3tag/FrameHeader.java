package com.torbezo.zimly.audio.id3tag;

/**
 * Frame header sizes in bytes. getHeaderSize() returns the one matching the implementation.
 */
public interface FrameHeader {
	public static final int FRAMEHEADER_V202_SIZE = 6;	// ID3v2.2 frame header size
	public static final int FRAMEHEADER_V203_SIZE = 10;	// ID3v2.3 frame header size
	
	public int getHeaderSize();
	public int getBodySize();
	public String getIdentifier();
	public byte[] getRowData();
}
