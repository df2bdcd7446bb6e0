/*
 * Composite key for site-in-use rows, made of the site point, user and ao id columns. It is
 * embedded in an owning entity rather than stored on its own. Equality and hashing cover all three
 * fields and treat null as a value, so two keys match only when every column matches; the
 * persistence provider relies on this when it caches and looks up rows by key.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * PK of GlamSiteInUse entity
 *
 */
@Embeddable
public class GlamSiteInUsePK implements Serializable {

    @Basic(optional = false)
    @Column(name = "site_point_id")
    private String sitePointId;

    @Basic(optional = false)
    @Column(name = "user_id")
    private String userId;

    /**
     * Marked optional, so this part of the key may be null; equals and hashCode treat null as a
     * distinct value rather than failing.
     */
    @Basic(optional = true)
    @Column(name = "ao_id")
    private String aoId;

    public GlamSiteInUsePK(String sitePointId, String userId, String aoId) {
        this.sitePointId = sitePointId;
        this.userId = userId;
        this.aoId = aoId;
    }

    /**
     * JPA needs this no-arg constructor to create the embeddable when it loads rows.
     */
    public GlamSiteInUsePK() {
        // empty
    }

    public String getSitePointId() {
        return sitePointId;
    }

    public void setSitePointId(String sitePointId) {
        this.sitePointId = sitePointId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAoId() {
        return aoId;
    }

    public void setAoId(String aoId) {
        this.aoId = aoId;
    }

    @Override
    public int hashCode() {
        // Starts at 7 and folds in each field with multiplier 59, counting null as 0; with all
        // three fields null the result is 7·59·59·59 = 1437653.
        int hash = 7;
        hash = 59 * hash + (this.sitePointId != null ? this.sitePointId.hashCode() : 0);
        hash = 59 * hash + (this.userId != null ? this.userId.hashCode() : 0);
        hash = 59 * hash + (this.aoId != null ? this.aoId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a plain key.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GlamSiteInUsePK other = (GlamSiteInUsePK) obj;
        if ((this.sitePointId == null) ? (other.sitePointId != null) : !this.sitePointId.equals(other.sitePointId)) {
            return false;
        }
        if ((this.userId == null) ? (other.userId != null) : !this.userId.equals(other.userId)) {
            return false;
        }
        if ((this.aoId == null) ? (other.aoId != null) : !this.aoId.equals(other.aoId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("GlamSiteInUsePK{").append("sitePointId='").append(sitePointId).append('\'').append(", userId='").append(userId).append('\'').append(", aoId='").append(aoId).append('\'').append('}').toString();
    }

}
