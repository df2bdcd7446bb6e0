/*
 * Links one user to one key's push notifications, bound to XML by JAXB field access. The id names
 * the subscription itself, keyId and userId name its two sides, and token is where the message is
 * delivered.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A subscription of a user to the push notifications of a key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotificationSubscription")
public class NotificationSubscription {
	/**
	 * Boxed, so it may be null, as when the element is absent from incoming XML.
	 */
	@XmlElement(name = "id") private Integer id;
	@XmlElement(name = "keyId") private String keyId;
	@XmlElement(name = "userId") private String userId;
	/**
	 * The push token of the user's device.
	 */
	@XmlElement(name = "token") private String token;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
