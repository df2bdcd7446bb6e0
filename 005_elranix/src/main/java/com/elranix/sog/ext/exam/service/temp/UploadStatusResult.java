/*
 * Reports the state of an upload in a form JAXB can write out: whether it is valid, whether it has
 * finished, the table result once there is one, and a lastUsed stamp. It is a mutable bean whose
 * values are all set by the caller.
 */
package com.elranix.sog.ext.exam.service.temp;

import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.exam.UploadTableResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB bind the private fields directly, so renaming a field leaves the output
 * unchanged, while editing an XmlElement name changes it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UploadStatusResult")
public class UploadStatusResult {
	@XmlElement(name = "valid")
	private boolean valid;
	@XmlElement(name = "done")
	private boolean done;
	/**
	 * Null until set; by default JAXB then leaves the uploadResult element out.
	 */
	@XmlElement(name = "uploadResult")
	private ServiceResult<UploadTableResult, ServiceErrorList> uploadResult;
	/**
	 * Defaults to 0; the unit is whatever the caller passes to setLastUsed.
	 */
	@XmlElement(name = "lastUsed")
	private long lastUsed;
	
	public boolean isValid() {
		return valid;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	public boolean isDone() {
		return done;
	}
	public void setDone(boolean done) {
		this.done = done;
	}
	public ServiceResult<UploadTableResult, ServiceErrorList> getUploadResult() {
		return uploadResult;
	}
	public void setUploadResult(ServiceResult<UploadTableResult, ServiceErrorList> uploadResult) {
		this.uploadResult = uploadResult;
	}
	public long getLastUsed() {
		return lastUsed;
	}
	public void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}
	
	
}
