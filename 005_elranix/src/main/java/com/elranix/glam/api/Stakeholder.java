/*
 * Describes one peer system and how the two sides reach each other. It holds its identifiers,
 * name, description and URL, a username and password for each direction, its share policy,
 * confirmation and status, an active flag, and the Domain and Tag it is filed under. Every field
 * is bound to XML directly, and the class is Serializable, so a whole Stakeholder can also be
 * written by Java serialization. No serialVersionUID is declared, so the JVM derives one from the
 * class shape, and adding or removing a field changes it.
 */
package com.elranix.glam.api;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A stakeholder: another system that locks are shared with (SRM), with the credentials each side
 * uses on the other and the share policy.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Stakeholder")
public class Stakeholder implements Serializable {
	/**
	 * shId and shUniqueId are two separate String identifiers; nothing in this class keeps them in
	 * step.
	 */
	@XmlElement(name = "shId") private String shId;
	@XmlElement(name = "shUniqueId") private String shUniqueId;
	@XmlElement(name = "shName") private String shName;
	@XmlElement(name = "shDescription") private String shDescription;
	@XmlElement(name = "shUrl") private String shUrl;
	/**
	 * The UsToThem pair holds what this system presents to the peer, and the ThemToUs pair holds
	 * what the peer presents here. Each direction has its own getter and setter, so mixing up the
	 * two pairs reverses the direction without any error.
	 */
	@XmlElement(name = "shUsToThemUsername") private String shUsToThemUsername;
	/**
	 * The password fields are bound like any other element, so they are written into the XML of
	 * every Stakeholder object that still holds them.
	 */
	@XmlElement(name = "shUsToThemPassword") private String shUsToThemPassword;
	@XmlElement(name = "shThemToUsUsername") private String shThemToUsUsername;
	@XmlElement(name = "shThemToUsPassword") private String shThemToUsPassword;
	/**
	 * shPolicy, shConfirmation and shStatus are three different enums nested in IShareLockEnums.
	 * Each may be null, and a null one is left out of the output.
	 */
	@XmlElement(name = "shPolicy") private IShareLockEnums.eSharePolicy shPolicy;
	@XmlElement(name = "shConfirmation") private IShareLockEnums.eConfirmation shConfirmation;
	@XmlElement(name = "shStatus") private IShareLockEnums.eStatus shStatus;
	/**
	 * shIsActive is a primitive boolean, so an absent element reads as false. Its getter follows
	 * the is-prefix form as isShIsActive.
	 */
	@XmlElement(name = "shIsActive") private boolean shIsActive;
	/**
	 * domain and tag are nested objects written as child elements. Java serialization of a
	 * Stakeholder also writes them; Tag supports this by implementing Serializable.
	 */
	@XmlElement(name = "domain") private Domain domain;
	@XmlElement(name = "tag") private Tag tag;

	public String getShId() {
		return shId;
	}

	public void setShId(String shId) {
		this.shId = shId;
	}

	public String getShUniqueId() {
		return shUniqueId;
	}

	public void setShUniqueId(String shUniqueId) {
		this.shUniqueId = shUniqueId;
	}

	public String getShName() {
		return shName;
	}

	public void setShName(String shName) {
		this.shName = shName;
	}

	public String getShDescription() {
		return shDescription;
	}

	public void setShDescription(String shDescription) {
		this.shDescription = shDescription;
	}

	public String getShUrl() {
		return shUrl;
	}

	public void setShUrl(String shUrl) {
		this.shUrl = shUrl;
	}

	public String getShUsToThemUsername() {
		return shUsToThemUsername;
	}

	public void setShUsToThemUsername(String shUsToThemUsername) {
		this.shUsToThemUsername = shUsToThemUsername;
	}

	public String getShUsToThemPassword() {
		return shUsToThemPassword;
	}

	public void setShUsToThemPassword(String shUsToThemPassword) {
		this.shUsToThemPassword = shUsToThemPassword;
	}

	public String getShThemToUsUsername() {
		return shThemToUsUsername;
	}

	public void setShThemToUsUsername(String shThemToUsUsername) {
		this.shThemToUsUsername = shThemToUsUsername;
	}

	public String getShThemToUsPassword() {
		return shThemToUsPassword;
	}

	public void setShThemToUsPassword(String shThemToUsPassword) {
		this.shThemToUsPassword = shThemToUsPassword;
	}

	public IShareLockEnums.eSharePolicy getShPolicy() {
		return shPolicy;
	}

	public void setShPolicy(IShareLockEnums.eSharePolicy shPolicy) {
		this.shPolicy = shPolicy;
	}

	public IShareLockEnums.eConfirmation getShConfirmation() {
		return shConfirmation;
	}

	public void setShConfirmation(IShareLockEnums.eConfirmation shConfirmation) {
		this.shConfirmation = shConfirmation;
	}

	public IShareLockEnums.eStatus getShStatus() {
		return shStatus;
	}

	public void setShStatus(IShareLockEnums.eStatus shStatus) {
		this.shStatus = shStatus;
	}

	public boolean isShIsActive() {
		return shIsActive;
	}

	public void setShIsActive(boolean shIsActive) {
		this.shIsActive = shIsActive;
	}

	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	public Tag getTag() {
		return tag;
	}

	public void setTag(Tag tag) {
		this.tag = tag;
	}
}
