/*
 * Holds the two-part composite key of GlamSrmStakeholderAccessPoint: the stakeholder id and the
 * access point id. Both values feed equals and hashCode, so keys built separately from the same
 * strings identify the same row.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamSrmStakeholderAccessPointPK implements Serializable {
    /**
     * Both columns are non-optional, and the owning entity's read-only joins load the stakeholder
     * and access point through them.
     */
    @Basic(optional = false)
    @Column(name = "glam_srm_sh_id")
    private String glamSrmShId;
    @Basic(optional = false)
    @Column(name = "glam_access_point_access_point_id")
    private String glamAccessPointAccessPointId;

    public GlamSrmStakeholderAccessPointPK() {
    }

    public GlamSrmStakeholderAccessPointPK(String glamSrmShId, String glamAccessPointAccessPointId) {
        this.glamSrmShId = glamSrmShId;
        this.glamAccessPointAccessPointId = glamAccessPointAccessPointId;
    }

    public String getGlamSrmShId() {
        return glamSrmShId;
    }

    public void setGlamSrmShId(String glamSrmShId) {
        this.glamSrmShId = glamSrmShId;
    }

    public String getGlamAccessPointAccessPointId() {
        return glamAccessPointAccessPointId;
    }

    public void setGlamAccessPointAccessPointId(String glamAccessPointAccessPointId) {
        this.glamAccessPointAccessPointId = glamAccessPointAccessPointId;
    }

    @Override
    public int hashCode() {
        // Sums the two String hashes, with a null part counting as 0. For example, "a" (97) and
        // "b" (98) give 195. Since addition ignores order, ("b","a") also gives 195, and equals
        // still tells the two apart.
        int hash = 0;
        hash += (glamSrmShId != null ? glamSrmShId.hashCode() : 0);
        hash += (glamAccessPointAccessPointId != null ? glamAccessPointAccessPointId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSrmStakeholderAccessPointPK)) {
            return false;
        }
        GlamSrmStakeholderAccessPointPK other = (GlamSrmStakeholderAccessPointPK) object;
        // Null matches only null; otherwise String.equals decides. The stakeholder id is checked
        // first and the access point id second, and both must match.
        if ((this.glamSrmShId == null && other.glamSrmShId != null) || (this.glamSrmShId != null && !this.glamSrmShId.equals(other.glamSrmShId))) {
            return false;
        }
        if ((this.glamAccessPointAccessPointId == null && other.glamAccessPointAccessPointId != null) || (this.glamAccessPointAccessPointId != null && !this.glamAccessPointAccessPointId.equals(other.glamAccessPointAccessPointId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSrmStakeholderAccessPointPK[ glamSrmShId=" + glamSrmShId + ", glamAccessPointAccessPointId=" + glamAccessPointAccessPointId + " ]";
    }
    
}
