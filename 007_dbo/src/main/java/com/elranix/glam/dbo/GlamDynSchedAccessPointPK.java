/*
 * Composite key of two strings, a dynamic schedule id and an access point id, embedded as the id
 * of GlamDynSchedAccessPoint. Its equality and hash code use both fields and treat nulls
 * consistently, so keys holding the same pair match in the persistence context and in hash-based
 * collections.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Embedded Id for GlamDynSchedAccessPoint.
 */
@Embeddable
public class GlamDynSchedAccessPointPK implements Serializable {
    /**
     * Fixed stream id; changing it breaks deserialization of previously serialized keys.
     */
    private static final long serialVersionUID = 20131030L;
    
    /** Dynamic schedule id */
    @Basic(optional = false)
    @Column(name = "dyn_schedule_id")
    private String dynSchedId;
    
    /** Access point id */
    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;

    /** Constructor */
    public GlamDynSchedAccessPointPK(String dynSchedId, String accessPointId) {
        // No validation is done: either id may be null or empty.
        this.dynSchedId = dynSchedId;
        this.accessPointId = accessPointId;
    }

    /** PersistentEntity non-arg-constructor */
    public GlamDynSchedAccessPointPK() {
    }

    /**
     * @return the dynSchedId
     */
    public String getDynSchedId() {
        return dynSchedId;
    }

    /**
     * @param dynSchedId the dynSchedId to set
     */
    public void setDynSchedId(String dynSchedId) {
        this.dynSchedId = dynSchedId;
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
        // instanceof is false for null, so equals(null) returns false.
        if (!(object instanceof GlamDynSchedAccessPointPK)) {
            return false;
        }
        GlamDynSchedAccessPointPK other = (GlamDynSchedAccessPointPK) object;
        // The fields match when both are null or when equals agrees; the two fields are compared
        // position by position.
        if ((this.dynSchedId == null && other.dynSchedId != null) || (this.dynSchedId != null && !this.dynSchedId.equals(other.dynSchedId))) {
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
        // Sum of both string hashes, with null counting as 0. ("s","a") gives 115 + 97 = 212, and
        // the swapped pair ("a","s") also gives 212. equals still tells them apart, because it
        // compares each field against its own counterpart.
        hash += (dynSchedId != null ? dynSchedId.hashCode() : 0);
        hash += (accessPointId != null ? accessPointId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamDomainObjholderPK[ dynSchedId=" + dynSchedId + ", accessPointId=" + accessPointId + " ]";
    }
}
