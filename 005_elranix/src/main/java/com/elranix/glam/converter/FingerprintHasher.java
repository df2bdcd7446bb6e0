/*
 * MD5-hashes fingerprint bytes into a 32-character lowercase hex string; the String overload first
 * decodes standard Base64, so malformed text throws IllegalArgumentException before hashing.
 */
package com.elranix.glam.converter;

import java.util.Base64;

import org.springframework.util.DigestUtils;

public class FingerprintHasher {

	public static String calculateHash(String base64Data) {
		byte[] rawFingerprintData = Base64.getDecoder().decode(base64Data);
		return calculateHash(rawFingerprintData);
	}
	
	public static String calculateHash(byte[] data) { 
		try {
			return DigestUtils.md5DigestAsHex(data);
		}
		catch(Exception ex) {
			throw ex;
		}
	}
}
