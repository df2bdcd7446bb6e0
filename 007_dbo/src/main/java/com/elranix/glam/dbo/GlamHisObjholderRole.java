/*
 * Maps glam_his_objholder_role, whose only column set is the embedded key GlamHisObjholderRolePK.
 * Equality and hash code both use just that key, so two rows match exactly when their history id
 * and role id match.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A role a keyholder held, recorded against one keyholder history row; the key is the whole row.
 */
@Entity
@Table(name = "glam_his_objholder_role")
@XmlRootElement
public class GlamHisObjholderRole implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The embedded key holds every column of the row, so changing it means the object points at a
     * different row.
     */
    @EmbeddedId
    protected GlamHisObjholderRolePK glamHisObjholderRolePK;

    public GlamHisObjholderRole() {
    }

    public GlamHisObjholderRole(GlamHisObjholderRolePK glamHisObjholderRolePK) {
        this.glamHisObjholderRolePK = glamHisObjholderRolePK;
    }

    public GlamHisObjholderRolePK getGlamHisObjholderRolePK() {
        return glamHisObjholderRolePK;
    }

    public void setGlamHisObjholderRolePK(GlamHisObjholderRolePK glamHisObjholderRolePK) {
        this.glamHisObjholderRolePK = glamHisObjholderRolePK;
    }

    /**
     * Returns 0 when no key is set yet, so all keyless objects share one hash bucket.
     */
    @Override
    public int hashCode() {
        return glamHisObjholderRolePK != null ? glamHisObjholderRolePK.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof is false for null, so equals(null) returns false without a check.
        if (!(object instanceof GlamHisObjholderRole)) {
            return false;
        }
        GlamHisObjholderRole other = (GlamHisObjholderRole) object;
        // Two objects that both have no key count as equal.
        return glamHisObjholderRolePK == null ? other.glamHisObjholderRolePK == null : glamHisObjholderRolePK.equals(other.glamHisObjholderRolePK);
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamHisObjholderRole[ glamHisObjholderRolePK=" + glamHisObjholderRolePK + " ]";
    }
}
