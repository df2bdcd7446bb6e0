/*
 * Extends TrendMinimal with a numeric record id and the id of the reporting key. It is bound by
 * JAXB through field access and has no logic.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A battery level reported by a key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BatteryTrend")
public class BatteryTrend extends TrendMinimal {
	/**
	 * Boxed, so the id is null until one is assigned.
	 */
	@XmlElement(name = "id") private Integer id;
	/**
	 * The key that reported it.
	 */
	@XmlElement(name = "accessObjectId") private String accessObjectId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getAccessObjectId() {
		return accessObjectId;
	}

	public void setAccessObjectId(String accessObjectId) {
		this.accessObjectId = accessObjectId;
	}
}
