/*
 * Holds one option picked for a transaction or schedule as a JAXB bean: the option and its group
 * by number, the group's name and the chosen value, all bound through the fields.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A schedule option chosen for a transaction (or schedule).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionOption")
public class TransactionOption {
	/**
	 * Both ids are boxed Integers and stay null when absent from the XML, so callers must check
	 * them before unboxing.
	 */
	@XmlElement(name = "optionId") private Integer optionId;
	@XmlElement(name = "groupId") private Integer groupId;
	/**
	 * The name of the option group.
	 */
	@XmlElement(name = "group") private String group;
	/**
	 * The value is kept as text whatever kind of option it belongs to; this class neither parses
	 * nor checks it.
	 */
	@XmlElement(name = "value") private String value;

	public Integer getOptionId() {
		return optionId;
	}

	public void setOptionId(Integer optionId) {
		this.optionId = optionId;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
