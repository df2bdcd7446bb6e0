package com.elranix.glam.api.iot;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A port of a diagnostic input linked to another sensor of the same device: the sensor number and
 * its lower-case sensor kind (temperature, humidity, ...).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiagnosticLink")
public class DiagnosticLink {
	/**
	 * id is a primitive int, so it always marshals, as 0 when never set.
	 */
	@XmlElement(name = "id") private int id;
	@XmlElement(name = "type") private String type;

	/**
	 * JAXB needs this no-argument constructor to create the object when unmarshalling. Removing it
	 * stops DiagnosticLink from being read.
	 */
	public DiagnosticLink() {
	}

	public DiagnosticLink(int id, String type) {
		this.id = id;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
