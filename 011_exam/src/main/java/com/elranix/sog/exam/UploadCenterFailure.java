/*
 * Pairs one failure type with the ExaminationCenter it concerns, for XML transfer. Each static
 * factory creates a new instance, sets one failure type and stores the given center reference. The
 * reference is not copied, so one center object can appear in several failures, and later changes
 * to it show in every failure built from it.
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
@XmlType(name = "UploadCenterFailure")
public class UploadCenterFailure {

	@XmlEnum
	@XmlType(name = "eFailureType")
	public static enum eFailureType {
		UNKNOWN, PREVIEW, COORDINATE_FAULT, DUPLICATE_ABBREVIATION, DUPLICATE_DESCRIPTION, 
		INVALID_ABBREVIATION, INVALID_DESCRIPTION
		;
		public String value() {
			return name();
		}

		public static eFailureType fromValue(String v) {
			return valueOf(v);
		}
	}
	
	@XmlElement(name = "failureType")
	private eFailureType failureType;

	@XmlElement(name = "center")
	private ExaminationCenter center;

	public eFailureType getFailureType() {
		return failureType;
	}

	public void setFailureType(eFailureType failureType) {
		this.failureType = failureType;
	}

	public ExaminationCenter getCenter() {
		return center;
	}

	public void setCenter(ExaminationCenter center) {
		this.center = center;
	}
	/**
	 * The method name differs from the constant it sets; it yields COORDINATE_FAULT.
	 */
	public static UploadCenterFailure invalidCoordinates(ExaminationCenter center) {
		UploadCenterFailure result = new UploadCenterFailure();
		result.setFailureType(eFailureType.COORDINATE_FAULT);
		result.setCenter(center);
		return result;
	}

	public static UploadCenterFailure duplicateAbbreviation(ExaminationCenter center) {
		UploadCenterFailure result = new UploadCenterFailure();
		result.setFailureType(eFailureType.DUPLICATE_ABBREVIATION);
		result.setCenter(center);
		return result;
	}

	public static UploadCenterFailure duplicateDescription(ExaminationCenter center) {
		UploadCenterFailure result = new UploadCenterFailure();
		result.setFailureType(eFailureType.DUPLICATE_DESCRIPTION);
		result.setCenter(center);
		return result;
	}
	/**
	 * Builds a PREVIEW entry the same way as the other factories, and a null center is stored as
	 * null.
	 */
	public static UploadCenterFailure preview(ExaminationCenter center) {
		UploadCenterFailure result = new UploadCenterFailure();
		result.setFailureType(eFailureType.PREVIEW);
		result.setCenter(center);
		return result;
	}

	public static UploadCenterFailure invalidDescription(ExaminationCenter center) {
		UploadCenterFailure result = new UploadCenterFailure();
		result.setFailureType(eFailureType.INVALID_DESCRIPTION);
		result.setCenter(center);
		return result;
	}

	public static UploadCenterFailure invalidAbbreviation(ExaminationCenter center) {
		UploadCenterFailure result = new UploadCenterFailure();
		result.setFailureType(eFailureType.INVALID_ABBREVIATION);
		result.setCenter(center);
		return result;
	}
}
