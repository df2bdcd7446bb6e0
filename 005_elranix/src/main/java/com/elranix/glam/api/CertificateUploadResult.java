/*
 * Wraps the numeric id of one stored renewal for JAXB. JAXB needs the no-argument constructor to
 * create the object on unmarshal, and code that builds replies uses the one-argument constructor.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The stored renewal of one certificate or key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateUploadResult")
public class CertificateUploadResult {
	@XmlElement(name = "id") private Integer id;

	public CertificateUploadResult() {
	}

	public CertificateUploadResult(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
