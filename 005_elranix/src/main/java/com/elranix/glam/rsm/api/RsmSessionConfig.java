/*
 * Holds the username, password and base address that RsmSession(RsmSessionConfig) copies once at
 * construction; the fields start null, and nothing here checks them.
 */
package com.elranix.glam.rsm.api;

public class RsmSessionConfig {
	private String m_UserName;
	private String m_Password;
	private String m_ResourceAddress;
	
	
	
	public String getM_Password() {
		return m_Password;
	}
	public void setM_Password(String m_Password) {
		this.m_Password = m_Password;
	}
	public String getM_ResourceAddress() {
		return m_ResourceAddress;
	}
	public void setM_ResourceAddress(String m_ResourceAddress) {
		this.m_ResourceAddress = m_ResourceAddress;
	}
	public String getM_UserName() {
		return m_UserName;
	}
	public void setM_UserName(String m_UserName) {
		this.m_UserName = m_UserName;
	}

}
