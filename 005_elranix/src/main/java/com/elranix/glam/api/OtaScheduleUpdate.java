/*
 * Carries one over-the-air update in the form a key downloads it, bound by JAXB field access.
 * updateId ties it back to its update, and type is an OtaScheduleShared.eUpdateType, whose
 * toFileName gives the lower-case constant name, for example "firmware" for FIRMWARE. data holds
 * the content as base64 text.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An over-the-air update as it is downloaded by a key: its id, type, file name and data (base64).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtaScheduleUpdate")
public class OtaScheduleUpdate {
	@XmlElement(name = "updateId") private Integer updateId;
	@XmlElement(name = "type") private OtaScheduleShared.eUpdateType type;
	@XmlElement(name = "name") private String name;
	/**
	 * Base64 text, in which every 4 characters decode to at most 3 bytes. For example, 8
	 * characters give at most 6 bytes.
	 */
	@XmlElement(name = "data") private String data;

	public Integer getUpdateId() {
		return updateId;
	}

	public void setUpdateId(Integer updateId) {
		this.updateId = updateId;
	}

	public OtaScheduleShared.eUpdateType getType() {
		return type;
	}

	public void setType(OtaScheduleShared.eUpdateType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
