package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Embedded Id used for mapping
 */
@Embeddable
public class GlamDomainObjholderPK implements Serializable {
    /** Primary Key   */
    @Basic(optional = false)
    @Column(name = "domain_id")
    private Integer domainId;

    /** Primary Key   */
    @Basic(optional = false)
    @Column(name = "user_id")
    private String usrId;

    /** Constructor */
    public GlamDomainObjholderPK() {
    }

    /** Constructor */
    public GlamDomainObjholderPK(Integer domainId, String usrId) {
        // Both parts are required columns; a null part fails when the row is inserted.
        this.domainId = domainId;
        this.usrId = usrId;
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
     * @return the usrId
     */
    public String getUsrId() {
        return usrId;
    }

    /**
     * @param usrId the usrId to set
     */
    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    @Override
    public boolean equals(Object object) {
        // Two instances whose id fields are not set yet compare as equal
        if (!(object instanceof GlamDomainObjholderPK)) {
            return false;
        }
        GlamDomainObjholderPK other = (GlamDomainObjholderPK) object;
        // A null field matches only null, so keys with all fields unset are equal.
        if ((this.domainId == null && other.domainId != null) || (this.domainId != null && !this.domainId.equals(other.domainId))) {
            return false;
        }
        if ((this.usrId == null && other.usrId != null) || (this.usrId != null && !this.usrId.equals(other.usrId))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Adding the part hashes means keys with swapped values can collide; equals still tells
        // them apart.
        hash += (domainId != null ? domainId.hashCode() : 0);
        hash += (usrId != null ? usrId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamDomainObjholderPK[ domainId=" + domainId + ", usrId=" + usrId + " ]";
    }
}
