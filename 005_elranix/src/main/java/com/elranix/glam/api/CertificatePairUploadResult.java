/*
 * Combines two CertificateUploadResult values into one JAXB-bound reply: one for the certificate
 * and one for its private key. build fills both in one call and stores exactly what it receives.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The stored renewals of a certificate and its private key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificatePairUploadResult")
public class CertificatePairUploadResult {
	/**
	 * The certificate and the key each carry their own id, so each half refers to a separate
	 * result.
	 */
	@XmlElement(name = "certificate") private CertificateUploadResult certificate;
	@XmlElement(name = "key") private CertificateUploadResult key;

	/**
	 * Makes no checks, so a null argument leaves that half of the pair null.
	 */
	public static CertificatePairUploadResult build(CertificateUploadResult certificate, CertificateUploadResult key) {
		CertificatePairUploadResult result = new CertificatePairUploadResult();
		result.setCertificate(certificate);
		result.setKey(key);
		return result;
	}

	public CertificateUploadResult getCertificate() {
		return certificate;
	}

	public void setCertificate(CertificateUploadResult certificate) {
		this.certificate = certificate;
	}

	public CertificateUploadResult getKey() {
		return key;
	}

	public void setKey(CertificateUploadResult key) {
		this.key = key;
	}
}
