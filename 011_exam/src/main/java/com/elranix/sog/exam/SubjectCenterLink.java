/*
 * Pairs a scanCode string with abbCenter and abbSubject strings in one XML-bindable record, each
 * element named after its field. The three are independent strings with plain accessors. Nothing
 * here parses the scan code or checks it against the other two.
 */
package com.elranix.sog.exam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubjectCenterLink")
public class SubjectCenterLink {
	
	@XmlElement(name = "scanCode")
	private String scanCode;

	@XmlElement(name = "abbCenter")
	private String abbCenter;
	
	@XmlElement(name = "abbSubject")
	private String abbSubject;

	public String getScanCode() {
		return scanCode;
	}

	public void setScanCode(String scanCode) {
		this.scanCode = scanCode;
	}

	public String getAbbCenter() {
		return abbCenter;
	}

	public void setAbbCenter(String abbCenter) {
		this.abbCenter = abbCenter;
	}

	public String getAbbSubject() {
		return abbSubject;
	}

	public void setAbbSubject(String abbSubject) {
		this.abbSubject = abbSubject;
	}

}
