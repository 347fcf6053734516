/*
 * Encrypts a string with AES/CBC/PKCS5Padding under a fixed 16-byte key and IV and returns the
 * ciphertext as hex.
 */
package com.tortetro.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals a request value for the SP server as a hex string: AES/CBC with the SP key and IV, the scheme in which
 * the server sends its stream URLs back (SPPlayerActivity).
 */
public class AESCrypto {
	public static String AESEncode(String text) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"),
				new IvParameterSpec("AES_IV_16_BYTES_".getBytes()));
		// Padding fills whole 16-byte blocks, so a 5-byte text gives 16 bytes, or 32 hex
		// characters.
		return ByteUtils.toHexString(cipher.doFinal(text.getBytes()));
	}
}
