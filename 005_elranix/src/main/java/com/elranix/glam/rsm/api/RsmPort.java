/*
 * Carries one port record; RsmSession.getPortsForDeviceId parses the JSON array for a device into
 * a list of these. Fields bind through field-level JAXB mapping to the element names in their
 * annotations. Every accessor reads or writes its field with no checks. Numeric values are Number
 * and flags Boolean, so a key the reply omits leaves null.
 */
package com.elranix.glam.rsm.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name = "RsmPort")
@JsonIgnoreProperties(ignoreUnknown = true)
public class RsmPort implements Serializable{

	/**
	 * Each port comes back with two identifiers, port_nid and port_id, and each is mapped on its
	 * own.
	 */
	@XmlElement(name="port_nid")
	private Number port_nid;
	/**
	 * Bound to the bare key version, unlike the prefixed keys around it; renaming the annotation
	 * would stop it from being filled.
	 */
	@XmlElement(name="version")
	private Number version;
	@XmlElement(name="port_id")
	private Number port_id;
	@XmlElement(name="port_type")
	private Number port_type;
	@XmlElement(name="port_label")
	private String port_label;			
	/**
	 * A numeric status, while port_operation_status below holds status as text; both come straight
	 * from the reply.
	 */
	@XmlElement(name="port_status")
	private Number port_status;
	@XmlElement(name="port_enabled")
	private Boolean port_enabled;
	@XmlElement(name="port_operation_status")
	private String port_operation_status;
	@XmlElement(name="port_alarm_level")
	private Number port_alarm_level;
	@XmlElement(name="port_evt_last_change")
	private Number port_evt_last_change;
	@XmlElement(name="port_has_alarm")
	private Boolean port_has_alarm;
	/**
	 * Uses the same is_deleted key as RsmDevice; deletedOn next to it is a String, so no date
	 * parsing happens here.
	 */
	@XmlElement(name="is_deleted")
	private Boolean is_deleted;	
	/**
	 * The key deletedOn is mixed case, not snake_case, and its value is kept as raw text.
	 */
	@XmlElement(name="deletedOn")
	private String deletedOn;
	@XmlElement(name="port_comment")
	private String port_comment;
	/**
	 * Typed as String, not Boolean like port_enabled and port_has_alarm, so the reply's raw text
	 * is kept as is.
	 */
	@XmlElement(name="port_device_offline")
	private String port_device_offline;

	
	public String getDeletedOn() {
		return deletedOn;
	}
	public void setDeletedOn(String deletedOn) {
		this.deletedOn = deletedOn;
	}
	public Boolean getIs_deleted() {
		return is_deleted;
	}
	public void setIs_deleted(Boolean is_deleted) {
		this.is_deleted = is_deleted;
	}
	public Number getPort_alarm_level() {
		return port_alarm_level;
	}
	public void setPort_alarm_level(Number port_alarm_level) {
		this.port_alarm_level = port_alarm_level;
	}
	public String getPort_comment() {
		return port_comment;
	}
	public void setPort_comment(String port_comment) {
		this.port_comment = port_comment;
	}
	public String getPort_device_offline() {
		return port_device_offline;
	}
	public void setPort_device_offline(String port_device_offline) {
		this.port_device_offline = port_device_offline;
	}
	public Boolean getPort_enabled() {
		return port_enabled;
	}
	public void setPort_enabled(Boolean port_enabled) {
		this.port_enabled = port_enabled;
	}
	public Number getPort_evt_last_change() {
		return port_evt_last_change;
	}
	public void setPort_evt_last_change(Number port_evt_last_change) {
		this.port_evt_last_change = port_evt_last_change;
	}
	public Boolean getPort_has_alarm() {
		return port_has_alarm;
	}
	public void setPort_has_alarm(Boolean port_has_alarm) {
		this.port_has_alarm = port_has_alarm;
	}
	public Number getPort_id() {
		return port_id;
	}
	public void setPort_id(Number port_id) {
		this.port_id = port_id;
	}
	public String getPort_label() {
		return port_label;
	}
	public void setPort_label(String port_label) {
		this.port_label = port_label;
	}
	public Number getPort_nid() {
		return port_nid;
	}
	public void setPort_nid(Number port_nid) {
		this.port_nid = port_nid;
	}
	public String getPort_operation_status() {
		return port_operation_status;
	}
	public void setPort_operation_status(String port_operation_status) {
		this.port_operation_status = port_operation_status;
	}
	public Number getPort_status() {
		return port_status;
	}
	public void setPort_status(Number port_status) {
		this.port_status = port_status;
	}
	public Number getPort_type() {
		return port_type;
	}
	public void setPort_type(Number port_type) {
		this.port_type = port_type;
	}
	public Number getVersion() {
		return version;
	}
	public void setVersion(Number version) {
		this.version = version;
	}
	
	
	
	
	
}
