/*
 * Groups three text keys of a table-to-center bind (two abbreviations and a barcode) with an
 * eBindResult code and ExaminationCenter and TimeTable objects in one XML-bindable object. Nothing
 * here links the strings to the objects. Whoever fills the object sets each field separately
 * through its setter, and any field left unset stays null.
 */
package com.elranix.sog.exam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BindTableCenter")
public class BindTableCenter {

	@XmlEnum
	@XmlType(name = "eBindResult")
	public static enum eBindResult {
		SUCCESS, UNKNOWN_CENTER, UNKNOWN_SUBJECT, COULD_NOT_BIND, 
		COULD_NOT_PARSE_BARCODE
		;
		public String value() {
			return name();
		}

		public static eBindResult fromValue(String v) {
			return valueOf(v);
		}
	}

	@XmlElement(name = "centerAbbreviation")
	private String centerAbbreviation;
	
	@XmlElement(name = "examAbbreviation")
	private String examAbbreviation;
	
	@XmlElement(name = "barCode")
	private String barCode;
	
	public String getCenterAbbreviation() {
		return centerAbbreviation;
	}

	public void setCenterAbbreviation(String centerAbbreviation) {
		this.centerAbbreviation = centerAbbreviation;
	}

	public String getExamAbbreviation() {
		return examAbbreviation;
	}

	public void setExamAbbreviation(String examAbbreviation) {
		this.examAbbreviation = examAbbreviation;
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	/**
	 * Stays null until set, and a null result is a separate case from every constant.
	 */
	@XmlElement(name = "bindResult")
	private eBindResult bindResult;

	@XmlElement(name = "center")
	private ExaminationCenter center;
	
	@XmlElement(name = "exam")
	private TimeTable exam;

	public ExaminationCenter getCenter() {
		return center;
	}

	public void setCenter(ExaminationCenter center) {
		this.center = center;
	}

	public TimeTable getExam() {
		return exam;
	}

	public void setExam(TimeTable exam) {
		this.exam = exam;
	}

	public eBindResult getBindResult() {
		return bindResult;
	}

	public void setBindResult(eBindResult bindResult) {
		this.bindResult = bindResult;
	}
	
}
