/*
 * A composite key of glam_srm_sh_id and access_point_id that is embedded into an owning entity and
 * compared by value, so the persistence context can match instances holding the same pair.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamSrmSharedAccessPointPK implements Serializable {

    
    @Basic(optional = false)
    @Column(name = "glam_srm_sh_id")
    private String glamSrmShId;
    
    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;

    /**
     * JPA needs this no-argument constructor to instantiate the embeddable; both fields start
     * null.
     */
    public GlamSrmSharedAccessPointPK() {
    }

    /**
     * Both arguments are String, so swapping them still compiles; shId comes first and the access
     * point id second.
     */
    public GlamSrmSharedAccessPointPK(String glamSrmShId, String accessPointId) {
        this.glamSrmShId = glamSrmShId;
        this.accessPointId = accessPointId;
    }

    public String getGlamSrmShId() {
        return glamSrmShId;
    }

    public void setGlamSrmShId(String glamSrmShId) {
        this.glamSrmShId = glamSrmShId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    /**
     * Adds the two string hashes, counting a null field as 0. For ids "A" and "B" that is 65 + 66
     * = 131; the swapped pair also gives 131, and equals still tells the two apart.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (glamSrmShId != null ? glamSrmShId.hashCode() : 0);
        hash += (accessPointId != null ? accessPointId.hashCode() : 0);
        return hash;
    }

    /**
     * A field matches when both sides are null or when String.equals holds; a null argument or an
     * object of another type returns false.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlamSrmSharedAccessPointPK)) {
            return false;
        }
        GlamSrmSharedAccessPointPK other = (GlamSrmSharedAccessPointPK) object;
        if ((this.glamSrmShId == null && other.glamSrmShId != null) || (this.glamSrmShId != null && !this.glamSrmShId.equals(other.glamSrmShId))) {
            return false;
        }
        if ((this.accessPointId == null && other.accessPointId != null) || (this.accessPointId != null && !this.accessPointId.equals(other.accessPointId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSrmSharedAccessPointPK[ glamSrmShId=" + glamSrmShId + ", accessPointId=" + accessPointId + " ]";
    }
    
}
