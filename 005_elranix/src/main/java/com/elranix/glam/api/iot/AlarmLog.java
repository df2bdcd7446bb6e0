/*
 * Holds one alarm log record as a JAXB bean with field access, so the annotated fields, not the
 * getters, decide the XML element names. ActiveAlarm extends it without adding fields, so both
 * share one element layout. Plain ids (alarmLogDeviceId, alarmLogNodeId) and the loaded objects
 * (alarmDevice, alarmNode, alarmSite, alarmLock, alarmAsset) sit side by side. No setter keeps an
 * id in step with its object, so whoever fills the bean must set both.
 */
package com.elranix.glam.api.iot;

import com.elranix.glam.api.Lock;
import com.elranix.glam.api.Site;
import com.elranix.glam.asset.tracking.Asset;

import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One IoT alarm log entry of a device node, with the device, node, site, lock or asset it concerns
 * and its rendered message.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlarmLog")
public class AlarmLog {
	/**
	 * Boxed so it can be null; JAXB then leaves the element out instead of writing 0.
	 */
	@XmlElement(name = "alarmLogId") private Integer alarmLogId;
	@XmlElement(name = "alarmLogDeviceId") private Integer alarmLogDeviceId;
	@XmlElement(name = "alarmLogNodeId") private Integer alarmLogNodeId;
	/**
	 * Marshalled as the constant name ALARM or CLEARED, or left out when null.
	 */
	@XmlElement(name = "alarmLogAlarmState") private IOT_Enums.eAlarmLogAlarmState alarmLogAlarmState;
	/**
	 * A mutable Date: the getter hands out the stored instance, so changing the returned object
	 * changes this record too.
	 */
	@XmlElement(name = "alarmLogAlarmTime") private Date alarmLogAlarmTime;
	@XmlElement(name = "alarmLogAlarmCategory") private IOT_Enums.eAlarmLogAlarmCategory alarmLogAlarmCategory;
	/**
	 * Null when the severity of the alarm is not loaded.
	 */
	@XmlElement(name = "alarmLogSeverity") private IOT_Enums.eAlarmSeverity alarmLogSeverity;
	/**
	 * These objects are set apart from alarmLogDeviceId and alarmLogNodeId; setting one does not
	 * update the other.
	 */
	@XmlElement(name = "alarmDevice") private Device alarmDevice;
	@XmlElement(name = "alarmNode") private Node alarmNode;
	/**
	 * Like the device and node objects, the site is only carried for output and is not derived
	 * from any id in this class.
	 */
	@XmlElement(name = "alarmSite") private Site alarmSite;
	/**
	 * Only one of alarmLock and alarmAsset is filled: the lock when the device sits on one, else
	 * the asset.
	 */
	@XmlElement(name = "alarmLock") private Lock alarmLock;
	/**
	 * Each of lock and asset is set through its own setter with no check on the other, so any rule
	 * about filling one or the other rests with the caller.
	 */
	@XmlElement(name = "alarmAsset") private Asset alarmAsset;
	/**
	 * The alarm message template with its placeholders filled in.
	 */
	@XmlElement(name = "alarmLogMessage") private String alarmLogMessage;

	public Integer getAlarmLogId() {
		return alarmLogId;
	}

	public void setAlarmLogId(Integer alarmLogId) {
		this.alarmLogId = alarmLogId;
	}

	public Integer getAlarmLogDeviceId() {
		return alarmLogDeviceId;
	}

	public void setAlarmLogDeviceId(Integer alarmLogDeviceId) {
		this.alarmLogDeviceId = alarmLogDeviceId;
	}

	public Integer getAlarmLogNodeId() {
		return alarmLogNodeId;
	}

	public void setAlarmLogNodeId(Integer alarmLogNodeId) {
		this.alarmLogNodeId = alarmLogNodeId;
	}

	public IOT_Enums.eAlarmLogAlarmState getAlarmLogAlarmState() {
		return alarmLogAlarmState;
	}

	public void setAlarmLogAlarmState(IOT_Enums.eAlarmLogAlarmState alarmLogAlarmState) {
		this.alarmLogAlarmState = alarmLogAlarmState;
	}

	public Date getAlarmLogAlarmTime() {
		return alarmLogAlarmTime;
	}

	public void setAlarmLogAlarmTime(Date alarmLogAlarmTime) {
		this.alarmLogAlarmTime = alarmLogAlarmTime;
	}

	public IOT_Enums.eAlarmLogAlarmCategory getAlarmLogAlarmCategory() {
		return alarmLogAlarmCategory;
	}

	public void setAlarmLogAlarmCategory(IOT_Enums.eAlarmLogAlarmCategory alarmLogAlarmCategory) {
		this.alarmLogAlarmCategory = alarmLogAlarmCategory;
	}

	/**
	 * When the severity is read from a stored severity id through eAlarmSeverity.fromValue(Short),
	 * id 4 gives WARNING, 6 gives CRITICAL and any other id gives null, so callers must handle
	 * null here.
	 */
	public IOT_Enums.eAlarmSeverity getAlarmLogSeverity() {
		return alarmLogSeverity;
	}

	public void setAlarmLogSeverity(IOT_Enums.eAlarmSeverity alarmLogSeverity) {
		this.alarmLogSeverity = alarmLogSeverity;
	}

	public Device getAlarmDevice() {
		return alarmDevice;
	}

	public void setAlarmDevice(Device alarmDevice) {
		this.alarmDevice = alarmDevice;
	}

	public Node getAlarmNode() {
		return alarmNode;
	}

	public void setAlarmNode(Node alarmNode) {
		this.alarmNode = alarmNode;
	}

	public Site getAlarmSite() {
		return alarmSite;
	}

	public void setAlarmSite(Site alarmSite) {
		this.alarmSite = alarmSite;
	}

	public Lock getAlarmLock() {
		return alarmLock;
	}

	public void setAlarmLock(Lock alarmLock) {
		this.alarmLock = alarmLock;
	}

	public Asset getAlarmAsset() {
		return alarmAsset;
	}

	public void setAlarmAsset(Asset alarmAsset) {
		this.alarmAsset = alarmAsset;
	}

	public String getAlarmLogMessage() {
		return alarmLogMessage;
	}

	public void setAlarmLogMessage(String alarmLogMessage) {
		this.alarmLogMessage = alarmLogMessage;
	}
}
