/*
 * Static helpers for an HMAC-SHA256 signature and a SHA-256 digest of UTF-8 text, each returned as
 * lower-case hex of 64 characters for their 32-byte outputs.
 */
package com.veldeza.common.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signing and hashing helpers; results are lower-case hex.
 */
public class Cryptex {

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private Cryptex() {
	}

	/**
	 * HMAC-SHA256 of the UTF-8 data with the UTF-8 secret.
	 */
	public static String signHmacSHA256(String secret, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			// Checked algorithm errors become unchecked, so callers need no try block.
			throw new IllegalStateException("Unable to sign with HmacSHA256", e);
		}
	}

	public static String sha256(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return toHex(md.digest(data.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to hash with SHA-256", e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte gives two digits, high nibble first; the mask after the shift drops sign
			// bits, so byte -1 (0xFF) yields "ff".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
