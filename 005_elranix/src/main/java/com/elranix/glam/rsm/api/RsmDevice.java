/*
 * Carries one device record from the devices listing; RsmSession.getAllDevices and
 * getDevicesForSiteId parse the JSON array into a list of these. Each field binds through
 * field-level JAXB mapping to the snake_case element named in its annotation, so the JSON keys,
 * not the Java names, must match the service. Numbers are typed as Number and flags as Boolean, so
 * an absent key stays null rather than becoming zero or false.
 */
package com.elranix.glam.rsm.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(value=XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)

@XmlType(name = "RsmDevice")
public class RsmDevice implements Serializable{

	/**
	 * getPortsForDeviceId sends a Number under the same key, dev_id, as its query parameter.
	 */
	@XmlElement(name="dev_id")
	private Number dev_id;
	@XmlElement(name="dev_serial_no")
	private String dev_serial_no;
	@XmlElement(name="dev_label")
	private String dev_label;
	@XmlElement(name="dev_status")
	private Number dev_status;
	@XmlElement(name="dev_type")
	private Number dev_type;
	@XmlElement(name="dev_operation_status")
	private String dev_operation_status;
	/**
	 * dev_di_count through dev_ao_count are four separate Number counts, each null when the reply
	 * omits its key.
	 */
	@XmlElement(name="dev_di_count")
	private Number dev_di_count;
	@XmlElement(name="dev_do_count")
	private Number dev_do_count;
	@XmlElement(name="dev_ai_count")
	private Number dev_ai_count;
	@XmlElement(name="dev_ao_count")
	private Number dev_ao_count;
	@XmlElement(name="dev_evt_last_change")
	private Number dev_evt_last_change;
	@XmlElement(name="dev_alarm_count")
	private Number dev_alarm_count;
	/**
	 * The Boolean wrapper has three states: true, false, or null when the key is missing.
	 */
	@XmlElement(name="is_deleted")
	private Boolean is_deleted;
	@XmlElement(name="dev_version")
	private Number dev_version;
	@XmlElement(name="dev_comment")
	private String dev_comment;
	
	/**
	 * This is the only field without an XmlElement name, so it binds under its Java name portLst.
	 * It holds RsmPort objects like those getPortsForDeviceId returns and stays null unless the
	 * reply or a caller sets it.
	 */
	private List<RsmPort> portLst;

	/**
	 * Returns the stored list itself, so a caller's changes to it show up in this device.
	 */
	public List<RsmPort> getPortLst() {
		return portLst;
	}
	public void setPortLst(List<RsmPort> portLst) {
		this.portLst = portLst;
	}	
	public Number getDev_ai_count() {
		return dev_ai_count;
	}
	public void setDev_ai_count(Number dev_ai_count) {
		this.dev_ai_count = dev_ai_count;
	}	
	public Number getDev_alarm_count() {
		return dev_alarm_count;
	}
	public void setDev_alarm_count(Number dev_alarm_count) {
		this.dev_alarm_count = dev_alarm_count;
	}
	public Number getDev_ao_count() {
		return dev_ao_count;
	}
	public void setDev_ao_count(Number dev_ao_count) {
		this.dev_ao_count = dev_ao_count;
	}
	public String getDev_comment() {
		return dev_comment;
	}
	public void setDev_comment(String dev_comment) {
		this.dev_comment = dev_comment;
	}
	public Number getDev_di_count() {
		return dev_di_count;
	}
	public void setDev_di_count(Number dev_di_count) {
		this.dev_di_count = dev_di_count;
	}
	public Number getDev_do_count() {
		return dev_do_count;
	}
	public void setDev_do_count(Number dev_do_count) {
		this.dev_do_count = dev_do_count;
	}
	public Number getDev_evt_last_change() {
		return dev_evt_last_change;
	}
	public void setDev_evt_last_change(Number dev_evt_last_change) {
		this.dev_evt_last_change = dev_evt_last_change;
	}
	public Number getDev_id() {
		return dev_id;
	}
	public void setDev_id(Number dev_id) {
		this.dev_id = dev_id;
	}
	public String getDev_label() {
		return dev_label;
	}
	public void setDev_label(String dev_label) {
		this.dev_label = dev_label;
	}
	public String getDev_operation_status() {
		return dev_operation_status;
	}
	public void setDev_operation_status(String dev_operation_status) {
		this.dev_operation_status = dev_operation_status;
	}
	public String getDev_serial_no() {
		return dev_serial_no;
	}
	public void setDev_serial_no(String dev_serial_no) {
		this.dev_serial_no = dev_serial_no;
	}
	public Number getDev_status() {
		return dev_status;
	}
	public void setDev_status(Number dev_status) {
		this.dev_status = dev_status;
	}
	public Number getDev_type() {
		return dev_type;
	}
	public void setDev_type(Number dev_type) {
		this.dev_type = dev_type;
	}

	public Number getDev_version() {
		return dev_version;
	}
	public void setDev_version(Number dev_version) {
		this.dev_version = dev_version;
	}
	public Boolean getIs_deleted() {
		return is_deleted;
	}
	public void setIs_deleted(Boolean is_deleted) {
		this.is_deleted = is_deleted;
	}



}
