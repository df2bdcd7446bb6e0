/*
 * Composite primary key, embedded into an owning JPA entity, that pairs a stakeholder id with an
 * object-holder user id, both mapped to non-optional string columns. Equality and hashing use both
 * fields, so a key must not be changed while it is stored in a hash-based collection.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamSrmStakeholderObjholderPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "glam_srm_sh_id")
    private String glamSrmShId;
    @Basic(optional = false)
    @Column(name = "glam_objholder_user_id")
    private String glamObjholderUserId;

    /**
     * JPA needs this no-argument constructor to create the key before it populates the fields;
     * until then both fields are null.
     */
    public GlamSrmStakeholderObjholderPK() {
    }

    public GlamSrmStakeholderObjholderPK(String glamSrmShId, String glamObjholderUserId) {
        this.glamSrmShId = glamSrmShId;
        this.glamObjholderUserId = glamObjholderUserId;
    }

    public String getGlamSrmShId() {
        return glamSrmShId;
    }

    public void setGlamSrmShId(String glamSrmShId) {
        this.glamSrmShId = glamSrmShId;
    }

    public String getGlamObjholderUserId() {
        return glamObjholderUserId;
    }

    public void setGlamObjholderUserId(String glamObjholderUserId) {
        this.glamObjholderUserId = glamObjholderUserId;
    }

    @Override
    public int hashCode() {
        // The hash is the sum of both field hashes, with null counting as 0, and int addition
        // wraps silently on overflow. Swapped values such as ("a","b") and ("b","a") give the same
        // hash, but equals still tells them apart.
        int hash = 0;
        hash += (glamSrmShId != null ? glamSrmShId.hashCode() : 0);
        hash += (glamObjholderUserId != null ? glamObjholderUserId.hashCode() : 0);

        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSrmStakeholderObjholderPK)) {
            return false;
        }
        GlamSrmStakeholderObjholderPK other = (GlamSrmStakeholderObjholderPK) object;
        // A field matches only if both sides are null or both hold equal strings, so a null field
        // never equals a non-null one.
        if ((this.glamSrmShId == null && other.glamSrmShId != null) || (this.glamSrmShId != null && !this.glamSrmShId.equals(other.glamSrmShId))) {
            return false;
        }
        if ((this.glamObjholderUserId == null && other.glamObjholderUserId != null) || (this.glamObjholderUserId != null && !this.glamObjholderUserId.equals(other.glamObjholderUserId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSrmStakeholderObjholderPK[ glamSrmShId=" + glamSrmShId + ", glamObjholderUserId=" + glamObjholderUserId + " ]";
    }
    
}
