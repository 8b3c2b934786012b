package com.raldator.sdk.app;

import static org.junit.Assert.assertEquals;

import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.MD5Util;

import org.junit.Test;

/** The wire format every sign and encrypted field rests on; expected values made with md5sum and openssl. */
public class CryptoTest {

	@Test
	public void md5IsLowerCaseHex() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.MD5(""));
		assertEquals("d435b5ddb095f0dc9ba8a0e081a39ef2", MD5Util.MD5("game-key-1001"));
	}

	@Test
	public void apiCrypterIsAes256CbcInHex() {
		// key: MD5 of the game key; iv: characters 8 to 24 of the MD5 of the game id
		assertEquals("240bb91e16c8bc3014551c11335ae538",
				ApiCrypter.encrypt("secret1", MD5Util.MD5("game-key-1001"), MD5Util.MD5("1001").substring(8, 24)));
	}
}
