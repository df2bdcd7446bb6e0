/*
 * Holds the account data a successful login returns: an id, the session token, name, surname and a
 * list of role names, each bound by field-level JAXB mapping to a short element name. RsmSession
 * reads only the token from it and keeps it for the Token-X header of later requests.
 */
package com.elranix.glam.rsm.api;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(value=XmlAccessType.FIELD)

@XmlType(name = "LoginSuccessResponse")
public class LoginSuccessResponse implements Serializable{
	
	
	@XmlElement(name="id")
	private String sResponseId;
	/**
	 * connect copies this value into the session token; a success reply without this key leaves
	 * that token null and still counts as a successful login.
	 */
	@XmlElement(name="token")
	private String sResponseToken;
	@XmlElement(name="name")
	private String sResponseName;
	@XmlElement(name="surname")
	private String sResponseSurname;
	@XmlElement(name="roles")
	private List<String> sResponseRoles;
	
	public String getsResponseId() {
		return sResponseId;
	}
	public void setsResponseId(String sResponseId) {
		this.sResponseId = sResponseId;
	}
	public String getsResponseName() {
		return sResponseName;
	}
	public void setsResponseName(String sResponseName) {
		this.sResponseName = sResponseName;
	}
	public List<String> getsResponseRoles() {
		return sResponseRoles;
	}
	public void setsResponseRoles(List<String> sResponseRoles) {
		this.sResponseRoles = sResponseRoles;
	}
	public String getsResponseSurname() {
		return sResponseSurname;
	}
	public void setsResponseSurname(String sResponseSurname) {
		this.sResponseSurname = sResponseSurname;
	}
	public String getsResponseToken() {
		return sResponseToken;
	}
	public void setsResponseToken(String sResponseToken) {
		this.sResponseToken = sResponseToken;
	}
	
	
	

	
	
	
}
