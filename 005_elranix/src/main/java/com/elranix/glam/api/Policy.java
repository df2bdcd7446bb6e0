package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The password policy of this system: the rules of sog.logic.api.Policy plus whether it is enabled,
 * whether a previous password may be reused and after how many inactive days an account is
 * suspended.
 */
@XmlRootElement(name = "systemPasswordPolicy")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemPasswordPolicy")
public class Policy extends com.elranix.sog.logic.api.Policy {
	/**
	 * This class shares its simple name with its superclass, hence the full name after extends;
	 * the XML names come from the annotations.
	 */
	@XmlElement(name = "enabled") private Boolean enabled;
	@XmlElement(name = "allowPreviousPassword") private Boolean allowPreviousPassword;
	/**
	 * Boxed and unchecked: null means not set, and no range is enforced here, so 0 or a negative
	 * count is kept as given.
	 */
	@XmlElement(name = "suspendInactiveDays") private Integer suspendInactiveDays;

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getAllowPreviousPassword() {
		return allowPreviousPassword;
	}

	public void setAllowPreviousPassword(Boolean allowPreviousPassword) {
		this.allowPreviousPassword = allowPreviousPassword;
	}

	public Integer getSuspendInactiveDays() {
		return suspendInactiveDays;
	}

	public void setSuspendInactiveDays(Integer suspendInactiveDays) {
		this.suspendInactiveDays = suspendInactiveDays;
	}
}
