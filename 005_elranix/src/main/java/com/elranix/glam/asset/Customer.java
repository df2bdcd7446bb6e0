/*
 * Wraps a single customer name so that a FibreAsset's customer list marshals as one element per
 * customer.
 */
package com.elranix.glam.asset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A customer served by a fibre asset.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Customer")
public class Customer {
	/**
	 * The only field; it may be null, in which case JAXB omits the element.
	 */
	@XmlElement(name = "name") private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
