/*
 * Bundles a Keyholder, an ExaminationCenter and a TimeTable with an ap id and description, an exam
 * schedule id and bag collection fields into one XML-bindable object. Each field is set on its own
 * through its setter. No method here derives one field from another or checks that the center,
 * timetable and schedule id agree.
 */
package com.elranix.sog.exam;

import com.elranix.glam.api.Keyholder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParcelInfo")
public class ParcelInfo {

	@XmlElement(name = "oh")
	private Keyholder oh;
	
	@XmlElement(name = "center")
	private ExaminationCenter center;
	
	@XmlElement(name = "timetable")
	private TimeTable timetable;
	
	@XmlElement(name = "apDescription")
	private String apDescription;
	
	/**
	 * Declared as Boolean rather than boolean, so it has three states: true, false, and null when
	 * never set. Unboxing a null into a boolean throws NullPointerException.
	 */
	@XmlElement(name = "bagCollected")
	private Boolean bagCollected;

	/**
	 * Nothing here ties this value to bagCollected, so it can be set while that flag is false or
	 * null.
	 */
	@XmlElement(name = "bagCollectedOn")
	private Integer bagCollectedOn;

	@XmlElement(name = "apId")
	private String apId;

	@XmlElement(name = "examSchedId")
	private Integer examSchedId;

	public Keyholder getOh() {
		return oh;
	}

	public void setOh(Keyholder oh) {
		this.oh = oh;
	}

	public ExaminationCenter getCenter() {
		return center;
	}

	public void setCenter(ExaminationCenter center) {
		this.center = center;
	}

	public TimeTable getTimetable() {
		return timetable;
	}

	public void setTimetable(TimeTable timetable) {
		this.timetable = timetable;
	}

	public String getApDescription() {
		return apDescription;
	}

	public void setApDescription(String apDescription) {
		this.apDescription = apDescription;
	}

	public Boolean getBagCollected() {
		return bagCollected;
	}

	public void setBagCollected(Boolean bagCollected) {
		this.bagCollected = bagCollected;
	}

	public Integer getBagCollectedOn() {
		return bagCollectedOn;
	}

	public void setBagCollectedOn(Integer bagCollectedOn) {
		this.bagCollectedOn = bagCollectedOn;
	}

	public String getApId() {
		return apId;
	}

	public void setApId(String apId) {
		this.apId = apId;
	}

	public Integer getExamSchedId() {
		return examSchedId;
	}

	public void setExamSchedId(Integer examSchedId) {
		this.examSchedId = examSchedId;
	}

}
