/*
 * Converts between byte arrays and lowercase hex text, two characters per byte.
 */
package com.torbezo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteUtils {

	/**
	 * This method accepts byte strings of the form "0903" (big-endian form).
	 */
	public static final byte[] toBytes(String hexString) throws NumberFormatException {
		int len = hexString.length();
		// Odd lengths are rejected. "0903" yields the bytes 0x09 and 0x03.
		if (len%2 == 1) {
			throw new NumberFormatException("This is not hex string.");
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < len/2; i++) {
			String sub = hexString.substring(i*2, i*2+2);
			byte bb = (byte)(Integer.decode("0x"+sub).intValue() & 0xff);
			bos.write(bb);
		}
		byte[] bytes =  bos.toByteArray();
		try {
			bos.close();
		} catch (IOException e) {}
		return bytes;
	}

	public static final String toHexString(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (byte b: buf) {
			// Formatter treats a negative byte as unsigned here, so (byte)-1 becomes "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
