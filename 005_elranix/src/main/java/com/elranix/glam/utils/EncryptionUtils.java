/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS7/PKCS5 padding, by two routes.
 * The Bouncy Castle methods, which the short encrypt and decrypt overloads call, decode a hex
 * secret straight into the key and a hex salt, dashes removed, into the IV. The Java-provider
 * methods instead derive a 256-bit key from the secret with PBKDF2-HMAC-SHA256, so the same
 * arguments give different ciphertexts on the two routes. The encrypt and decrypt methods log
 * checked crypto failures and return null.
 */
package com.elranix.glam.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class EncryptionUtils {

	private static final Logger logger = LogManager.getLogger(EncryptionUtils.class);
	
	/**
	 * Used in this class only by encryptJava and decryptJava; HASH_BYTE_SIZE 32 gives a 32*8 =
	 * 256-bit derived key.
	 */
	private static final String encryptionAlgorithm = "PBKDF2WithHmacSHA256";
	private static final String cipherTransformation = "AES/CBC/PKCS5Padding";
	public static final int HASH_BYTE_SIZE = 32;
	private static final int iteration = 2021;
	
	/**
	 * A fixed default salt means every call with one secret gets the same IV; decrypt must use the
	 * matching overload.
	 */
	public static byte[] encrypt(byte[] rawData, String secret) {
		return encryptBouncy(rawData, secret, "00000000-0000-0000-0000-000000000000");
	}
	public static byte[] encrypt(byte[] rawData, String secret, String salt) {
		return encryptBouncy(rawData, secret, salt);
	}
	public static byte[] decrypt(byte[] rawData, String secret) {
		return decryptBouncy(rawData, secret, "00000000-0000-0000-0000-000000000000");
	}
	public static byte[] decrypt(byte[] rawData, String secret, String salt) {
		return decryptBouncy(rawData, secret, salt);
	}
	
	public static byte[] encryptBouncy(byte[] rawData, String secret, String salt) {
		BlockCipher engine = new AESEngine();
	    BlockCipherPadding padding = new PKCS7Padding();
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), padding);
		
		// The secret must be hex for a 16, 24 or 32 byte AES key (32, 48 or 64 digits); other
		// lengths throw at init, uncaught here.
		byte[] plainKey = fromHex(secret);
		// Stripping dashes turns a 36-character UUID-shaped salt into 32 hex digits, the 16-byte
		// IV that CBC needs.
		byte[] iv = fromHex(salt.replace("-", ""));
	    byte[] secretKey;
	    // No key derivation on this route; the decoded bytes are the key itself.
	    secretKey = plainKey;

	    CipherParameters params = new ParametersWithIV(new KeyParameter(secretKey), iv); 

	    cipher.init(true, params);

	    // Output grows to the next whole block: 5 bytes give 16, and 16 bytes give 32 because
	    // PKCS7 then adds a full padding block.
	    byte[] cipherText = new byte[cipher.getOutputSize(rawData.length)];
	    int outputLen = cipher.processBytes(rawData, 0, rawData.length, cipherText, 0);

	    try {
			// Writes the padded last block after what processBytes produced; a CryptoException
			// here becomes a null return.
			cipher.doFinal(cipherText, outputLen);
		} catch (CryptoException ex) 
		{
			logger.error("{}", ex);
			return null;
		}

	    return cipherText;
	}
	
	
	public static byte[] decryptBouncy(byte[] encyptedData, String secret, String salt) {
		BlockCipher engine = new AESEngine();
	    BlockCipherPadding padding = new PKCS7Padding();
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), padding);
		byte[] plainKey = fromHex(secret);
		byte[] iv = fromHex(salt.replace("-", ""));
		
	    byte[] secretKey;
	    secretKey = plainKey;

	    CipherParameters params = new ParametersWithIV(new KeyParameter(secretKey), iv); 

	    cipher.init(false, params);

	    // Only an upper bound when decrypting, since the padding length is unknown until doFinal.
	    byte[] plainText = new byte[cipher.getOutputSize(encyptedData.length)];
	    int outputLen = cipher.processBytes(encyptedData, 0, encyptedData.length, plainText, 0);

	    try {
			// Strips padding from the held-back last block: 32 ciphertext bytes of 16 plaintext
			// bytes give outputLen 16 and finalLen 0; a failed padding check returns null.
			int finalLen = cipher.doFinal(plainText, outputLen);
			
			byte[] result = new byte[outputLen + finalLen];
			System.arraycopy(plainText, 0, result, 0, result.length);
			return result;
			
		} catch (CryptoException ex) {
	    	logger.error("{}", ex);
	    	return null;
		}
	}
	
	/**
	 * Each hex pair becomes one byte, "0aff" giving {10, -1} since 255 casts to -1; an odd
	 * trailing digit is dropped and non-hex input throws NumberFormatException.
	 */
	private static byte[] fromHex(String hex) {
	    byte[] binary = new byte[hex.length() / 2];
	    for (int i = 0; i < binary.length; i++) {
	        binary[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
	    }
	    return binary;
	}
	
	/**
	 * PBKDF2 with HMAC-SHA1 over raw byte secret and salt; len counts bytes, so 16 asks for 128
	 * bits.
	 */
	public static byte[] calculateSecret(int len, byte[] secret, byte[] salt, int iterations) {
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA1Digest());
        gen.init(secret, salt, iterations);

        return ((KeyParameter) gen.generateDerivedMacParameters(len * 8)).getKey();
	}

	
	public static byte[] encryptJava(byte[] rawData, String secret, String salt) {
		try {

			byte[] iv = fromHex(salt.replace("-", ""));
			IvParameterSpec ivspec = new IvParameterSpec(iv);

			SecretKeyFactory factory = SecretKeyFactory.getInstance(encryptionAlgorithm);
			// The salt string's own bytes, dashes included, salt the derivation while its
			// hex-decoded form is the IV; the secret is used as characters, not hex.
			KeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(), iteration, HASH_BYTE_SIZE * 8);
			SecretKey tmp = factory.generateSecret(spec);
			SecretKeySpec secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");

			Cipher cipher = Cipher.getInstance(cipherTransformation);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
			return cipher.doFinal(rawData);

		} catch (NoSuchAlgorithmException ex) {
			logger.error("{}", ex);
		} catch (InvalidAlgorithmParameterException ex) {
			logger.error("{}", ex);
		} catch (InvalidKeyException ex) {
			logger.error("{}", ex);
		} catch (InvalidKeySpecException ex) {
			logger.error("{}", ex);
		} catch (BadPaddingException ex) {
			logger.error("{}", ex);
		} catch (IllegalBlockSizeException ex) {
			logger.error("{}", ex);
		} catch (NoSuchPaddingException ex) {
			logger.error("{}", ex);
		}

		return null;
	}
	
	
	public static byte[] decryptJava(byte[] encyptedData, String secret, String salt) {
		try {
			byte[] iv = fromHex(salt.replace("-", ""));
			IvParameterSpec ivspec = new IvParameterSpec(iv);

			SecretKeyFactory factory = SecretKeyFactory.getInstance(encryptionAlgorithm);
			KeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(), iteration, HASH_BYTE_SIZE * 8);
			SecretKey tmp = factory.generateSecret(spec);
			SecretKeySpec secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");

			Cipher cipher = Cipher.getInstance(cipherTransformation);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);
			// A wrong secret or salt usually surfaces as BadPaddingException, ending in null.
			return cipher.doFinal(encyptedData);

		} catch (NoSuchAlgorithmException ex) {
			logger.error("{}", ex);
		} catch (InvalidAlgorithmParameterException ex) {
			logger.error("{}", ex);
		} catch (InvalidKeyException ex) {
			logger.error("{}", ex);
		} catch (InvalidKeySpecException ex) {
			logger.error("{}", ex);
		} catch (BadPaddingException ex) {
			logger.error("{}", ex);
		} catch (IllegalBlockSizeException ex) {
			logger.error("{}", ex);
		} catch (NoSuchPaddingException ex) {
			logger.error("{}", ex);
		}

		return null;
	}
}
