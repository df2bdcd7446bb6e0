/*
 * Joins a stakeholder's own details with the state of one lock's share with that stakeholder, for
 * listing who a lock is shared with. It is bound to XML field by field and, unlike Stakeholder,
 * carries no credentials.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A stakeholder a lock is shared with, and the policy and status of that share.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StakeholderShare")
public class StakeholderShare {
	@XmlElement(name = "shId") private String shId;
	@XmlElement(name = "shName") private String shName;
	@XmlElement(name = "shUrl") private String shUrl;
	/**
	 * shPolicy is the stakeholder's own policy, and lockPolicy below is the policy of this lock's
	 * share. Both are eSharePolicy, so the two can be compared directly with == to see whether a
	 * lock is shared under a policy other than the stakeholder's.
	 */
	@XmlElement(name = "shPolicy") private IShareLockEnums.eSharePolicy shPolicy;
	@XmlElement(name = "shConfirmation") private IShareLockEnums.eConfirmation shConfirmation;
	@XmlElement(name = "lockPolicy") private IShareLockEnums.eSharePolicy lockPolicy;
	/**
	 * lockStatus uses eShareStatus, a different enum from the eStatus that Stakeholder holds for
	 * the stakeholder itself. A status value cannot be copied between the two without mapping it.
	 */
	@XmlElement(name = "lockStatus") private IShareLockEnums.eShareStatus lockStatus;

	public String getShId() {
		return shId;
	}

	public void setShId(String shId) {
		this.shId = shId;
	}

	public String getShName() {
		return shName;
	}

	public void setShName(String shName) {
		this.shName = shName;
	}

	public String getShUrl() {
		return shUrl;
	}

	public void setShUrl(String shUrl) {
		this.shUrl = shUrl;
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

	public IShareLockEnums.eSharePolicy getLockPolicy() {
		return lockPolicy;
	}

	public void setLockPolicy(IShareLockEnums.eSharePolicy lockPolicy) {
		this.lockPolicy = lockPolicy;
	}

	public IShareLockEnums.eShareStatus getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(IShareLockEnums.eShareStatus lockStatus) {
		this.lockStatus = lockStatus;
	}
}
