/*
 * Encrypts UTF-8 text with AES-CBC and PKCS5 padding and returns the ciphertext as lowercase hex
 * via MD5Util.toHex.
 */
package com.raldator.sdk.app.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiCrypter {

	/** AES/CBC加密，返回十六进制密文 */
	public static String encrypt(String text, String key, String iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key must be 16, 24 or 32 UTF-8 bytes and the iv 16 bytes; otherwise init throws,
			// and the error comes back wrapped in IllegalStateException. For example, 7 bytes of
			// text pad to one 16-byte block, giving 32 hex characters.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
			return MD5Util.toHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
