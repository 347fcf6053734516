/*
 * Thin wrappers over the Java crypto API. Each call gets a new MessageDigest or Cipher, so no
 * instance is shared between calls or threads. A missing algorithm or padding becomes
 * IllegalStateException, while key and data errors go back to the caller.
 */
package com.tortetro.util;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes (MD5, SHA-256) and AES with a raw key: without an IV in ECB mode, with an IV in CBC mode,
 * both with PKCS5 padding.
 */
public class EncriptionUtils {
	public static byte[] md5(byte[] data) {
		return digest("MD5", data);
	}

	public static byte[] sha256(byte[] data) {
		return digest("SHA-256", data);
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] encryptAES(byte[] key, byte[] data) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = ecbCipher();
		// The key length chooses the AES variant: 16, 24 or 32 bytes; any other length throws
		// InvalidKeyException.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// PKCS5 padding always adds at least one byte, up to the next multiple of 16: 20 bytes
		// give 32, and 16 bytes also give 32.
		return cipher.doFinal(data);
	}

	public static byte[] decryptAES(byte[] key, byte[] data) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = ecbCipher();
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		// With a wrong key, the padding check usually fails with BadPaddingException instead of
		// giving back wrong bytes.
		return cipher.doFinal(data);
	}

	public static byte[] decryptAES(byte[] key, byte[] iv, byte[] src) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV must be 16 bytes, the AES block size, or init throws an
		// InvalidAlgorithmParameterException, which is a GeneralSecurityException.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(src);
	}

	private static Cipher ecbCipher() {
		try {
			return Cipher.getInstance("AES/ECB/PKCS5Padding");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new IllegalStateException(e);
		}
	}
}
