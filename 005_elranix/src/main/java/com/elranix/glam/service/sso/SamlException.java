/*
 * Carries a string error code alongside the usual message and cause for SAML failures. The static
 * factories pair each code constant with a fixed message, so callers build the exception in one
 * call and can later branch on getCode rather than on message text.
 */
package com.elranix.glam.service.sso;

public class SamlException extends Exception {

    public static final String SFC_NOT_SUPPORTED_ERROR = "SFC_NOT_SUPPORTED_ERROR";
    public static final String SFC_IO_ERROR = "SFC_ERR_IO";
    public static final String SRC_CONFIG_ERROR = "SFC_ERR_CFG";
    public static final String SRC_SAML_ERROR = "SFC_ERR_SAML";
    public static final String SRC_KEYSTORE_ERROR = "SFC_KEYSTORE_SAML";
    public static final String SRC_KEYSTORE_MISSING_ERROR = "SFC_KEYSTORE_MISSING";
    
    /**
     * Set once by either constructor and never changed afterwards; the factories always fill it
     * from one of the constants above.
     */
    private String code;
    
    
    public SamlException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
    
    public SamlException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
    
    /**
     * This factory and keystoreNotFound take no cause, so getCause returns null for them, unlike
     * the other factories.
     */
    public static SamlException notSupported() {
        return new SamlException(SamlException.SFC_NOT_SUPPORTED_ERROR, "SAML Provider not supported");
    }
    
    public static SamlException ioException(Throwable e) {
        return new SamlException(SamlException.SFC_IO_ERROR, "General IO Exception", e);
    }
    public static SamlException configException(Throwable e) {
        return new SamlException(SamlException.SRC_CONFIG_ERROR, "SAML Configuration Exception", e);
    }
    public static SamlException samlException(Throwable e) {
        return new SamlException(SamlException.SRC_SAML_ERROR, "SAML Exception", e);
    }
    public static SamlException keystoreException(Throwable e) {
        return new SamlException(SamlException.SRC_KEYSTORE_ERROR, "Keystore Exception", e);
    }
    
    public static SamlException keystoreNotFound() {
        return new SamlException(SamlException.SRC_KEYSTORE_MISSING_ERROR, "Keystore not found");
    }
}
