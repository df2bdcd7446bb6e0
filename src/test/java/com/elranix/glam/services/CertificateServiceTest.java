package com.elranix.glam.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elranix.sog.logic.exception.GlamException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The certificate and key pair check that guards every key certificate upload and PKI renewal.
 * The two pairs are self-signed P-256 certificates valid until 2126.
 */
public class CertificateServiceTest {

    /** A certificate and its key, also handed in by KeyCertificateControllerTest. */
    public static final String CERT_A =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIBgjCCASegAwIBAgIUBsHivw5SII21MVHr1gRuEB8x22cwCgYIKoZIzj0EAwIw\n" +
            "FTETMBEGA1UEAwwKdGVzdC1rZXktYTAgFw0yNjEyMTIxMzE4MTJaGA8yMTI2MTEx\n" +
            "ODEzMTgxMlowFTETMBEGA1UEAwwKdGVzdC1rZXktYTBZMBMGByqGSM49AgEGCCqG\n" +
            "SM49AwEHA0IABO/lkNSzhcAZ3hcY0+IDKwA/l4VZpYuomP86Da6LVtKnXwjDPkYC\n" +
            "p9V4WCqQ9/8Z/HEDvaf4zSAwG6U9dazd+0WjUzBRMB0GA1UdDgQWBBTYzHfb4EwC\n" +
            "gxFXfk3kmJ1/kfmBkjAfBgNVHSMEGDAWgBTYzHfb4EwCgxFXfk3kmJ1/kfmBkjAP\n" +
            "BgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQCfGvE45RBkOZveG8U/\n" +
            "yRlRKJCLqmc9hn9faS6e3+F3IwIhAIgycPBt4Oy/vnI8uhIb2r3bKhm/FPIw22cj\n" +
            "vv9/nBAh\n" +
            "-----END CERTIFICATE-----\n";
    public static final String KEY_A =
            "-----BEGIN PRIVATE KEY-----\n" +
            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgs90CShRdWcbwc46T\n" +
            "p3WyoerHuvOyBekgTCznVjzWMhmhRANCAATv5ZDUs4XAGd4XGNPiAysAP5eFWaWL\n" +
            "qJj/Og2ui1bSp18Iwz5GAqfVeFgqkPf/GfxxA72n+M0gMBulPXWs3ftF\n" +
            "-----END PRIVATE KEY-----\n";
    private static final String KEY_B =
            "-----BEGIN PRIVATE KEY-----\n" +
            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQguLP2ThwB9K7KhhS7\n" +
            "f8Yzi7YhubG8ICqwCdT/KDIwoemhRANCAAQXh5eFDXdFj+wRpGpGo9Rz9yXo1sTd\n" +
            "QEA00R39MOQwRE83xhGYTXFOaO5RPvywC+VCj7/tVoaLL+9YkSml8jBk\n" +
            "-----END PRIVATE KEY-----\n";

    private final CertificateService service = new CertificateService();

    @Test
    public void uploadedPairThatBelongsTogetherIsKeptAsGiven() throws GlamException {
        CertificateService.CertificateValidationResult result = service.upload(
                new ByteArrayInputStream(CERT_A.getBytes(StandardCharsets.US_ASCII)),
                new ByteArrayInputStream(KEY_A.getBytes(StandardCharsets.US_ASCII)));

        assertArrayEquals(CERT_A.getBytes(StandardCharsets.US_ASCII), result.getCertificateData());
        assertArrayEquals(KEY_A.getBytes(StandardCharsets.US_ASCII), result.getKeyData());
    }

    @Test
    public void keyOfAnotherCertificateIsRejected() {
        try {
            service.pkiRequested(CERT_A, KEY_B);
            fail("A key that does not match the certificate must be refused");
        } catch (GlamException ex) {
            assertEquals("SFC_KEY_MISMATCH", ex.getSfc());
        }
    }

    @Test
    public void textThatIsNoCertificateIsRejected() {
        try {
            service.pkiRequested(KEY_A, KEY_A);
            fail("A key in place of the certificate must be refused");
        } catch (GlamException ex) {
            assertEquals("SFC_INVALID_CERTIFICATE", ex.getSfc());
        }
    }
}
