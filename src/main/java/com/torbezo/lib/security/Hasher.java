/*
 * Returns the MD5 digest of a byte array as a hex string via ByteUtils, or null if hashing fails.
 */
package com.torbezo.lib.security;

import com.torbezo.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher {
	
	public static final String generateMd5CheckSum(byte[] bytes) {
		String checkSum = null;
		InputStream in = new ByteArrayInputStream(bytes);
		
		final int UPDATE_BYTE_SIZE = 8192;
		byte[] buffer = new byte[UPDATE_BYTE_SIZE];
		int byteCount;
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			// Reads 8192-byte chunks until read returns -1; an empty array yields the digest of
			// empty input.
			while ((byteCount = in.read(buffer)) > 0) {
				digester.update(buffer, 0, byteCount);
			};
			byte[] digest = digester.digest();
			String hex = ByteUtils.toHexString(digest);
			return hex;
		}catch(IOException e) {
			e.printStackTrace();
		}catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// Reached only after an exception, so the result is null.
		return checkSum;
	}

}
