/*
 * Carries a renewed certificate and private key for one key as JAXB-bound PEM text, plus a numeric
 * record id. Nothing here parses or checks the PEM strings; they pass through as text.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A certificate and private key (PEM) for a key, sent by the system that renewed them.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateRenewal")
public class CertificateRenewal {
	@XmlElement(name = "id") private Integer id;
	/**
	 * keyId is the String id of the key the pair is for; it is not the private key.
	 */
	@XmlElement(name = "keyId") private String keyId;
	@XmlElement(name = "certificate") private String certificate;
	/**
	 * Holds the private key material as text, whereas keyId identifies the key that owns it.
	 */
	@XmlElement(name = "key") private String key;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
