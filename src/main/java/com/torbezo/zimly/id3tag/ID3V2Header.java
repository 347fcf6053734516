package com.torbezo.zimly.id3tag;

import java.io.UnsupportedEncodingException;

public class ID3V2Header {
	// ##################################################
	// CONST
	// ##################################################
	public static String ENCODING = "UTF-8";
	public static int ID3V2TAG_HEADER_SIZE = 10;
	
	// ##################################################
	// FIELD
	// ##################################################
	private String label;		//	 3BYTE
	private String version;		//	 1BYTE
	private byte flag;			//	 1BYTE
	private int srcTagSize;		//	 4BYTE
	/**
	 * Starts at 0 and only grows through modifyTagsize; getBytes writes this, not srcTagSize.
	 */
	private int destTagSize;  // for modify
	
	
	// ##################################################
	// GETTER SETTER
	// ##################################################
	public String getLabel() {
		return label;
	}
	
	public String getVersion() {
		return version;
	}
	
	public byte getFlag() {
		return flag;
	}
	
	public int getSrcTagsize() {
		return srcTagSize;
	}
	
	
	// ##################################################
	// CONSTRACTOR
	// ##################################################
	/**
	 * Creates instance with default value.
	 */
	ID3V2Header() {
	    label = "ID3";
	    // Byte 4, the revision, is not kept, so version is only the major number.
	    version = "30";
	    flag = 0x00;
	    srcTagSize  = 0;
	    destTagSize = 0;
	}
	
	/**
	 * Creates instance with byte data
	 * @param header byte data
	 */
	ID3V2Header(byte[] header) {
		// SET LABEL
		byte[] id3 = new byte[3];
		for( int i=0; i<3; i++ ) {
			id3[i] = header[i];
		}
		
		try {
			label = new String(id3, ENCODING);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// SET VERSION
		version = Byte.toString( header[3] );
		
		// FLAG
		flag = header[5];
		
		// SET TAGSIZE (synchsafe integer, 7 bits per byte)
		srcTagSize = 0;
		// Each byte adds 7 bits. Example: 00 00 02 01 gives 2*128+1 = 257.
		for( int i=0; i<4; i++ ) {
		    srcTagSize <<= 7;
			srcTagSize |= (int)( header[ i+6 ] & 0x7F );
		}
		
		destTagSize = 0;
	}
	
	public byte[] getBytes()
	{
		final byte[] bytes = new byte[ ID3V2TAG_HEADER_SIZE ];
		
		// label "ID3"
		bytes[0] = 0x49;
		bytes[1] = 0x44;
		bytes[2] = 0x33;
		
		// version 3.0
		bytes[3] = 0x03;
		bytes[4] = 0x00;

		// flag
		bytes[5] = 0x00;
		
		// dest tag (body) size
		int tmp = destTagSize;
		// The inverse of the synchsafe decode; sizes of 2^28 or more lose their high bits.
		bytes[9] = (byte)( tmp & 0x7f );
		for ( int i=8; i>5; i-- ) {
		    tmp >>= 7;
			bytes[i] = (byte)( tmp & 0x7f );
		}
		
		return bytes;
	}
	
	public void modifyTagsize(final int val) {
		destTagSize += val;
	}
}
