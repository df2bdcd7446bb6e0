/*
 * Describes one failure from a batch packing run as an XML-bindable record: a failure type from
 * the nested enum plus whichever identifying strings and schedule id apply to that case. Access is
 * by field, so JAXB reads and writes the private fields directly, and the getters and setters
 * serve only Java callers. Each static factory builds one typed failure and fills only the fields
 * that belong to it, leaving the rest null. Callers should therefore check failureType before
 * relying on which fields are set.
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
@XmlType(name = "BatchPackingFailure")
public class BatchPackingFailure {

	@XmlEnum
	@XmlType(name = "eFailureType")
	public static enum eFailureType {
		UNKNOWN, NO_PENDING_SCHEDULES, NO_APS_DEFINED, NO_OHS_DEFINED, NO_POINT_LINKED
		;
		public String value() {
			return name();
		}

		public static eFailureType fromValue(String v) {
			return valueOf(v);
		}
	}
	
	/**
	 * No factory here fills apId, apDescription or subject; only their setters do.
	 */
	@XmlElement(name = "apId")
	private String apId;

	@XmlElement(name = "apDescription")
	private String apDescription;

	@XmlElement(name = "pointId")
	private String pointId;

	@XmlElement(name = "centerName")
	private String centerName;

	@XmlElement(name = "tableId")
	private String tableId;

	@XmlElement(name = "subject")
	private String subject;

	@XmlElement(name = "examSchedId")
	protected Integer examSchedId;

	@XmlElement(name = "failureType")
	private eFailureType failureType;

	public String getApId() {
		return apId;
	}

	public void setApId(String apId) {
		this.apId = apId;
	}

	public String getApDescription() {
		return apDescription;
	}

	public void setApDescription(String apDescription) {
		this.apDescription = apDescription;
	}

	public String getPointId() {
		return pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public String getCenterName() {
		return centerName;
	}

	public void setCenterName(String centerName) {
		this.centerName = centerName;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Integer getExamSchedId() {
		return examSchedId;
	}

	public void setExamSchedId(Integer examSchedId) {
		this.examSchedId = examSchedId;
	}

	public eFailureType getFailureType() {
		return failureType;
	}

	public void setFailureType(eFailureType failureType) {
		this.failureType = failureType;
	}

	/**
	 * Sets only tableId besides the type, so examSchedId, pointId and centerName stay null.
	 */
	public static BatchPackingFailure noPendingSchedules(String tableId) {
		BatchPackingFailure result = new BatchPackingFailure();
		result.setFailureType(eFailureType.NO_PENDING_SCHEDULES);
		result.setTableId(tableId);
		return result;
	}

	public static BatchPackingFailure noAccessPointsDefined(Integer examSchedId, String pointId, String centerName) {
		BatchPackingFailure result = new BatchPackingFailure();
		result.setFailureType(eFailureType.NO_APS_DEFINED);
		result.setExamSchedId(examSchedId);
		result.setPointId(pointId);
		result.setCenterName(centerName);
		return result;
	}

	public static BatchPackingFailure noObjholdersDefined(Integer examSchedId, String pointId, String centerName) {
		BatchPackingFailure result = new BatchPackingFailure();
		result.setFailureType(eFailureType.NO_OHS_DEFINED);
		result.setExamSchedId(examSchedId);
		result.setPointId(pointId);
		result.setCenterName(centerName);
		return result;
	}

	/**
	 * Produces a NO_POINT_LINKED failure that carries only pointId.
	 */
	public static BatchPackingFailure noPointDefined(String pointId) {
		BatchPackingFailure result = new BatchPackingFailure();
		result.setFailureType(eFailureType.NO_POINT_LINKED);
		result.setPointId(pointId);
		return result;
	}
}
