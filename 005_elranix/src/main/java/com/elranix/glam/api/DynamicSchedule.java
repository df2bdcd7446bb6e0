/*
 * Describes a dynamic schedule as a JAXB-bound value with no logic. It holds an id, a description,
 * a recurrence rule, start and end times, an operation, and who and where the schedule applies to.
 * Locks are given either as a list of DynamicScheduleAp entries or through the single tag id
 * apTagId. Keyholders are given in the same way, through DynamicScheduleOh entries or ohTagId. An
 * optional point id, or a latitude, longitude and radius, tie the schedule to a place.
 */
package com.elranix.glam.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A dynamic schedule: recurring access for keyholders (listed or by tag) to locks (listed or by
 * tag), optionally bound to a location and radius.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicSchedule")
public class DynamicSchedule {
	/**
	 * The schedule id is a String, not a number.
	 */
	@XmlElement(name = "dynSchedId") private String dynSchedId;
	@XmlElement(name = "dynDescription") private String dynDescription;
	/**
	 * The recurrence rule of the schedule.
	 */
	@XmlElement(name = "dynRecursion") private String dynRecursion;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "dynScheduleStart") private Integer dynScheduleStart;
	/**
	 * Uses the same epoch-seconds form as dynScheduleStart. As an Integer it holds at most
	 * 2147483647 seconds, and null means no end is given.
	 */
	@XmlElement(name = "dynScheduleEnd") private Integer dynScheduleEnd;
	/**
	 * This is a value of an enum declared in IShareLockEnums, so the XML form follows that enum's
	 * constants.
	 */
	@XmlElement(name = "dynScheduleOperation") private IShareLockEnums.eDynamicScheduleOperation dynScheduleOperation;
	/**
	 * These lists stay null unless set, so check for null before iterating.
	 */
	@XmlElement(name = "aps") private List<DynamicScheduleAp> aps;
	@XmlElement(name = "ohs") private List<DynamicScheduleOh> ohs;
	/**
	 * apTagId and ohTagId select locks and keyholders by a single tag instead of listing them one
	 * by one.
	 */
	@XmlElement(name = "apTagId") private Integer apTagId;
	@XmlElement(name = "ohTagId") private Integer ohTagId;
	/**
	 * Boxed, so null means the schedule names no domain.
	 */
	@XmlElement(name = "domainId") private Integer domainId;
	/**
	 * pointId refers to a stored point by its String id, while the three Doubles below give a
	 * position and radius directly.
	 */
	@XmlElement(name = "pointId") private String pointId;
	@XmlElement(name = "latitude") private Double latitude;
	@XmlElement(name = "longitude") private Double longitude;
	/**
	 * The radius is measured around latitude and longitude. It is boxed, so null means no radius
	 * is set.
	 */
	@XmlElement(name = "radius") private Double radius;

	public String getDynSchedId() {
		return dynSchedId;
	}

	public void setDynSchedId(String dynSchedId) {
		this.dynSchedId = dynSchedId;
	}

	public String getDynDescription() {
		return dynDescription;
	}

	public void setDynDescription(String dynDescription) {
		this.dynDescription = dynDescription;
	}

	public String getDynRecursion() {
		return dynRecursion;
	}

	public void setDynRecursion(String dynRecursion) {
		this.dynRecursion = dynRecursion;
	}

	public Integer getDynScheduleStart() {
		return dynScheduleStart;
	}

	public void setDynScheduleStart(Integer dynScheduleStart) {
		this.dynScheduleStart = dynScheduleStart;
	}

	public Integer getDynScheduleEnd() {
		return dynScheduleEnd;
	}

	public void setDynScheduleEnd(Integer dynScheduleEnd) {
		this.dynScheduleEnd = dynScheduleEnd;
	}

	public IShareLockEnums.eDynamicScheduleOperation getDynScheduleOperation() {
		return dynScheduleOperation;
	}

	public void setDynScheduleOperation(IShareLockEnums.eDynamicScheduleOperation dynScheduleOperation) {
		this.dynScheduleOperation = dynScheduleOperation;
	}

	public List<DynamicScheduleAp> getAps() {
		return aps;
	}

	public void setAps(List<DynamicScheduleAp> aps) {
		this.aps = aps;
	}

	public List<DynamicScheduleOh> getOhs() {
		return ohs;
	}

	public void setOhs(List<DynamicScheduleOh> ohs) {
		this.ohs = ohs;
	}

	public Integer getApTagId() {
		return apTagId;
	}

	public void setApTagId(Integer apTagId) {
		this.apTagId = apTagId;
	}

	public Integer getOhTagId() {
		return ohTagId;
	}

	public void setOhTagId(Integer ohTagId) {
		this.ohTagId = ohTagId;
	}

	public Integer getDomainId() {
		return domainId;
	}

	public void setDomainId(Integer domainId) {
		this.domainId = domainId;
	}

	public String getPointId() {
		return pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getRadius() {
		return radius;
	}

	public void setRadius(Double radius) {
		this.radius = radius;
	}
}
