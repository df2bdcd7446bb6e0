package com.elranix.glam.services;

import com.elranix.glam.api.KeyCertificate;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.GlamAccessObjectCertificate;
import com.elranix.glam.domain.Pagination;
import com.elranix.glam.utils.HibernateUtils;
import com.elranix.glam.utils.InputStreamUtils;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.exception.GlamException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.hibernate.Criteria;
import org.hibernate.criterion.Expression;

/**
 * Key certificates: checks a certificate and private key pair before it is stored for a key, and
 * finds the key certificates that run out soon.
 */
public class CertificateService extends BaseUserService {
    private static final Logger logger = LogManager.getLogger(CertificateService.class);

    private static final String DEFAULT_ORDER_ON = "expirationDate";
    private static final Map<String, String> ORDER_ON;

    static {
        Map<String, String> temp = new HashMap<>();
        temp.put("name", "distinguishName");
        temp.put("dn", "distinguishName");
        temp.put("expireOn", "expirationDate");
        temp.put("issuedOn", "issuedOn");
        temp.put("keyId", "accessObjectId");
        ORDER_ON = Collections.unmodifiableMap(temp);
    }

    /**
     * A certificate and private key pair that passed the checks, with the bytes to store.
     */
    public static class CertificateValidationResult {
        private final byte[] certificateData;
        private final byte[] keyData;

        CertificateValidationResult(byte[] certificateData, byte[] keyData) {
            this.certificateData = certificateData;
            this.keyData = keyData;
        }

        public byte[] getCertificateData() {
            return certificateData;
        }

        public byte[] getKeyData() {
            return keyData;
        }
    }

    /**
     * Checks a pair issued for a key renewal, both given as PEM text.
     */
    public CertificateValidationResult pkiRequested(String certificate, String key) throws GlamException {
        if (certificate == null || key == null) {
            throw new GlamException("Certificate and key are both required", "SFC_INVALID_CERTIFICATE");
        }
        return validate(certificate.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks an uploaded pair; each file may be PEM or DER.
     */
    public CertificateValidationResult upload(InputStream certificateStream, InputStream keyStream) throws GlamException {
        if (certificateStream == null || keyStream == null) {
            throw new GlamException("Certificate and key are both required", "SFC_INVALID_CERTIFICATE");
        }
        try {
            byte[] certificateData = InputStreamUtils.readAll(certificateStream);
            byte[] keyData = InputStreamUtils.readAll(keyStream);
            return validate(certificateData, keyData);
        } catch (IOException ex) {
            logger.error("Could not read certificate upload: " + ex.getMessage());
            throw new GlamException("Could not read the certificate or key", ex, "SFC_INVALID_CERTIFICATE");
        }
    }

    /**
     * The certificate must be a currently valid X.509 certificate, the key a private key (PKCS#8,
     * or PKCS#1 RSA / SEC1 EC in PEM) that belongs to the certificate's public key, which is checked
     * by signing with the key and verifying with the certificate.
     */
    CertificateValidationResult validate(byte[] certificateData, byte[] keyData) throws GlamException {
        X509Certificate certificate;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificateData));
        } catch (GeneralSecurityException | ClassCastException ex) {
            logger.error("Invalid certificate: " + ex.getMessage());
            throw new GlamException("Invalid certificate", ex, "SFC_INVALID_CERTIFICATE");
        }

        try {
            certificate.checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
            logger.error("Certificate " + certificate.getSubjectX500Principal() + " not valid now: " + ex.getMessage());
            throw new GlamException("Certificate is not valid at this time", ex, "SFC_CERTIFICATE_NOT_VALID");
        }

        PublicKey publicKey = certificate.getPublicKey();
        PrivateKey privateKey;
        try {
            byte[] pkcs8 = toPkcs8(keyData);
            privateKey = KeyFactory.getInstance(publicKey.getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (GeneralSecurityException | IOException | IllegalArgumentException ex) {
            logger.error("Invalid private key: " + ex.getMessage());
            throw new GlamException("Invalid private key", ex, "SFC_INVALID_KEY");
        }

        if (!keyMatches(privateKey, publicKey)) {
            throw new GlamException("Private key does not belong to the certificate", "SFC_KEY_MISMATCH");
        }
        return new CertificateValidationResult(certificateData, keyData);
    }

    /**
     * The DER PKCS#8 form of the key, from PEM (PRIVATE KEY, RSA PRIVATE KEY or EC PRIVATE KEY) or
     * from DER PKCS#8 as it is.
     */
    private static byte[] toPkcs8(byte[] keyData) throws IOException {
        String text = new String(keyData, StandardCharsets.ISO_8859_1);
        if (!text.contains("-----BEGIN")) {
            return keyData;
        }
        String type = text.substring(text.indexOf("-----BEGIN ") + 11, text.indexOf("-----", text.indexOf("-----BEGIN ") + 11));
        String body = text.substring(text.indexOf("-----", text.indexOf("-----BEGIN ") + 11) + 5, text.indexOf("-----END"));
        byte[] der = Base64.getMimeDecoder().decode(body.trim());
        switch (type) {
            case "PRIVATE KEY":
                return der;
            case "RSA PRIVATE KEY":
                return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                        RSAPrivateKey.getInstance(der)).getEncoded();
            case "EC PRIVATE KEY":
                ECPrivateKey ecKey = ECPrivateKey.getInstance(der);
                return new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, ecKey.getParameters()),
                        ecKey).getEncoded();
            default:
                throw new IOException("Unsupported key type " + type);
        }
    }

    private static boolean keyMatches(PrivateKey privateKey, PublicKey publicKey) throws GlamException {
        String algorithm = "EC".equals(publicKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + publicKey.getAlgorithm();
        byte[] challenge = "certificate key pair check".getBytes(StandardCharsets.UTF_8);
        try {
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(privateKey);
            signer.update(challenge);
            byte[] signature = signer.sign();

            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(challenge);
            return verifier.verify(signature);
        } catch (GeneralSecurityException ex) {
            logger.error("Could not check key pair: " + ex.getMessage());
            throw new GlamException("Could not check the key against the certificate", ex, "SFC_KEY_MISMATCH");
        }
    }

    /**
     * Key certificates that expire within the given number of days from now, including those
     * already expired, with their key.
     */
    public CenterResult<KeyCertificate> findExpiringCertificates(Pagination pagination, int days) throws GlamException {
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.DAY_OF_MONTH, days);

        return DatabaseHandler.create(sessionFactory).session(s -> {
            Criteria criteria = s.createCriteria(GlamAccessObjectCertificate.class)
                    .add(Expression.isNotNull("expirationDate"))
                    .add(Expression.le("expirationDate", limit.getTime()));
            HibernateUtils.addOrder(criteria, pagination, ORDER_ON, DEFAULT_ORDER_ON);
            CenterResult<GlamAccessObjectCertificate> found = HibernateUtils.list(criteria, pagination);

            // Converted while the session is open, because the key is read through a lazy relation.
            List<KeyCertificate> certificates = new ArrayList<>();
            if (found.getList() != null) {
                for (GlamAccessObjectCertificate certificate : found.getList()) {
                    certificates.add(certificate.toApi());
                }
            }
            CenterResult<KeyCertificate> result = new CenterResult<>();
            result.setCount(found.getCount());
            result.setList(certificates);
            return result;
        });
    }
}
