/*
 * Models the login reply with two optional parts, a success record or a failure message;
 * RsmSession.connect parses the reply into it.
 */
package com.elranix.glam.rsm.api;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name = "LoginReqResponse")
public class LoginReqResponse implements Serializable{

	/**
	 * Bound to the JSON key success; when it is absent or null, connect returns false and leaves
	 * the stored token as it was.
	 */
	@XmlElement(name="success")
	private LoginSuccessResponse ReqSuccess;
	@XmlElement(name="failure")
	private String ReqFail;
	
	public String getReqFail() {
		return ReqFail;
	}
	public void setReqFail(String reqFail) {
		ReqFail = reqFail;
	}
	public LoginSuccessResponse getReqSuccess() {
		return ReqSuccess;
	}
	public void setReqSuccess(LoginSuccessResponse reqSuccess) {
		this.ReqSuccess = reqSuccess;
	}
	
	
	
	
}
