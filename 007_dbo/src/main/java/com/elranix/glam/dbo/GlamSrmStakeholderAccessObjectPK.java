/*
 * Holds the two-part composite key (stakeholder id plus access object id) embedded as the id of
 * GlamSrmStakeholderAccessObject. equals and hashCode cover both values, so the key can serve in
 * hash maps and in identity lookups.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamSrmStakeholderAccessObjectPK implements Serializable {
	/**
	 * Both columns are non-optional, and they are the same columns the owning entity's read-only
	 * joins load from.
	 */
	@Basic(optional = false)
	@Column(name = "glam_srm_sh_id")
	private String glamSrmShId;
	@Basic(optional = false)
	@Column(name = "access_object_id")
	private String accessObjectId;

	public GlamSrmStakeholderAccessObjectPK() {
	}

	public GlamSrmStakeholderAccessObjectPK(String glamSrmShId, String accessObjectId) {
		this.glamSrmShId = glamSrmShId;
		this.accessObjectId = accessObjectId;
	}

	public String getGlamSrmShId() {
		return glamSrmShId;
	}

	public void setGlamSrmShId(String glamSrmShId) {
		this.glamSrmShId = glamSrmShId;
	}

	public String getAccessObjectId() {
		return accessObjectId;
	}

	public void setAccessObjectId(String accessObjectId) {
		this.accessObjectId = accessObjectId;
	}

	@Override
	public int hashCode() {
		// Adds the two String hashes, with a null part counting as 0. For example, "a" (97) and
		// "b" (98) give 195. Large sums wrap around silently as int overflow.
		int hash = 0;
		hash += (glamSrmShId != null ? glamSrmShId.hashCode() : 0);
		hash += (accessObjectId != null ? accessObjectId.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof GlamSrmStakeholderAccessObjectPK)) {
			return false;
		}
		GlamSrmStakeholderAccessObjectPK other = (GlamSrmStakeholderAccessObjectPK) object;
		// For each part, null matches only null and otherwise String.equals decides. Both parts
		// must match for the result to be true.
		if ((this.glamSrmShId == null && other.glamSrmShId != null)
				|| (this.glamSrmShId != null && !this.glamSrmShId.equals(other.glamSrmShId))) {
			return false;
		}
		if ((this.accessObjectId == null && other.accessObjectId != null)
				|| (this.accessObjectId != null && !this.accessObjectId.equals(other.accessObjectId))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "com.elranix.glam.dbo.GlamSrmStakeholderAccessObjectPK[ glamSrmShId=" + glamSrmShId + ", accessObjectId="
				+ accessObjectId + " ]";
	}

}
