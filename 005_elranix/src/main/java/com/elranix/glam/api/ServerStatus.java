/*
 * Holds one snapshot of three memory figures and the name of the asking user, all as Strings,
 * bound to XML field by field for the reply.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The answer to a ping of the server: the memory of its virtual machine (in megabytes) and the user
 * that asked.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerStatus")
public class ServerStatus {
	/**
	 * The memory figures are Strings, not numbers, so whatever fills them decides the text. A
	 * reader must parse them before doing arithmetic such as maxMemory minus totalMemory to find
	 * the room left to grow.
	 */
	@XmlElement(name = "totalMemory") private String totalMemory;
	@XmlElement(name = "maxMemory") private String maxMemory;
	@XmlElement(name = "freeMemory") private String freeMemory;
	@XmlElement(name = "username") private String username;

	public String getTotalMemory() {
		return totalMemory;
	}

	public void setTotalMemory(String totalMemory) {
		this.totalMemory = totalMemory;
	}

	public String getMaxMemory() {
		return maxMemory;
	}

	public void setMaxMemory(String maxMemory) {
		this.maxMemory = maxMemory;
	}

	public String getFreeMemory() {
		return freeMemory;
	}

	public void setFreeMemory(String freeMemory) {
		this.freeMemory = freeMemory;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
