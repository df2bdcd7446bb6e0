/*
 * Names a kind of tracked asset by id and name, as a JAXB bean bound by field access.
 */
package com.elranix.glam.asset.tracking;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The kind of a tracked asset.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssetType")
public class AssetType {
	/**
	 * A boxed Integer that stays null when the element is absent.
	 */
	@XmlElement(name = "id") private Integer id;
	@XmlElement(name = "name") private String name;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
