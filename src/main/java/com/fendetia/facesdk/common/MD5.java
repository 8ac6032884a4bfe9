/*
 * Computes an MD5 digest and renders it as 32 lowercase hex characters, returning null if any
 * exception occurs. The String overload converts the text with the platform default charset before
 * hashing.
 */
package com.fendetia.facesdk.common;

import java.security.MessageDigest;

public class MD5 {
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String hexdigest(String text) {
		try {
			return hexdigest(text.getBytes());
		} catch (Exception e) {
		}
		return null;
	}

	public static String hexdigest(byte[] bytes) {
		try {
			MessageDigest messageDigest = MessageDigest
					.getInstance("MD5");
			messageDigest.update(bytes);
			byte[] digest = messageDigest.digest();
			char[] hexChars = new char[32];
			int i = 0;
			for (int j = 0; j < 16; j++) {
				// k is sign-extended, so the high nibble is taken with >>> 4 and then masked; e.g.
				// byte 0xAB (-85) yields 'a' then 'b'.
				int k = digest[j];
				hexChars[(i++)] = HEX_DIGITS[(0xF & k >>> 4)];
				hexChars[(i++)] = HEX_DIGITS[(k & 0xF)];
			}
			return new String(hexChars);
		} catch (Exception e) {
		}
		return null;
	}
}
