/*
 * Extends the key and schedule pair with the id of a firmware image. JAXB binds the inherited
 * fields and firmwareId under their element names.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A firmware update to schedule for a key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtaScheduleFirmware")
public class OtaScheduleFirmware extends OtaScheduleBase {
	@XmlElement(name = "firmwareId") private Integer firmwareId;

	public Integer getFirmwareId() {
		return firmwareId;
	}

	public void setFirmwareId(Integer firmwareId) {
		this.firmwareId = firmwareId;
	}
}
