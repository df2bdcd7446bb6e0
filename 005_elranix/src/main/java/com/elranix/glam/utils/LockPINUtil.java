/*
 * Stores an integer code as AES ciphertext and reads it back, and tests a feature bit of a version
 * number.
 */
package com.elranix.glam.utils;

import java.nio.ByteBuffer;

public class LockPINUtil {
	public static final int SUPPORT_COMMISSION_FIX = 2;
	public static final int SUPPORT_DISABLE = 3;
	public static final int SUPPORT_VERIFIED_PIN = 4;
	
	public static byte[] encrypt(String secret, int code) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.putInt(code);
		buffer.rewind();
		byte[] tmp = buffer.array();
		return EncryptionUtils.encrypt(tmp, secret);
	}
	
	public static int decrypt(String secret, byte[] encoded) {
		byte[] tmp = EncryptionUtils.decrypt(encoded, secret);
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.put(tmp);
		buffer.rewind();
		return buffer.getInt();
	}
	
	public static boolean supportPinCode(Integer version) {
		if(version == null) {
			return false;
		}
		// Tests bit 2 of the second-lowest byte: 1024 gives 1024>>8 = 4, 4&4 = 4, true; 4 gives
		// false.
		return (version>>8 & SUPPORT_VERIFIED_PIN) == SUPPORT_VERIFIED_PIN;
	}
}
