/*
 * Holds one session between a key and the server: the key id, the session secret as a string, and
 * a session number. There is an empty constructor for JAXB and a full constructor for code that
 * builds a session in one step.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The session of a key with the server: the key, its session secret (base64) and the session
 * number.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeySession")
public class KeySession {
	@XmlElement(name = "keyId") private String keyId;
	/**
	 * The secret travels as plain text in the message, both in XML and in toString-free getters,
	 * so whoever reads it must decode it.
	 */
	@XmlElement(name = "secret") private String secret;
	/**
	 * Boxed, so a session built with the empty constructor has a null number until it is set.
	 */
	@XmlElement(name = "sessionNo") private Integer sessionNo;

	/**
	 * Needed by JAXB to unmarshal; every field starts as null.
	 */
	public KeySession() {
	}

	/**
	 * Takes the arguments in the order keyId, secret, sessionNo; all three are swappable strings
	 * or numbers with no checks.
	 */
	public KeySession(String keyId, String secret, Integer sessionNo) {
		this.keyId = keyId;
		this.secret = secret;
		this.sessionNo = sessionNo;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public Integer getSessionNo() {
		return sessionNo;
	}

	public void setSessionNo(Integer sessionNo) {
		this.sessionNo = sessionNo;
	}
}
