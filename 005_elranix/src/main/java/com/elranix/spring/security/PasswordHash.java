/*
 * Derives and checks salted PBKDF2 hashes with static methods only. createHash draws a fresh salt
 * from the shared SecureRandom and returns salt and hash hex-encoded with the iteration count.
 * validatePassword decodes such a record, derives again with the stored salt and iterations, and
 * compares the two results byte by byte.
 */
package com.elranix.spring.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 password hashes. The services hash the (lower case hex) MD5 of a password, so the
 * clear text never reaches this class.
 */
public class PasswordHash {

    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";

    /**
     * Each of these encodes to 48 hex characters, since toHex writes two digits per byte.
     */
    private static final int SALT_BYTES = 24;
    private static final int HASH_BYTES = 24;

    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHash() {
    }

    /**
     * Hashes the password with a new random salt.
     */
    public static PasswordHashDetails createHash(int iterations, String password)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] hash = pbkdf2(password.toCharArray(), salt, iterations, HASH_BYTES);
        return new PasswordHashDetails(toHex(salt), toHex(hash), iterations);
    }

    /**
     * True when the password hashes to the stored hash with the stored salt and iterations. A
     * record without salt, hash or iterations never matches.
     */
    public static boolean validatePassword(String password, PasswordHashDetails details)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (password == null || details == null || details.getSalt() == null || details.getHash() == null
                || details.getIterations() == null) {
            return false;
        }
        byte[] salt = fromHex(details.getSalt());
        byte[] hash = fromHex(details.getHash());
        // fromHex returns null for an odd length or a non-hex character, as with "abc" or "zz". An
        // empty hash string decodes to zero bytes and is refused here rather than derived.
        if (salt == null || hash == null || hash.length == 0) {
            return false;
        }
        // The derived length follows the stored hash rather than HASH_BYTES, so a record with a
        // different hash length is still compared at its own length.
        byte[] testHash = pbkdf2(password.toCharArray(), salt, details.getIterations(), hash.length);
        return slowEquals(hash, testHash);
    }

    /**
     * Compares in time independent of where the arrays differ.
     */
    private static boolean slowEquals(byte[] a, byte[] b) {
        // Seeding with the XOR of the lengths makes arrays of different length unequal, even when
        // one is a prefix of the other. The loop then ORs in every byte difference over the
        // shorter length.
        int diff = a.length ^ b.length;
        for (int i = 0; i < a.length && i < b.length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // PBEKeySpec takes the key length in bits, so 24 bytes become 192.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
        SecretKeyFactory skf = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
        return skf.generateSecret(spec).getEncoded();
    }

    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] binary = new byte[hex.length() / 2];
        for (int i = 0; i < binary.length; i++) {
            // Character.digit accepts either case, so 'A' and 'a' both give 10; any other
            // character gives -1.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            // High nibble first: "3f" gives 0x30 | 0xf = 63.
            binary[i] = (byte) ((hi << 4) | lo);
        }
        return binary;
    }

    private static String toHex(byte[] array) {
        StringBuilder sb = new StringBuilder(array.length * 2);
        for (byte b : array) {
            // The 0xf mask drops the sign bits the shift copies in, so the byte 0xAB writes "ab",
            // in lower case.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
