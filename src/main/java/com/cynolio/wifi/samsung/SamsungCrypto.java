/*
 * AES-128-CBC helpers with PKCS5 padding and a hex wire format. The same 16-byte key comes either
 * from a PIN through pinKey or from the random generator through newKey. encrypt prepends a fresh
 * random IV to the cipher text before hex encoding, and decrypt splits that IV off again.
 */
package com.cynolio.wifi.samsung;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES as the PIN-paired (encrypted) Samsung TVs use it: AES-128-CBC, a random IV before the
 * cipher text, everything hex encoded on the wire.
 */
public class SamsungCrypto {
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The key both sides derive from the PIN shown on the TV.
	 */
	public static byte[] pinKey(String pin) throws GeneralSecurityException {
		// The key is the first 16 bytes of the SHA-256 of the PIN's UTF-8 bytes, which fits
		// AES-128.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8));
		return Arrays.copyOf(digest, 16);
	}

	public static byte[] newKey() {
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		return key;
	}

	public static String encrypt(byte[] key, byte[] plain) throws GeneralSecurityException {
		// newKey also supplies the IV, so each call gets a new random 16-byte IV.
		byte[] iv = newKey();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain);
		// The output is the IV followed by the body. A 5-byte plaintext pads to 16 bytes, giving
		// 32 bytes and 64 hex characters.
		byte[] out = Arrays.copyOf(iv, iv.length + body.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return toHex(out);
	}

	public static byte[] decrypt(byte[] key, String hex) throws GeneralSecurityException {
		byte[] in = fromHex(hex);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The first 16 decoded bytes are the IV and the rest is the cipher text, matching
		// encrypt's layout.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, 16));
		return cipher.doFinal(in, 16, in.length - 16);
	}

	public static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Each byte becomes two lowercase hex digits, so byte -1 becomes "ff".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public static byte[] fromHex(String hex) {
		// An odd-length string drops its last character: "abc" decodes to a single byte.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
