/*
 * Embeddable composite key of two strings, stored in the columns hup_acces_point_id and
 * hup_user_id. Equality and hashing both use the pair of values. A null field matches only a null
 * field.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamObjholderUnsafePointPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "hup_acces_point_id")
    private String hupAccesPointId;
    @Basic(optional = false)
    @Column(name = "hup_user_id")
    private String hupUserId;

    /**
     * JPA needs a no-argument constructor to create the key when loading rows. It then fills the
     * fields through the column mappings.
     */
    public GlamObjholderUnsafePointPK() {
    }

    public GlamObjholderUnsafePointPK(String hupAccesPointId, String hupUserId) {
        this.hupAccesPointId = hupAccesPointId;
        this.hupUserId = hupUserId;
    }

    public String getHupAccesPointId() {
        return hupAccesPointId;
    }

    public void setHupAccesPointId(String hupAccesPointId) {
        this.hupAccesPointId = hupAccesPointId;
    }

    public String getHupUserId() {
        return hupUserId;
    }

    public void setHupUserId(String hupUserId) {
        this.hupUserId = hupUserId;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the plain sum of both string hashes, so swapping values gives the same hash.
        // For example ("a","b") and ("b","a") both give 97 + 98 = 195, but equals still tells them
        // apart.
        hash += (hupAccesPointId != null ? hupAccesPointId.hashCode() : 0);
        hash += (hupUserId != null ? hupUserId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamObjholderUnsafePointPK)) {
            return false;
        }
        GlamObjholderUnsafePointPK other = (GlamObjholderUnsafePointPK) object;
        // A null id matches only another null id, and a non-null id is compared with
        // String.equals. The user id check below follows the same rule.
        if ((this.hupAccesPointId == null && other.hupAccesPointId != null) || (this.hupAccesPointId != null && !this.hupAccesPointId.equals(other.hupAccesPointId))) {
            return false;
        }
        if ((this.hupUserId == null && other.hupUserId != null) || (this.hupUserId != null && !this.hupUserId.equals(other.hupUserId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamObjholderUnsafePointPK[ hupAccesPointId=" + hupAccesPointId + ", hupUserId=" + hupUserId + " ]";
    }
    
}
