/*
 * Checks that a hash from PasswordHash.createHash validates only when the password, salt and
 * iteration count all match those it was created with, and that hashing the same password twice
 * yields different salts.
 */
package com.elranix.spring.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordHashTest {

    private static final String MD5_PASSWORD = "5f933566e6a228758725650790720349";

    @Test
    public void storedHashAcceptsOnlyTheSamePasswordWithItsSaltAndIterations() throws Exception {
        PasswordHashDetails created = PasswordHash.createHash(1200, MD5_PASSWORD);

        // as a DAO reads it back: salt and hash from the user row, iterations set separately
        PasswordHashDetails stored = new PasswordHashDetails(created.getSalt(), created.getHash());
        // Rebuilt from salt and hash alone, the details need the creation count, 1200, set before
        // validating.
        stored.setIterations(1200);
        assertTrue(PasswordHash.validatePassword(MD5_PASSWORD, stored));
        assertFalse(PasswordHash.validatePassword("e14fcd72fc01736928c70c08a0328de5", stored));

        // One iteration more changes the derived hash, so the right password fails.
        stored.setIterations(1201);
        assertFalse(PasswordHash.validatePassword(MD5_PASSWORD, stored));

        assertNotEquals(created.getSalt(), PasswordHash.createHash(1200, MD5_PASSWORD).getSalt());
    }
}
