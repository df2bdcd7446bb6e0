/*
 * Options of a schedule option group, each bound to XML field by field. The access type is FIELD,
 * so JAXB reads and writes the fields directly and the getters and setters play no part in the XML
 * mapping. groupId and parentId are Integer, so either may be null, and a null one is left out of
 * the output.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One option of a schedule option group.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScheduleOption")
public class ScheduleOption {
	/**
	 * id is a primitive int. An input without the element leaves it at 0, and it is always
	 * written, so an id of 0 cannot be told apart from a missing id.
	 */
	@XmlElement(name = "id") private int id;
	@XmlElement(name = "groupId") private Integer groupId;
	/**
	 * The option of the dependent group it belongs under.
	 */
	@XmlElement(name = "parentId") private Integer parentId;
	@XmlElement(name = "value") private String value;
	@XmlElement(name = "type") private String type;
	/**
	 * active is a Boolean that may be null as well as true or false. Unboxing it in a condition
	 * without a null check throws NullPointerException.
	 */
	@XmlElement(name = "active") private Boolean active;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
