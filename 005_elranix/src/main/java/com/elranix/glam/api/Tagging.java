/*
 * Names one tag by its int id together with up to three targets by String id, bound to XML field
 * by field.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A tag to apply to (or remove from) a lock, key or keyholder.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Tagging")
public class Tagging {
	@XmlElement(name = "tagId") private int tagId;
	/**
	 * apId, aoId and usrId are each optional Strings. Nothing here enforces how many of them are
	 * set, so a request may carry several or none, and the code that reads it decides.
	 */
	@XmlElement(name = "apId") private String apId;
	@XmlElement(name = "aoId") private String aoId;
	@XmlElement(name = "usrId") private String usrId;

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public String getApId() {
		return apId;
	}

	public void setApId(String apId) {
		this.apId = apId;
	}

	public String getAoId() {
		return aoId;
	}

	public void setAoId(String aoId) {
		this.aoId = aoId;
	}

	public String getUsrId() {
		return usrId;
	}

	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}
}
