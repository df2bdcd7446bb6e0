/*
 * Embedded composite key of a history row id and a role id. It implements value equality, as JPA
 * needs for composite keys. equals compares hisId numerically and roleId with null counted as
 * equal to null; hashCode mixes the same two fields, so equal keys always hash alike.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of glam_his_objholder_role: a history row and a role.
 */
@Embeddable
public class GlamHisObjholderRolePK implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "his_id")
    private long hisId;

    @Basic(optional = false)
    @Column(name = "role_id")
    private String roleId;

    public GlamHisObjholderRolePK() {
    }

    public GlamHisObjholderRolePK(long hisId, String roleId) {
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
    public boolean equals(Object object) {
        if (!(object instanceof GlamHisObjholderRolePK)) {
            return false;
        }
        GlamHisObjholderRolePK other = (GlamHisObjholderRolePK) object;
        if (this.hisId != other.hisId) {
            return false;
        }
        // Both roleIds null counts as a match; one null and one not does not.
        if (this.roleId == null ? other.roleId != null : !this.roleId.equals(other.roleId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit hisId into an int by XOR-ing its upper half onto its lower half. For
        // example, hisId 1 with roleId null gives 31*7+1 = 218, then 31*218+0 = 6758.
        hash = 31 * hash + (int) (hisId ^ (hisId >>> 32));
        hash = 31 * hash + (roleId != null ? roleId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamHisObjholderRolePK[ hisId=" + hisId + ", roleId=" + roleId + " ]";
    }
}
