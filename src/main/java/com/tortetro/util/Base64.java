package com.tortetro.util;

/**
 * Standard Base64 without line breaks.
 */
public class Base64 {
	public static byte[] encodeBase64(byte[] data) {
		// Empty data gives an empty array; null data throws NullPointerException.
		return java.util.Base64.getEncoder().encode(data);
	}
}
