/*
 * Reads and writes the six-byte ID3v2.2 frame header, made of a three-character identifier and a
 * three-byte big-endian body size. A header is either built from stored fields or parsed from raw
 * bytes, and getRowData turns the fields back into bytes.
 */
package com.torbezo.zimly.audio.id3tag;

import java.io.UnsupportedEncodingException;

public class FrameHeaderV02 implements FrameHeader {
    
	private String identifier;
    private int bodySize = 0;
    
    public FrameHeaderV02(String id, int size) {
    	this.identifier = id;
    	this.bodySize = size;
    }

    /**
     * Expects at least six bytes, and the identifier is taken from bytes 0-2.
     */
    public FrameHeaderV02(byte[] header) {        
        byte[] id = new byte[3];
        for ( int i=0; i<3; i++) {
        	id[i] = header[i];
        }
        System.arraycopy(header, 0, id, 0, id.length);

        try { 
        	this.identifier = new String(id, com.torbezo.zimly.id3tag.ID3V2Header.ENCODING);
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }

        // Folds bytes 3-5 big-endian, masking each byte to 0-255 so it is not sign-extended. For
        // example, 00 01 02 gives 258.
        for ( int i=0; i<3; i++) {
            bodySize <<= 8;
            bodySize |= header[3+i] & 0xff;
        }
    }
    
    public String getIdentifier() {
        return identifier;
    }
    
    public int getHeaderSize() { return FRAMEHEADER_V202_SIZE; }
    public int getBodySize() { return bodySize; }
    
    /**
     * The identifier must encode to at least three bytes in the default charset. Size bits above
     * the low 24 are dropped.
     */
    public byte[] getRowData() {
        byte[] bytes = new byte[FrameHeader.FRAMEHEADER_V202_SIZE];
        byte[] id = this.identifier.getBytes();
        int i;
        for (i=0; i<3; i++) {
        	bytes[i] = id[i];
        }
        int tmp = this.bodySize;
        bytes[3+2] = (byte)(tmp & 0xFF);
        for (i=3+1; i>2; i--) {
            tmp = tmp >> 8;
            bytes[i] = (byte)(tmp & 0xFF);
        }
        return bytes;
    }
}
