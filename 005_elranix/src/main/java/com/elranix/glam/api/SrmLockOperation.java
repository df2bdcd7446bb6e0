/*
 * Names one lock and one stakeholder by String id, together with the share policy to apply between
 * them, bound to XML field by field.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A lock to share with (or transfer to) a stakeholder, with the share policy.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SrmLockOperation")
public class SrmLockOperation {
	@XmlElement(name = "lockId") private String lockId;
	@XmlElement(name = "stakeholderId") private String stakeholderId;
	/**
	 * The eSharePolicy enum nested in IShareLockEnums is also used by Stakeholder and
	 * StakeholderShare. A change to its constants therefore changes the XML of all three classes,
	 * and a null policy is left out of the output.
	 */
	@XmlElement(name = "sharePolicy") private IShareLockEnums.eSharePolicy sharePolicy;

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getStakeholderId() {
		return stakeholderId;
	}

	public void setStakeholderId(String stakeholderId) {
		this.stakeholderId = stakeholderId;
	}

	public IShareLockEnums.eSharePolicy getSharePolicy() {
		return sharePolicy;
	}

	public void setSharePolicy(IShareLockEnums.eSharePolicy sharePolicy) {
		this.sharePolicy = sharePolicy;
	}
}
