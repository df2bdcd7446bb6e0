/*
 * Holds the server URL, user name and password in settable fields. It also keeps a
 * failUnknownProperties flag, which stays false when the three-argument constructor is used.
 */
package com.elranix.sog.client.config;

public class GlamConfig
{
	private String m_Url;
	private String m_UserName;
	private String m_Password;
	private boolean failUnknownProperties = false;
	
	public GlamConfig(String url, String username, String password)
	{
		m_Url = url;
		m_UserName = username;
		m_Password = password;
	}
	
	public GlamConfig(String url, String username, String password, boolean failUnknownProperties)
	{
		// Reuses the three-argument constructor and then replaces the flag's default of false.
		this(url, username, password);
		this.failUnknownProperties = failUnknownProperties;
	}

	public String getPassword() {
		return m_Password;
	}
	
	public void setPassword(String m_Password) {
		this.m_Password = m_Password;
	}

	public String getUrl() {
		return m_Url;
	}

	public void setUrl(String m_Url) {
		this.m_Url = m_Url;
	}

	public String getUserName() {
		return m_UserName;
	}

	public void setUserName(String m_UserName) {
		this.m_UserName = m_UserName;
	}
	public boolean failOnUnknownProperties() {
		return failUnknownProperties;
	}
	public void setFailUnknownProperties(boolean failUnknownProperties)
	{
		this.failUnknownProperties = failUnknownProperties;
	}
	
	
}
