package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Mapping Domain and AccessPoint.
 */
@Entity
@Table(name = "glam_domain_access_point")
public class GlamDomainAccessPoint implements Serializable {
    /**
     * Changing this value makes previously serialized instances unreadable on deserialization.
     */
    private static final long serialVersionUID = 20121203L;

    /** Embedded id */
    @EmbeddedId
    protected GlamDomainAccessPointPK glamDomainAccessPointPK;

    /** Domain associated with access point for mapping */
    @JoinColumn(name = "domain_id", referencedColumnName = "domain_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamDomain glamDomain;

    /** AccessPoint associated with Domain for mapping */
    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamAccessPoint glamAccessPoint;

    /** Constructor */
    public GlamDomainAccessPoint() {
    }

    /**
     * The key's domain_id and access_point_id columns are what get stored; the two relations below
     * are read-only mirrors of them.
     */
    public GlamDomainAccessPoint(GlamDomainAccessPointPK glamDomainAccessPointPK) {
        this.glamDomainAccessPointPK = glamDomainAccessPointPK;
    }

    // Getters-setter  ------------------------------------------------------
    /**
     * @return the glamAccessPoint
     */
    public GlamAccessPoint getGlamAccessPoint() {
        return glamAccessPoint;
    }

    /**
     * @param glamAccessPoint the glamAccessPoint to set
     */
    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        // Not persisted; the access point id inside the key decides the stored row.
        this.glamAccessPoint = glamAccessPoint;
    }

    /**
     * @return the glamDomainAccessPointPK
     */
    public GlamDomainAccessPointPK getGlamDomainObjholderPK() {
        // This returns the same field as getGlamDomainAccessPointPK.
        return glamDomainAccessPointPK;
    }

    /**
     * @param glamDomainAccessPointPK the glamDomainAccessPointPK to set
     */
    public void setGlamDomainObjholderPK(GlamDomainAccessPointPK glamDomainAccessPointPK) {
        // This writes the same field as setGlamDomainAccessPointPK.
        this.glamDomainAccessPointPK = glamDomainAccessPointPK;
    }

    /**
     * @return the glamDomain
     */
    public GlamDomain getGlamDomain() {
        return glamDomain;
    }

    /**
     * @param glamDomain the glamDomain to set
     */
    public void setGlamDomain(GlamDomain glamDomain) {
        // Not persisted, because the join column is not insertable or updatable; the domain id
        // inside the key decides the stored row.
        this.glamDomain = glamDomain;
    }

    /**
     * @return the glamDomainAccessPointPK
     */
    public GlamDomainAccessPointPK getGlamDomainAccessPointPK() {
        return glamDomainAccessPointPK;
    }

    /**
     * @param glamDomainAccessPointPK the glamDomainAccessPointPK to set
     */
    public void setGlamDomainAccessPointPK(GlamDomainAccessPointPK glamDomainAccessPointPK) {
        this.glamDomainAccessPointPK = glamDomainAccessPointPK;
    }
}
