/*
 * Maps rows of glam_system_password_policy, the settings that bound password content (minimum
 * counts of digits, non-letters, upper and lower case letters, and a length range) plus day-based
 * limits and a reuse flag. Four getters replace a null column with a fixed default, and three of
 * their setters also store that default on null. defaultPolicy builds an unsaved instance from
 * constants, and clone copies settings through the getters into a new instance without an id.
 * Identity and hashing rest on policyId only.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.Policy;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_system_password_policy")
@XmlRootElement
@NamedQueries(
{ @NamedQuery(name = "GlamSystemPasswordPolicy.findAll", query = "SELECT g FROM GlamSystemPasswordPolicy g") })
public class GlamSystemPasswordPolicy implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	// The database fills this through an identity column on insert; a new instance holds null here
	// until it is persisted, unless the id is set directly as defaultPolicy does.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	@Column(name = "policy_id")
	private Integer policyId;
	
	@Column(name = "policy_enabled")
	private Boolean policyEnabled;
	
	@Column(name = "policy_count_digits")
	private Integer policyCountDigits;
	
	@Column(name = "policy_count_non_alpha")
	private Integer policyCountNonAlpha;
	
	@Column(name = "policy_count_uppercase")
	private Integer policyCountUppercase;
	
	@Column(name = "policy_count_lowercase")
	private Integer policyCountLowercase;
	
	@Column(name = "policy_length_min")
	private Integer policyLengthMin;
	
	@Column(name = "policy_length_max")
	private Integer policyLengthMax;
	
	@Column(name = "policy_validated")
	private Boolean policyValidated;
	
	// Stored as the enum constant's name rather than its ordinal, so renaming a constant in
	// Policy.ePolicyStatus stops existing rows from being read, while reordering the constants
	// does not.
	@Column(name = "policy_status")
	@Enumerated(EnumType.STRING)
	private Policy.ePolicyStatus policyStatus;
	
	@Column(name = "policy_change_password")
	@Deprecated
	private Integer policyChangePassword;
	
	// JPA never writes this column on insert or update; its value only comes back from the
	// database when the row is read, so setLastChangedOn changes the in-memory copy only.
	@Column(name = "last_changed_on", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;
	
	@Column(name = "last_changed_by")
	private String lastChangedBy;
	
	@Column(name = "policy_change_pwd_days")
	private Integer policyChangeAfterDays;
	
	@Column(name = "policy_suspend_inactive_days")
	private Integer policySuspendInactiveDays;
	
	@Column(name = "policy_allow_prev_pwd")
	private Boolean allowPreviousPassword;
	
	public GlamSystemPasswordPolicy()
	{
	}
	
	public GlamSystemPasswordPolicy(Integer policyId)
	{
		this.policyId = policyId;
	}
	
	public Integer getPolicyId()
	{
		return policyId;
	}
	
	public void setPolicyId(Integer policyId)
	{
		this.policyId = policyId;
	}
	
	public Integer getPolicyCountDigits()
	{
		return policyCountDigits;
	}
	
	public void setPolicyCountDigits(Integer policyCountDigits)
	{
		this.policyCountDigits = policyCountDigits;
	}
	
	public Integer getPolicyCountNonAlpha()
	{
		return policyCountNonAlpha;
	}
	
	public void setPolicyCountNonAlpha(Integer policyCountNonAlpha)
	{
		this.policyCountNonAlpha = policyCountNonAlpha;
	}
	
	public Integer getPolicyCountUppercase()
	{
		return policyCountUppercase;
	}
	
	public void setPolicyCountUppercase(Integer policyCountUppercase)
	{
		this.policyCountUppercase = policyCountUppercase;
	}
	
	public Integer getPolicyCountLowercase()
	{
		return policyCountLowercase;
	}
	
	public void setPolicyCountLowercase(Integer policyCountLowercase)
	{
		this.policyCountLowercase = policyCountLowercase;
	}
	
	public Integer getPolicyLengthMin()
	{
		return policyLengthMin;
	}
	
	public void setPolicyLengthMin(Integer policyLengthMin)
	{
		this.policyLengthMin = policyLengthMin;
	}
	
	public Integer getPolicyLengthMax()
	{
		return policyLengthMax;
	}
	
	public void setPolicyLengthMax(Integer policyLengthMax)
	{
		this.policyLengthMax = policyLengthMax;
	}
	
	public Boolean getPolicyValidated()
	{
		return policyValidated;
	}
	
	public void setPolicyValidated(Boolean policyValidated)
	{
		this.policyValidated = policyValidated;
	}
	
	public Policy.ePolicyStatus getPolicyStatus()
	{
		return policyStatus;
	}
	
	public void setPolicyStatus(Policy.ePolicyStatus policyStatus)
	{
		this.policyStatus = policyStatus;
	}
	
	public Integer getPolicyChangePassword()
	{
		return policyChangePassword;
	}
	
	public void setPolicyChangePassword(Integer policyChangePassword)
	{
		this.policyChangePassword = policyChangePassword;
	}
	
	public Date getLastChangedOn()
	{
		return lastChangedOn;
	}
	
	public void setLastChangedOn(Date lastChangedOn)
	{
		this.lastChangedOn = lastChangedOn;
	}
	
	public String getLastChangedBy()
	{
		return lastChangedBy;
	}
	
	public void setLastChangedBy(String lastChangedBy)
	{
		this.lastChangedBy = lastChangedBy;
	}
	
	public Integer getPolicyChangeAfterDays()
	{
		// Null reads as -1; e.g. a row whose column is empty returns -1 rather than null, so the
		// result can always be unboxed.
		return (policyChangeAfterDays == null ? -1 : policyChangeAfterDays);
	}
	
	public void setPolicyChangeAfterDays(Integer policyChangeAfterDays)
	{
		// Null is stored as -1, matching what the getter reports; any other value, negative ones
		// included, is kept as given.
		if (policyChangeAfterDays == null)
		{
			this.policyChangeAfterDays = -1;
		}
		else
		{
			this.policyChangeAfterDays = policyChangeAfterDays;
		}
	}
	
	public Integer getPolicySuspendInactiveDays()
	{
		return (policySuspendInactiveDays == null ? -1 : policySuspendInactiveDays);
	}
	
	public void setPolicySuspendInactiveDays(Integer policySuspendInactiveDays)
	{
		if (policySuspendInactiveDays == null)
		{
			this.policySuspendInactiveDays = -1;
		}
		else
		{
			this.policySuspendInactiveDays = policySuspendInactiveDays;
		}
	}
	
	public Boolean getAllowPreviousPassword()
	{
		// A null flag counts as allowing previous passwords.
		if (allowPreviousPassword == null) return true;
		return allowPreviousPassword;
	}
	
	public void setAllowPreviousPassword(Boolean allowPreviousPassword)
	{
		// Null becomes true, matching the getter's default.
		if (allowPreviousPassword == null)
		{
			this.allowPreviousPassword = true;
		}
		else
		{
			this.allowPreviousPassword = allowPreviousPassword;
		}
	}
	
	public Boolean getPolicyEnabled()
	{
		// Null reads as disabled; unlike the three fields above, the setter keeps null as given,
		// so only this getter hides it.
		return policyEnabled == null ? false : policyEnabled;
	}
	
	public void setPolicyEnabled(Boolean policyEnabled)
	{
		this.policyEnabled = policyEnabled;
	}
	
	public static GlamSystemPasswordPolicy defaultPolicy()
	{
		// Builds an unsaved instance with id 1, one required character of each class, a length of
		// 4 to 64, and -1 for the day-based limits and the deprecated change-password field;
		// status, validation flag and the change audit fields stay null.
		GlamSystemPasswordPolicy defaultPolicy = new GlamSystemPasswordPolicy();
		defaultPolicy.setPolicyId(1);
		defaultPolicy.setPolicyEnabled(false);
		defaultPolicy.setPolicyChangePassword(-1);
		defaultPolicy.setPolicyCountDigits(1);
		defaultPolicy.setPolicyCountLowercase(1);
		defaultPolicy.setPolicyCountNonAlpha(1);
		defaultPolicy.setPolicyCountUppercase(1);
		defaultPolicy.setPolicyLengthMax(64);
		defaultPolicy.setPolicyLengthMin(4);
		defaultPolicy.setPolicyChangeAfterDays(-1);
		defaultPolicy.setPolicySuspendInactiveDays(-1);
		defaultPolicy.setAllowPreviousPassword(true);
		return defaultPolicy;
	}
	
	@Override
	public GlamSystemPasswordPolicy clone()
	{
		// Copies through the getters, so null defaults are written out as values: a source with
		// null policyChangeAfterDays, allowPreviousPassword and policyEnabled yields a copy
		// holding -1, true and false. Id, status, validation flag and change audit fields are not
		// copied, so the copy has a null id and does not equal a source that has an id.
		GlamSystemPasswordPolicy clone = new GlamSystemPasswordPolicy();
		clone.setPolicyEnabled(getPolicyEnabled());
		clone.setPolicyChangePassword(getPolicyChangePassword());
		clone.setPolicyCountDigits(getPolicyCountDigits());
		clone.setPolicyCountLowercase(getPolicyCountLowercase());
		clone.setPolicyCountNonAlpha(getPolicyCountNonAlpha());
		clone.setPolicyCountUppercase(getPolicyCountUppercase());
		clone.setPolicyLengthMax(getPolicyLengthMax());
		clone.setPolicyLengthMin(getPolicyLengthMin());
		clone.setPolicyChangeAfterDays(getPolicyChangeAfterDays());
		clone.setPolicySuspendInactiveDays(getPolicySuspendInactiveDays());
		clone.setAllowPreviousPassword(getAllowPreviousPassword());
		return clone;
	}
	
	@Override
	public int hashCode()
	{
		// The hash is the id's hash, or 0 for a null id, so all instances without an id hash
		// alike, and equals also treats them as equal.
		int hash = 0;
		hash += (policyId != null ? policyId.hashCode() : 0);
		return hash;
	}
	
	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof GlamSystemPasswordPolicy))
		{
			return false;
		}
		GlamSystemPasswordPolicy other = (GlamSystemPasswordPolicy) object;
		if ((this.policyId == null && other.policyId != null) || (this.policyId != null && !this.policyId.equals(other.policyId)))
		{
			return false;
		}
		return true;
	}
	
	@Override
	public String toString()
	{
		return "com.elranix.sog.logic.dbo.GlamSystemPasswordPolicy[ policyId=" + policyId + " ]";
	}
	
}
