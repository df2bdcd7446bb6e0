package com.elranix.glam.utils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Build constants, and the build details the server reports: its version, system mode and
 * whether legacy login is on.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BuildInfo {
	
	/**
	 * Static fields are not serialized by JAXB, so these constants never appear in the XML or
	 * JSON.
	 */
	public static String BUILD_VERSION = "1.0.0";
	
	//Format: Wed, 3-April-2013 19:27:15
	public static String BUILD_DATE = "Wed, 3-April-2013 19:27:15";

	/**
	 * With FIELD access the private fields are serialized directly. systemMode and legacyLogin are
	 * written even though they have no getters.
	 */
	@XmlElement(name = "version") private String version;
	@XmlElement(name = "systemMode") private String systemMode;
	@XmlElement(name = "legacyLogin") private Boolean legacyLogin;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setSystemMode(String systemMode) {
		this.systemMode = systemMode;
	}

	public void setLegacyLogin(Boolean legacyLogin) {
		this.legacyLogin = legacyLogin;
	}

}
