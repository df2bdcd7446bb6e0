package com.elranix.sog.exam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A timezone a center can be placed in: its id (e.g. "Africa/Johannesburg") and display name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimeZone")
public class TimeZone {

	/**
	 * This class has the same simple name as java.util.TimeZone, so code that uses both must fully
	 * qualify one. The id is a plain string.
	 */
	@XmlElement(name = "id")
	private String id;

	@XmlElement(name = "name")
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
