/*
 * Holds the ten-byte ID3v2.3 frame header: a four-character identifier, a four-byte big-endian
 * body size and two flag bytes. A header is either parsed from raw bytes or built from an
 * identifier and a size, and getRowData serializes it back. The TAG_ID constants are frame
 * identifiers that callers can pass in.
 */
package com.torbezo.zimly.audio.id3tag;

import java.io.UnsupportedEncodingException;

public class FrameHeaderV03 implements FrameHeader {
	public static String TAG_ID_TITLE  = "TIT2";
	public static String TAG_ID_ARTIST = "TPE1";
	public static String TAG_ID_ALBUM  = "TALB";
	public static String TAG_ID_TRACK  = "TRCK";
	public static String TAG_ID_GENRE  = "TCON";
	public static String TAG_ID_COMPOSER = "TCOM";
	public static String TAG_ID_ALBUM_ARTIST = "TPE2";
	public static String TAG_ID_YEAR = "TYER";
	public static String TAG_ID_COMMENT = "COMM";
	public static String TAG_ID_ALBUM_IMAGE = "APIC";
    
	private String identifier;
    private int bodySize = 0;
    private byte[] flag = null;

    /**
     * New headers start with both flag bytes set to zero.
     */
    public FrameHeaderV03(String id, int bodySize) {
    	this.identifier = id;
    	this.bodySize = bodySize;
    	this.flag = new byte[] {0, 0};
    }
    public FrameHeaderV03(byte[] header) {
        byte[] id = new byte[4];
        int i;
        for (i=0; i < 4; i++) {
        	id[i] = header[i];
        }
        try { 
        	this.identifier = new String(id, com.torbezo.zimly.id3tag.ID3V2Header.ENCODING);
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
        // Bytes 4-7 are combined big-endian, with each byte masked to 0-255. For example, 00 00 01
        // 00 gives 256.
        for (i=0; i < 4; i++) {
            bodySize <<= 8;
            bodySize |= header[i+4] & 0xff;
        }
        // The two flag bytes at offsets 8 and 9 are kept exactly as read.
        this.flag = new byte[2];
        for (i=0; i<2; i++) {
        	this.flag[i] = header[i+8];
        }
    }
    
    public String getIdentifier() {
        return identifier;
    }    
    public int getHeaderSize() { return FRAMEHEADER_V203_SIZE; }
    public int getBodySize() { return bodySize; }
    
    public byte[] getRowData() {
        byte[] bytes = new byte[FrameHeader.FRAMEHEADER_V203_SIZE];
        byte[] id = this.identifier.getBytes();
        // Returns null when the identifier encodes to fewer than four bytes in the default
        // charset, so callers must check the result.
        if(id.length < 4) bytes = null;
        else {
	        int i;
	        for (i=0; i<4; i++) {
	        	bytes[i] = id[i];
	        }
	        
	        // The lowest size byte goes to offset 7, and each eight-bit shift then fills offsets
	        // 6, 5 and 4 in turn.
	        int tmp = this.bodySize;
	        bytes[4+3] = (byte)(tmp & 0xFF);
	        for (i=4+2; i>3; i--) {
	            tmp = tmp >> 8;
	            bytes[i] = (byte)(tmp & 0xFF);
	        }
	        // Both flag bytes are written as zero.
	        bytes[8] = 0x00;
	        bytes[9] = 0x00;
        }
        return bytes;
    }
}
