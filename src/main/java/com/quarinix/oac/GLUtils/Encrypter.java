package com.quarinix.oac.GLUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encrypts the values that go into tracking URLs: XOR with a fixed key, then URL-safe Base64, so
 * the same input always gives the same text.
 */
public class Encrypter {
	private static final byte[] KEY = "QuarinixOacTrack".getBytes(StandardCharsets.US_ASCII);

	public static String crypt(String value) {
		byte[] data = value.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++) {
			data[i] ^= KEY[i % KEY.length];
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
