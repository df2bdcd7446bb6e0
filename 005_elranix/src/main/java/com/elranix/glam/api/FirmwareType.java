/*
 * Carries one firmware target between server and client: an id with a key family name and a PCB
 * name. JAXB binds it straight from the fields, and each property is a plain getter and setter
 * pair.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A kind of key that firmware is made for: its family and PCB.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FirmwareType")
public class FirmwareType {
	/**
	 * Boxed, so an object not yet stored, or a message without this element, leaves it null rather
	 * than 0.
	 */
	@XmlElement(name = "id") private Integer id;
	@XmlElement(name = "type") private String type;
	@XmlElement(name = "pcb") private String pcb;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPcb() {
		return pcb;
	}

	public void setPcb(String pcb) {
		this.pcb = pcb;
	}
}
