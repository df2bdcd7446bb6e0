/*
 * Holds the whole configuration of one provider as a flat JAXB bean. Field access binds each
 * private field directly to the element named in its annotation, so the getters and setters play
 * no part in the XML form. Every value is copied in and out unchanged. No URL, certificate or
 * mapping is checked, so null, empty or malformed values pass through as given.
 */
package com.elranix.glam.api.sso;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The settings of a single sign-on (SAML) provider: its entity ids, URLs, certificate and how user
 * attributes and roles map onto users.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SSOProviderSetting")
public class SSOProviderSetting {
	/**
	 * A boxed Integer: when the element is absent from the XML it stays null, not 0.
	 */
	@XmlElement(name = "id") private Integer id;
	@XmlElement(name = "name") private String name;
	/**
	 * enabled, useRoles and logOutFromIdp are boxed Booleans with three states: true, false, and
	 * null when the element is absent. Testing one directly in an if statement unboxes it and
	 * throws NullPointerException on null.
	 */
	@XmlElement(name = "enabled") private Boolean enabled;
	@XmlElement(name = "realm") private String realm;
	/**
	 * The map fields are plain text, one value for each user field they fill: email, first name,
	 * last name, username, role and user id. Nothing here requires them to be set or distinct, so
	 * two may hold the same value.
	 */
	@XmlElement(name = "mapEmail") private String mapEmail;
	@XmlElement(name = "mapFirstname") private String mapFirstname;
	@XmlElement(name = "mapLastname") private String mapLastname;
	@XmlElement(name = "mapUsername") private String mapUsername;
	@XmlElement(name = "mapRole") private String mapRole;
	@XmlElement(name = "mapUserId") private String mapUserId;
	@XmlElement(name = "useRoles") private Boolean useRoles;
	/**
	 * Both entity ids and the certificate are held as text exactly as given, and this class
	 * neither parses nor validates the certificate.
	 */
	@XmlElement(name = "glamEntityId") private String glamEntityId;
	@XmlElement(name = "idpEntityId") private String idpEntityId;
	@XmlElement(name = "idpPublicCertificate") private String idpPublicCertificate;
	/**
	 * The login and logout URLs and their response URLs are four separate strings. None is built
	 * from baseUrl or applicationUrl, so changing one leaves the others as they are.
	 */
	@XmlElement(name = "loginUrl") private String loginUrl;
	@XmlElement(name = "loginUrlResponse") private String loginUrlResponse;
	@XmlElement(name = "logoutUrl") private String logoutUrl;
	@XmlElement(name = "logoutUrlResponse") private String logoutUrlResponse;
	@XmlElement(name = "applicationUrl") private String applicationUrl;
	@XmlElement(name = "logOutFromIdp") private Boolean logOutFromIdp;
	/**
	 * The scheme, host and port of the response URL.
	 */
	@XmlElement(name = "baseUrl") private String baseUrl;

	/**
	 * The accessors are plain pass-throughs with no defaults or checks. Because JAXB uses the
	 * fields, adding logic to them does not change what is read from or written to XML.
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the boxed value, so it can return null.
	 */
	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getMapEmail() {
		return mapEmail;
	}

	public void setMapEmail(String mapEmail) {
		this.mapEmail = mapEmail;
	}

	public String getMapFirstname() {
		return mapFirstname;
	}

	public void setMapFirstname(String mapFirstname) {
		this.mapFirstname = mapFirstname;
	}

	public String getMapLastname() {
		return mapLastname;
	}

	public void setMapLastname(String mapLastname) {
		this.mapLastname = mapLastname;
	}

	public String getMapUsername() {
		return mapUsername;
	}

	public void setMapUsername(String mapUsername) {
		this.mapUsername = mapUsername;
	}

	public String getMapRole() {
		return mapRole;
	}

	public void setMapRole(String mapRole) {
		this.mapRole = mapRole;
	}

	public String getMapUserId() {
		return mapUserId;
	}

	public void setMapUserId(String mapUserId) {
		this.mapUserId = mapUserId;
	}

	public Boolean getUseRoles() {
		return useRoles;
	}

	public void setUseRoles(Boolean useRoles) {
		this.useRoles = useRoles;
	}

	public String getGlamEntityId() {
		return glamEntityId;
	}

	public void setGlamEntityId(String glamEntityId) {
		this.glamEntityId = glamEntityId;
	}

	public String getIdpEntityId() {
		return idpEntityId;
	}

	public void setIdpEntityId(String idpEntityId) {
		this.idpEntityId = idpEntityId;
	}

	public String getIdpPublicCertificate() {
		return idpPublicCertificate;
	}

	public void setIdpPublicCertificate(String idpPublicCertificate) {
		this.idpPublicCertificate = idpPublicCertificate;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getLoginUrlResponse() {
		return loginUrlResponse;
	}

	public void setLoginUrlResponse(String loginUrlResponse) {
		this.loginUrlResponse = loginUrlResponse;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public String getLogoutUrlResponse() {
		return logoutUrlResponse;
	}

	public void setLogoutUrlResponse(String logoutUrlResponse) {
		this.logoutUrlResponse = logoutUrlResponse;
	}

	public String getApplicationUrl() {
		return applicationUrl;
	}

	public void setApplicationUrl(String applicationUrl) {
		this.applicationUrl = applicationUrl;
	}

	public Boolean getLogOutFromIdp() {
		return logOutFromIdp;
	}

	public void setLogOutFromIdp(Boolean logOutFromIdp) {
		this.logOutFromIdp = logOutFromIdp;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
