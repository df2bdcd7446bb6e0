package com.elranix.glam.asset;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A fibre connection, with the customers it serves; the list is live and starts empty.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FibreAsset")
public class FibreAsset extends Asset {
	@XmlElement(name = "customers") private List<Customer> customers = new ArrayList<Customer>();

	/**
	 * Returns the live list, with no setter and no copy. Customers are added through this list.
	 */
	public List<Customer> getCustomers() {
		return customers;
	}
}
