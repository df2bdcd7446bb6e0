package com.elranix.spring.security;

/**
 * A salted password hash as stored with a user: salt and hash (hex encoded) and the number of
 * iterations they were made with.
 */
public class PasswordHashDetails {

    private String salt;
    private String hash;
    private Integer iterations;

    /**
     * Leaves iterations null; validatePassword never matches such a record until setIterations is
     * called.
     */
    public PasswordHashDetails(String salt, String hash) {
        this.salt = salt;
        this.hash = hash;
    }

    public PasswordHashDetails(String salt, String hash, Integer iterations) {
        this(salt, hash);
        this.iterations = iterations;
    }

    public String getSalt() {
        return salt;
    }

    public String getHash() {
        return hash;
    }

    public Integer getIterations() {
        return iterations;
    }

    public void setIterations(Integer iterations) {
        this.iterations = iterations;
    }
}
