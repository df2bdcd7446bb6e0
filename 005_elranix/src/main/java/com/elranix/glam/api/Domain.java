/*
 * Describes a domain as a JAXB-bound, Serializable value made of an id, a name and the id of its
 * parent domain. Nesting is stored only as the parent's id, not as a reference to the parent
 * object. To walk up the tree, look up each parent by its id in turn.
 */
package com.elranix.glam.api;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A domain: a named part of the system that locks, keyholders and sites belong to; domains nest
 * under a parent.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Domain")
public class Domain implements Serializable {
	@XmlElement(name = "domainId") private Integer domainId;
	@XmlElement(name = "domainName") private String domainName;
	/**
	 * Boxed, so this can be null, and JAXB then leaves the element out.
	 */
	@XmlElement(name = "domainParentId") private Integer domainParentId;

	public Integer getDomainId() {
		return domainId;
	}

	public void setDomainId(Integer domainId) {
		this.domainId = domainId;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public Integer getDomainParentId() {
		return domainParentId;
	}

	public void setDomainParentId(Integer domainParentId) {
		this.domainParentId = domainParentId;
	}
}
