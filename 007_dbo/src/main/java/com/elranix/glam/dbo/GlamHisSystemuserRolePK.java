/*
 * Composite key embedded in GlamHisSystemuserRole, made of the his_id number and the role_id text,
 * both mapped as non-optional. JPA decides entity identity through this class's equals and
 * hashCode, which use both parts.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * System user role History key
 */
@Embeddable
public class GlamHisSystemuserRolePK implements Serializable {

    /**
     * A primitive long, so a key built with the no-argument constructor holds 0 rather than null.
     */
    @Basic(optional = false)
    @Column(name = "his_id")
    private long hisId;
    @Basic(optional = false)
    @Column(name = "role_id")
    private String roleId;

    public GlamHisSystemuserRolePK() {
    }

    public GlamHisSystemuserRolePK(long hisId, String roleId) {
        this.hisId = hisId;
        this.roleId = roleId;
    }

    public long getHisId() {
        return hisId;
    }

    public void setHisId(long hisId) {
        this.hisId = hisId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The cast keeps only the low 32 bits, and the sum may overflow and wrap. For example,
        // hisId 7 with roleId "A" (hash 65) gives 72.
        hash += (int) hisId;
        hash += (roleId != null ? roleId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisSystemuserRolePK)) {
            return false;
        }
        GlamHisSystemuserRolePK other = (GlamHisSystemuserRolePK) object;
        if (this.hisId != other.hisId) {
            return false;
        }
        if ((this.roleId == null && other.roleId != null) || (this.roleId != null && !this.roleId.equals(other.roleId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamHisSystemuserRolePK[ hisId=" + hisId + ", roleId=" + roleId + " ]";
    }
    
}
