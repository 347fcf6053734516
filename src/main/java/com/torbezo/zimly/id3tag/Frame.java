package com.torbezo.zimly.id3tag;

import java.io.UnsupportedEncodingException;

/**
 * Pairs a frame header with raw body bytes; bodyToBytes builds a text body from an encoding byte
 * 1, the UTF-16 little-endian byte-order mark FF FE, and then the string's UTF-16LE bytes.
 */
public class Frame {
	private FrameHeader header;
	private byte[]      body;
	
	public Frame( FrameHeader header, byte[] body ) {
		this.header = header;
		this.body   = body;
	}
	
	public FrameHeader getHeader() {
	    return this.header;
	}
	
	public byte[] getBody() {
	    return this.body;
	}
	
	// setter and getter
	public void setHeader( FrameHeader header ) {
		this.header = header;
	}
	
	public void setBody( byte[] body ) {
		this.body = body;
	}
	
	public byte[] getBytes() {
		final int frameSize = FrameHeader.FRAMEHEADER_SIZE + header.getBodySize();
		final byte[] bs = new byte[ frameSize ];
		
		byte[] hdr = header.getBytes();
		
		return hdr;
	}
	
	public boolean hasBody() {
		// Returns false for null and for exactly the three-byte prefix that bodyToBytes yields for
		// an empty string.
		return ( ( this.body != null ) && ( ( body.length != 3 ) || ( body[0] != 1 ) || ( body[1] != (byte)0xFF ) || ( body[2] != (byte)0xFE ) ) ) ? true : false;
	}
	
	public static byte[] bodyToBytes(String val)
	{
		byte[]	bs = null;
		try {
			// For example, "A" encodes to 41 00, which gives the body 01 FF FE 41 00.
			byte[] tmp = val.getBytes("UTF-16LE");
			bs = new byte[ tmp.length + 3 ];
			bs[0] = 0x01;
			bs[1] = (byte)0xFF;
	        bs[2] = (byte)0xFE;
			
			for(int i=0; i<tmp.length; i++ ) {
				bs[ i+3 ] = tmp[i];
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return bs;
	}
}
