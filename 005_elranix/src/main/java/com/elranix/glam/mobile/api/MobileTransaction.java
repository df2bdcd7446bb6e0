package com.elranix.glam.mobile.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A transaction created from the mobile application: its period and place, and the locks and
 * keyholders it gives access.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MobileTransaction")
public class MobileTransaction {
	@XmlElement(name = "transId") private String transId;
	@XmlElement(name = "transDesc") private String transDesc;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "tranStart") private Integer tranStart;
	/**
	 * The start element is named tranStart while this one is transEnd; clients must send both
	 * names exactly as written. Both are Integers, so a missing one stays null.
	 */
	@XmlElement(name = "transEnd") private Integer transEnd;
	@XmlElement(name = "jobCard") private String jobCard;
	@XmlElement(name = "pointId") private String pointId;
	/**
	 * locks and keyholders are stored by reference, so later changes to the caller's lists show
	 * here.
	 */
	@XmlElement(name = "locks") private List<String> locks;
	@XmlElement(name = "keyholders") private List<String> keyholders;

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getTransDesc() {
		return transDesc;
	}

	public void setTransDesc(String transDesc) {
		this.transDesc = transDesc;
	}

	public Integer getTranStart() {
		return tranStart;
	}

	/**
	 * The value is in seconds, not milliseconds; a millisecond timestamp would not fit an Integer.
	 */
	public void setTranStart(Integer tranStart) {
		this.tranStart = tranStart;
	}

	public Integer getTransEnd() {
		return transEnd;
	}

	public void setTransEnd(Integer transEnd) {
		this.transEnd = transEnd;
	}

	public String getJobCard() {
		return jobCard;
	}

	public void setJobCard(String jobCard) {
		this.jobCard = jobCard;
	}

	public String getPointId() {
		return pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public List<String> getLocks() {
		return locks;
	}

	public void setLocks(List<String> locks) {
		this.locks = locks;
	}

	public List<String> getKeyholders() {
		return keyholders;
	}

	public void setKeyholders(List<String> keyholders) {
		this.keyholders = keyholders;
	}
}
