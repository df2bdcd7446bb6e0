/*
 * Composite identifier for a lock-in-use row, made of an access object id and an access point id.
 * Both columns are required, and equality and hashing use the two values together.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamLockInUsePK implements Serializable{

    @Basic(optional = false)
    @Column(name = "access_object_id")
    private String accessObjectId;

    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;

    public GlamLockInUsePK(String accessObjectId, String accessPointId) {
        this.accessObjectId = accessObjectId;
        this.accessPointId = accessPointId;
    }

    /**
     * No-argument constructor that JPA uses to create the embeddable before filling its fields.
     */
    public GlamLockInUsePK() {
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) 
            return true;
        // Requires an exact class match, so an instance of a subclass never equals this one.
        if (o == null || getClass() != o.getClass()) 
            return false;
        GlamLockInUsePK that = (GlamLockInUsePK)o;
        // Calls equals on this instance's own ids, so both must be non-null here.
        return accessObjectId.equals(that.accessObjectId) &&
               accessPointId.equals(that.accessPointId);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts nulls, so a key with both ids null hashes to 961 instead of
        // throwing.
        return Objects.hash(accessObjectId, accessPointId);
    }    
    
}
