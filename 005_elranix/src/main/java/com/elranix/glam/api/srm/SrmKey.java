/*
 * Describes a key as exchanged with a stakeholder system, Serializable for Java serialization as
 * well as bound to XML through its fields.
 */
package com.elranix.glam.api.srm;

import com.elranix.glam.api.Key;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A key as it is exchanged with an SRM stakeholder system.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SrmKey")
public class SrmKey implements Serializable {
	@XmlElement(name = "keyId") private String keyId;
	/**
	 * Boxed, unlike the int key serial in SrmLog, so an unset serial stays null here rather than
	 * reading as 0.
	 */
	@XmlElement(name = "keySerialNo") private Integer keySerialNo;
	@XmlElement(name = "keyBoxNo") private String keyBoxNo;
	/**
	 * Reuses the interface enum of the Key class, so the values match the full key record; null
	 * when unset.
	 */
	@XmlElement(name = "commsInterface") private Key.eKeyCommsInterface commsInterface;

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public Integer getKeySerialNo() {
		return keySerialNo;
	}

	public void setKeySerialNo(Integer keySerialNo) {
		this.keySerialNo = keySerialNo;
	}

	public String getKeyBoxNo() {
		return keyBoxNo;
	}

	public void setKeyBoxNo(String keyBoxNo) {
		this.keyBoxNo = keyBoxNo;
	}

	public Key.eKeyCommsInterface getCommsInterface() {
		return commsInterface;
	}

	public void setCommsInterface(Key.eKeyCommsInterface commsInterface) {
		this.commsInterface = commsInterface;
	}
}
