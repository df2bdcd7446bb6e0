package com.elranix.spring.security.saml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

/**
 * Loads the key stores holding the keys and certificates used to sign and check SAML messages.
 */
public class KeystoreUtils {

    private KeystoreUtils() {
    }

    /**
     * Loads a key store of the given type (e.g. JKS) from the stream. The provider may be null for
     * the default one.
     */
    public static KeyStore loadKeyStore(String type, InputStream is, String password, String provider)
            throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
        // A null or empty provider selects the default provider for the type.
        KeyStore keystore = (provider == null || provider.isEmpty())
                ? KeyStore.getInstance(type)
                : KeyStore.getInstance(type, provider);
        // A null stream gives an empty key store; the library skips the integrity check when the
        // password is null. The stream stays open; the caller closes it.
        keystore.load(is, password == null ? null : password.toCharArray());
        return keystore;
    }

    /**
     * Loads a key store of the given type from a file.
     */
    public static KeyStore loadKeyStore(String type, File file, String password, String provider)
            throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
        // This variant owns the stream and closes it, even when loading fails.
        try (InputStream is = new FileInputStream(file)) {
            return loadKeyStore(type, is, password, provider);
        }
    }
}
