package com.torbezo.zimly.id3tag;

import java.io.UnsupportedEncodingException;

/**
 * Holds the 10-byte header in front of each frame: a 4-byte identifier, a 4-byte size and 2 flag
 * bytes. It is either parsed from raw bytes or built from an id and a size, and getBytes writes it
 * back with both flag bytes set to zero.
 */
public class FrameHeader {
	// ##################################################
	// CONST
	// ##################################################
	public static int FRAMEHEADER_SIZE = 10; 
	
	// tag id spec (text_information_frames)
	public static String TAG_ID_TITLE        = "TIT2";
	public static String TAG_ID_ARTIST       = "TPE1";
	public static String TAG_ID_ALBUM        = "TALB";
	public static String TAG_ID_TRACK        = "TRCK";
	public static String TAG_ID_GENRE        = "TCON";
	public static String TAG_ID_COMPOSER     = "TCOM";
	public static String TAG_ID_ALBUM_ARTIST = "TPE2";
	public static String TAG_ID_YEAR         = "TYER";
	
	// tag id spec (non_text_information_frames)
	public static String TAG_ID_COMMENT		 = "COMM";
	
	// attached picture
	public static String TAG_ID_ALBUM_IMAGE  = "APIC";
	
	// ##################################################
	// FIELD
	// ##################################################
	private String identifier;	// 4BYTE
	/**
	 * Length of the body in bytes, not counting these 10 header bytes.
	 */
	private int bodySize		= 0;
	private byte[] flag;		// 2BYTE
	
	
	// ##################################################
	// GETTER SETTER
	// ##################################################
	public String getIdentifier() {
		return this.identifier;
	}
	
	public int getBodySize() {
		return this.bodySize;
	}
	
	public byte[] getFlag() {
		return this.flag;
	}
	
	
	// ##################################################
	// CONSTRACTOR
	// ##################################################
	/**
	 * Creates instance with default value.
	 */
	public FrameHeader( String id, int size ) {
		identifier = id;
		bodySize   = size;
		
		// A header built from an id starts with both flag bytes zero.
		flag = new byte[] { 0, 0 };
	}
	
	/**
	 * Creates instance with byte data
	 * @param header byte data
	 */
	public FrameHeader( final byte[] header ) {
		
		
		// IDENTIFIER
		byte[] id = new byte[4];
		// Only the first 10 bytes of header are read, and a shorter array throws
		// ArrayIndexOutOfBoundsException.
		for(int i=0; i<4; i++ ) {
			id[i] = header[i];
		}
		try {
			this.identifier = new String(id, ID3V2Header.ENCODING );
		} catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
		
		// BODY SIZE
		for(int i=0; i<4; i++ ) {
		    
		    // Bytes 4 to 7 are read big-endian using all 8 bits of each byte, so 00 00 01 02 gives
		    // 258.
		    bodySize <<= 8;
			// Masking with 0xFF stops a negative byte from sign-extending over the bits already
			// shifted in.
			bodySize |= (int)( header[ i+4 ] & 0xFF );
		}
		
		// FLAG
		this.flag = new byte[2];
		for(int i=0; i<2; i++ ) {
			this.flag[i] = header[ i+8 ];
		}
		
	}
	
	
	// Creates byte data of FrameHeader object
	public byte[] getBytes()
	{
		final byte[] bytes = new byte[ FRAMEHEADER_SIZE ];
		
		// Only the first four bytes of the encoded identifier are copied, and an id shorter than
		// four bytes throws.
		final byte[] id = identifier.getBytes();
		for(int i=0; i<4; i++ ) {
			bytes[i] = id[i];
		}
		
		int tmp = bodySize;
		// The size is written big-endian: the lowest byte goes to index 7, then each 8-bit shift
		// fills 6, 5 and 4, so 258 gives 00 00 01 02.
		bytes[7] = (byte)( tmp & 0xff );
		for ( int i=6; i>3; i-- ) {
			tmp >>= 8;
			bytes[i] = (byte)( tmp & 0xff );
		}
		
		// Flags read by the byte constructor are not written back, and both bytes are always zero.
		bytes[8] = 0; // flag
		bytes[9] = 0; // flag
		
		return bytes;
	}
}
