/*
 * Maps the glam_site_access_point link table, where each row joins one GlamSite to one
 * GlamAccessPoint, keyed by an embedded composite of the two id columns. The site and accessPoint
 * relations read the same columns as the key but are neither insertable nor updatable, so only the
 * key decides what is written. Equality and hashing delegate to the key.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "glam_site_access_point")

public class GlamSiteAccessPoint implements Serializable {

    private static final long serialVersionUID = 20170328L;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    @EmbeddedId
    protected GlamSiteAccessPointPK glamSiteAccessPointPK;

    /**
     * Shares site_id with the embedded key; to relink a row to another site, change the key,
     * because this reference is never written.
     */
    @JoinColumn(name = "site_id", referencedColumnName = "site_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamSite site;

    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamAccessPoint accessPoint;

    public GlamSiteAccessPoint() {
    }

    public GlamSiteAccessPoint(GlamSiteAccessPointPK glamSiteAccessPointPK) {
        this.glamSiteAccessPointPK = glamSiteAccessPointPK;
    }

    public GlamSiteAccessPointPK getGlamSiteAccessPointPK() {
        return glamSiteAccessPointPK;
    }

    public void setGlamSiteAccessPointPK(GlamSiteAccessPointPK glamSiteAccessPointPK) {
        this.glamSiteAccessPointPK = glamSiteAccessPointPK;
    }

    public GlamSite getSite() {
        return site;
    }

    public void setSite(GlamSite site) {
        this.site = site;
    }

    public GlamAccessPoint getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(GlamAccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class test means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        GlamSiteAccessPoint that = (GlamSiteAccessPoint) o;

        // Expects glamSiteAccessPointPK to be set on this instance before it is compared or
        // hashed.
        return glamSiteAccessPointPK.equals(that.glamSiteAccessPointPK);

    }

    @Override
    public int hashCode() {
        return glamSiteAccessPointPK.hashCode();
    }
    
}
