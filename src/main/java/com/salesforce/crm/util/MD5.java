/*
 * Computes the MD5 hash of a byte range as a 32-character lowercase hex string. It logs and
 * returns null if MD5 is unavailable. The class has only static use.
 */
package com.salesforce.crm.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MD5 {

	private static final Logger logger = AXMLog
			.getLogger(MD5.class);

	public static String digest(byte[] data, int off, int len) {
		try {
			// get the MD5 byte
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data, off, len);
			byte[] d = md.digest();

			// convert to hex string
			StringBuilder result = new StringBuilder(32);

			for (final byte b : d) {
				// Masking makes the byte unsigned, so -1 becomes 255 ("ff"). Values below 16 get a
				// leading zero so each byte yields two digits, with 10 giving "0a".
				int value = b & 0xFF;
				if (value < 16) {
					// in case of single char, make sure it's zero-padded
					result.append("0");
				}
				result.append(Integer.toHexString(value));
			}

			return result.toString();

		} catch (NoSuchAlgorithmException e) {
			logger
					.log(Level.SEVERE, "md5 not supported!", e);
			return null;
		}
	}

	private MD5() {
		assert false: "don't construct me!";
	}
}
