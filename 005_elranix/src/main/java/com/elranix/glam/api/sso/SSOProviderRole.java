package com.elranix.glam.api.sso;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A role of a single sign-on provider mapped to an application role.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SSOProviderRole")
public class SSOProviderRole {
	/**
	 * All ids are boxed or strings and null when absent.
	 */
	@XmlElement(name = "id") private Integer id;
	/**
	 * The provider setting the role belongs to.
	 */
	@XmlElement(name = "psId") private Integer psId;
	/**
	 * appRoleId, glamRole and glamDisplayName are separate fields. Nothing here keeps them in
	 * step, so whoever fills one should check the others.
	 */
	@XmlElement(name = "appRoleId") private String appRoleId;
	/**
	 * The role name as the identity provider sends it.
	 */
	@XmlElement(name = "roleName") private String roleName;
	/**
	 * The application role it maps to, with its display name.
	 */
	@XmlElement(name = "glamRole") private String glamRole;
	@XmlElement(name = "glamDisplayName") private String glamDisplayName;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getPsId() {
		return psId;
	}

	public void setPsId(Integer psId) {
		this.psId = psId;
	}

	public String getAppRoleId() {
		return appRoleId;
	}

	public void setAppRoleId(String appRoleId) {
		this.appRoleId = appRoleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getGlamRole() {
		return glamRole;
	}

	public void setGlamRole(String glamRole) {
		this.glamRole = glamRole;
	}

	public String getGlamDisplayName() {
		return glamDisplayName;
	}

	public void setGlamDisplayName(String glamDisplayName) {
		this.glamDisplayName = glamDisplayName;
	}
}
