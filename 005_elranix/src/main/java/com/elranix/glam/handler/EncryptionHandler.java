/*
 * Wraps EncryptionUtils encryption and decryption with a salt that is either taken directly from a
 * string id or built from an integer id, and passes data through unchanged when no secret is
 * given.
 */
package com.elranix.glam.handler;

import com.elranix.glam.utils.EncryptionUtils;

public class EncryptionHandler {
	private final int length;
	
	public EncryptionHandler (int length) {
		this.length = length;
	}
	
	public EncryptionHandler () {
		this(4);
	}
	
	/**
	 * Repeats the id as eight hex digits, length times: id 26 with the default length 4 gives
	 * 0000001a four times, 32 characters.
	 */
	private String generateSalt(Integer id) {
		StringBuilder sb = new StringBuilder();
		
		for (int i=0; i<this.length; i++) {
			sb.append(String.format("%08x", id));
		}
		
		return sb.toString();
	}
	
	private byte[] _encrypt(String secret, String salt, byte[] rawData) {
		// A null or empty secret returns the input array itself.
		if (null == secret || secret.isEmpty()) {
			return rawData;
		}
				
		return EncryptionUtils.encrypt(rawData, secret, salt);
	}
	
	public byte[] encrypt(String secret, Integer id, byte[] rawData) {
		String salt = generateSalt(id);
		return _encrypt(secret, salt, rawData);
	}
	
	/**
	 * The string id is used as the salt as is.
	 */
	public byte[] encrypt(String secret, String id, byte[] rawData) {
		String salt = id;
		return _encrypt(secret, salt, rawData);
	}
	
	private byte[] _decrypt(String secret, String salt, byte[] encryptedData) {
		if (null == secret || secret.isEmpty()) {
			return encryptedData;
		}
				
		return EncryptionUtils.decrypt(encryptedData, secret, salt);
	}
	
	public byte[] decrypt(String secret, Integer id, byte[] encryptedData) {		
		String salt = generateSalt(id);
		return _decrypt(secret, salt, encryptedData);
	}
	
	public byte[] decrypt(String secret, String id, byte[] encryptedData) {
		String salt = id;
		return _decrypt(secret, salt, encryptedData);
	}
	
}
