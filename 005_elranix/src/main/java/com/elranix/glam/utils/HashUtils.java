/*
 * Hashes a string's UTF-8 bytes with a named digest algorithm and returns lowercase hex, or null
 * when the charset or algorithm is unavailable; the public methods only choose the algorithm name.
 */
package com.elranix.glam.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class HashUtils {
	
	private static final Logger logger = Logger.getLogger(HashUtils.class);
	
    private static String sha(String hash, String value) {
        StringBuilder digested = new StringBuilder();

        try {
            MessageDigest md = MessageDigest.getInstance(hash);

            // A null value fails here with an uncaught NullPointerException, unlike the two
            // checked failures below, which return null.
            byte[] pwdByteArray = value.getBytes("UTF-8");

            byte[] digest = md.digest(pwdByteArray);
            for (byte b : digest) {
                // Masking with 0xFF gives the unsigned byte, so -1 formats as FF; each byte gives
                // exactly two digits.
                digested.append(String.format("%02X", 0xFF & b));
            }
        } catch (UnsupportedEncodingException ex) {
            logger.error("Could not find character set...cannot confirm password.");
            return null;
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Could not find message digest...cannot confirm password.");
            return null;
        }

        // Return the digested string.
        return digested.toString().toLowerCase();
    }

    public static String sha1(String value) {
    	return sha("SHA1", value);
    }
    
    public static String sha256(String value) {
    	return sha("SHA-256", value);
    }
    
}
