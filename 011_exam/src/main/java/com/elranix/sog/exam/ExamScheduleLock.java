/*
 * Extends SealSubject with four more XML fields: apDescription, apRfId, centerName and subject.
 * JAXB maps the annotated superclass fields too, so the marshalled element holds the inherited
 * ids, comment and ohs list followed by these four.
 */
package com.elranix.sog.exam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExamScheduleLock")
public class ExamScheduleLock extends SealSubject {

	@XmlElement(name = "apDescription")
    private String apDescription;

	/**
	 * Kept apart from the inherited rfId. The two Long fields are set independently, and nothing
	 * here keeps them equal.
	 */
	@XmlElement(name = "apRfId")
    private Long apRfId;
	
	@XmlElement(name = "centerName")
	private String centerName;

	@XmlElement(name = "subject")
	private String subject;

	public String getApDescription() {
		return apDescription;
	}

	public void setApDescription(String apDescription) {
		this.apDescription = apDescription;
	}

	public Long getApRfId() {
		return apRfId;
	}

	public void setApRfId(Long apRfId) {
		this.apRfId = apRfId;
	}

	public String getCenterName() {
		return centerName;
	}

	public void setCenterName(String centerName) {
		this.centerName = centerName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

}
