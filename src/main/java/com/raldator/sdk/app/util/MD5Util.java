/*
 * Computes the MD5 digest of UTF-8 text as hex. toHex is shared with ApiCrypter.
 */
package com.raldator.sdk.app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/** 32位小写MD5 */
	public static String MD5(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking makes the byte unsigned, and %02x keeps two characters per byte: -1 becomes
			// 255, written "ff", and 10 becomes "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
