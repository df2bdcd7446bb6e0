/*
 * Describes one certificate held by a key. It gives the key both as a bare id and as a minimal key
 * object, along with whether this is the key's own certificate or its CA certificate. It also
 * holds the subject name and three timestamps. JAXB binds every field directly, so each XML
 * element name matches its field.
 */
package com.elranix.glam.api;

import com.elranix.glam.api.minimal.KeyMinimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A certificate installed on a key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyCertificate")
public class KeyCertificate {
	/**
	 * Boxed, so the id is null until the certificate has been stored.
	 */
	@XmlElement(name = "id") private Integer id;
	/**
	 * keyId and key can both be sent, and nothing here keeps them consistent; a caller that sets
	 * one does not change the other.
	 */
	@XmlElement(name = "keyId") private String keyId;
	@XmlElement(name = "key") private KeyMinimal key;
	/**
	 * Uses the two-value enum from ICertificateShared, which allows only CERTIFICATE or CA, not
	 * the wider eType.
	 */
	@XmlElement(name = "type") private ICertificateShared.eKeyCertificateType type;
	/**
	 * The distinguished name of the subject.
	 */
	@XmlElement(name = "dn") private String dn;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "createdOn") private Integer createdOn;
	/**
	 * Boxed like createdOn, so an unknown issue or expiry time travels as null rather than 0.
	 */
	@XmlElement(name = "issuedOn") private Integer issuedOn;
	@XmlElement(name = "expireOn") private Integer expireOn;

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

	public KeyMinimal getKey() {
		return key;
	}

	public void setKey(KeyMinimal key) {
		this.key = key;
	}

	public ICertificateShared.eKeyCertificateType getType() {
		return type;
	}

	public void setType(ICertificateShared.eKeyCertificateType type) {
		this.type = type;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public Integer getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Integer createdOn) {
		this.createdOn = createdOn;
	}

	public Integer getIssuedOn() {
		return issuedOn;
	}

	public void setIssuedOn(Integer issuedOn) {
		this.issuedOn = issuedOn;
	}

	public Integer getExpireOn() {
		return expireOn;
	}

	public void setExpireOn(Integer expireOn) {
		this.expireOn = expireOn;
	}
}
