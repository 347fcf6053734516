/*
 * Parses and builds the ten-byte ID3v2 tag header. Its size field stores 28 bits as four bytes of
 * seven bits each, and getRowData writes a fixed prefix with zero bytes at offsets 4 and 5.
 */
package com.torbezo.zimly.audio.id3tag;

/**
 * ID3v2 tag 헤더
 */
public class ID3V2Header {
	public static int ID3V2TAG_HEADER_SIZE = 10;
	
	private String label = "ID3";
	private String version = "30";
	private byte flag = 0x00;
	private int tagSize; // 4바이트에서 각 상위 1비트를 뺀 7비트씩으로 저장되는 값
	
	public ID3V2Header(int srcTagsize) {
		this.tagSize = srcTagsize;
	}
	public ID3V2Header(byte[] header) {
        int i;
        byte[] id3 = new byte[3];
        for(i=0; i<3; i++) id3[i] = header[i];
        this.label = new String(id3);
        // The version holds only the decimal text of byte 3, for example "3". Byte 4 is not read.
        this.version = Byte.toString(header[3]);
        this.flag = header[5];
        
        this.tagSize = 0;
        // Keeps the low seven bits of each of bytes 6-9. For example, 00 00 02 01 gives (2<<7)|1 =
        // 257.
        for(i=0; i<4; i++) {
        	this.tagSize = this.tagSize << 7;
        	this.tagSize = this.tagSize | (header[6+i] & 0x7F);
        }
	}
	
	public String getLabel() { return this.label; }
	public String getVersion() { return this.version; }
	public byte getFlag() { return this.flag; }
	
	public int getSrcTagsize() { return this.tagSize; }
	
    public byte[] getRowData() {
        byte[] bytes = new byte[ID3V2Header.ID3V2TAG_HEADER_SIZE];

        bytes[0] = 0x49;
        bytes[1] = 0x44;
        bytes[2] = 0x33;
        bytes[3] = 0x03;
        bytes[4] = 0x00;
        bytes[5] = 0x00;

        // Reverses the parsing loop: 257 writes 01 at offset 9, 02 at offset 8 and zeros at
        // offsets 7 and 6. Bits above the low 28 are dropped.
        int tmp = this.tagSize;
        bytes[9] = (byte)(tmp & 0x7F);
        for (int i=8; i>5; i--) {
            tmp = tmp >> 7;
            bytes[i] = (byte)(tmp & 0x7F);
        }

        return bytes;
    }
}
