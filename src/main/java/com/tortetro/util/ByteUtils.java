/*
 * Converts between byte arrays and hex strings, writing each byte as two lowercase hex digits and
 * parsing the string two characters at a time.
 */
package com.tortetro.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteUtils {
	public static final String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b));
		}
		
		return sb.toString();
	}
	
	public static final byte[] toBytes(String s) throws NumberFormatException {
		int len = s.length();
		
		// An odd length throws; "0aff" gives {0x0a, (byte) 0xff}.
		if (len % 2 == 1) {
			throw new NumberFormatException("This is not hex string.");
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		for (int i = 0; i < len/2; i++) {
			byte b = (byte) (Integer.decode("0x" + s.substring(i * 2, i * 2 + 2)) & 0xFF);
			bos.write(b);
		}
		
		byte[] ret = bos.toByteArray();
		try {
			bos.close();
		} catch (IOException e) {
		}
		return ret;
	}
}
