/*
 * Binds one notification kind to XML by field access: a boxed id and a name under the element
 * "name".
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A kind of event notification, by id and name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Notification")
public class Notification {
	/**
	 * Boxed, so it is null when absent, and JAXB then leaves the element out instead of writing 0.
	 */
	@XmlElement(name = "notificationId") private Integer notificationId;
	@XmlElement(name = "name") private String name;

	public Integer getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(Integer notificationId) {
		this.notificationId = notificationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
