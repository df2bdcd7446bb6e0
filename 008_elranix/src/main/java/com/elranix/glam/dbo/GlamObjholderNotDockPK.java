/*
 * Composite primary key of glam_objholder_not_dock, embedded in its entity as three non-null
 * string columns: access point, user and access object. Hibernate compares and hashes ids through
 * equals and hashCode, so both methods use all three fields and treat null fields the same way.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of glam_objholder_not_dock: access point, holder and access object.
 */
@Embeddable
public class GlamObjholderNotDockPK implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "hnd_access_point_id")
    private String hndAccessPointId;

    @Basic(optional = false)
    @Column(name = "hnd_user_id")
    private String hndUserId;

    @Basic(optional = false)
    @Column(name = "hnd_access_object_id")
    private String hndAccessObjectId;

    public GlamObjholderNotDockPK() {
    }

    /**
     * Sets all three parts at once; none is checked for null here, although each column is marked
     * non-optional.
     */
    public GlamObjholderNotDockPK(String hndAccessPointId, String hndUserId, String hndAccessObjectId) {
        this.hndAccessPointId = hndAccessPointId;
        this.hndUserId = hndUserId;
        this.hndAccessObjectId = hndAccessObjectId;
    }

    public String getHndAccessPointId() {
        return hndAccessPointId;
    }

    public void setHndAccessPointId(String hndAccessPointId) {
        this.hndAccessPointId = hndAccessPointId;
    }

    public String getHndUserId() {
        return hndUserId;
    }

    public void setHndUserId(String hndUserId) {
        this.hndUserId = hndUserId;
    }

    public String getHndAccessObjectId() {
        return hndAccessObjectId;
    }

    public void setHndAccessObjectId(String hndAccessObjectId) {
        this.hndAccessObjectId = hndAccessObjectId;
    }

    @Override
    public boolean equals(Object object) {
        // A null argument or any other type fails the instanceof test and gives false; a subclass
        // instance passes it.
        if (!(object instanceof GlamObjholderNotDockPK)) {
            return false;
        }
        GlamObjholderNotDockPK other = (GlamObjholderNotDockPK) object;
        // Each field is compared null-safely: two nulls match, a null against a value does not,
        // and otherwise String.equals decides.
        if (this.hndAccessPointId == null ? other.hndAccessPointId != null : !this.hndAccessPointId.equals(other.hndAccessPointId)) {
            return false;
        }
        if (this.hndUserId == null ? other.hndUserId != null : !this.hndUserId.equals(other.hndUserId)) {
            return false;
        }
        if (this.hndAccessObjectId == null ? other.hndAccessObjectId != null : !this.hndAccessObjectId.equals(other.hndAccessObjectId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Seed 7 and multiplier 31 are applied over the three fields in order, with a null field
        // adding 0; with all three null the result is ((7*31)*31)*31 = 208537. Equal keys give
        // equal hashes because both methods use the same fields.
        int hash = 7;
        hash = 31 * hash + (hndAccessPointId != null ? hndAccessPointId.hashCode() : 0);
        hash = 31 * hash + (hndUserId != null ? hndUserId.hashCode() : 0);
        hash = 31 * hash + (hndAccessObjectId != null ? hndAccessObjectId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamObjholderNotDockPK[ hndAccessPointId=" + hndAccessPointId + ", hndUserId=" + hndUserId + ", hndAccessObjectId=" + hndAccessObjectId + " ]";
    }
}
