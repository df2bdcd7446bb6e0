/*
 * Describes an alarm by the site it belongs to, as two fields bound to the elements site_id and
 * site_ip_address.
 */
package com.elranix.glam.rsm.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(value=XmlAccessType.FIELD)

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(name = "RsmAlarm")
public class RsmAlarm implements Serializable{

	/**
	 * Number lets the parser choose the concrete numeric type.
	 */
	@XmlElement(name="site_id")
	private Number site_id;

	@XmlElement(name="site_ip_address")
	private String site_ip_address;
	
};
