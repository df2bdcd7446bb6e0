/*
 * Composite key pairing a domain id with an access point id, used as the embedded id of the
 * domain–access-point mapping entity. Its equality and hash code are computed from the contents of
 * both fields, so the persistence context and hash-based collections match two keys that hold the
 * same pair of ids.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Embedded Id used for mapping
 */
@Embeddable
public class GlamDomainAccessPointPK implements Serializable {
    
    /** Primary Key   */
    @Basic(optional = false)
    @Column(name = "domain_id")
    private Integer domainId;
    
    /** Primary Key   */
    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;

    /** Constructor */
    public GlamDomainAccessPointPK() {
    }

    /**
     * Neither argument is checked, so a key may hold nulls. Nulls still compare and hash
     * consistently below.
     */
    public GlamDomainAccessPointPK(Integer domainId, String accessPointId) {
        this.domainId = domainId;
        this.accessPointId = accessPointId;
    }

    // Getters-setters------------------------------------------------------
    /**
     * @return the domainId
     */
    public Integer getDomainId() {
        return domainId;
    }

    /**
     * @param domainId the domainId to set
     */
    public void setDomainId(Integer domainId) {
        this.domainId = domainId;
    }

    /**
     * @return the accessPointId
     */
    public String getAccessPointId() {
        return accessPointId;
    }

    /**
     * @param accessPointId the accessPointId to set
     */
    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    @Override
    public boolean equals(Object object) {
        // Two instances whose id fields are not set yet compare as equal
        if (!(object instanceof GlamDomainAccessPointPK)) {
            return false;
        }
        GlamDomainAccessPointPK other = (GlamDomainAccessPointPK) object;
        // Null-safe comparison: the fields match when both are null or when equals agrees. For
        // example, (5,"ap1") against (5,"ap1") passes, but (null,"ap1") against (5,"ap1") fails.
        if ((this.domainId == null && other.domainId != null) || (this.domainId != null && !this.domainId.equals(other.domainId))) {
            return false;
        }
        if ((this.accessPointId == null && other.accessPointId != null) || (this.accessPointId != null && !this.accessPointId.equals(other.accessPointId))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the sum of both field hashes, with null counting as 0. For example, (5,"a")
        // gives 5 + 97 = 102. Do not change a field while the key sits in a hash collection.
        hash += (domainId != null ? domainId.hashCode() : 0);
        hash += (accessPointId != null ? accessPointId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamDomainObjholderPK[ domainId=" + domainId + ", accessPointId=" + accessPointId + " ]";
    }
}
