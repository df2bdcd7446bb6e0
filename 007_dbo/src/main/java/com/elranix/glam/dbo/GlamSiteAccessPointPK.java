/*
 * Composite key of GlamSiteAccessPoint made of two required columns, site_id and access_point_id.
 * Equality and hashing combine both strings, so the key behaves as a value in hash-based
 * collections and in the persistence context.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable

public class GlamSiteAccessPointPK implements Serializable {

    @Basic(optional = false)
    @Column(name = "site_id")
    private String siteId;

    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;


    public GlamSiteAccessPointPK() {
    }

    public GlamSiteAccessPointPK(String siteId, String accessPointId) {
        this.siteId = siteId;
        this.accessPointId = accessPointId;
    }

    public String getSiteId() {
        return siteId;
    }

    /**
     * Changing either id while the key sits in a hash set or map leaves it under its old hash.
     */
    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GlamSiteAccessPointPK that = (GlamSiteAccessPointPK) o;

        // Both ids must be non-null here, since equals is called on this instance's own fields.
        if (!siteId.equals(that.siteId)) return false;
        return accessPointId.equals(that.accessPointId);

    }

    @Override
    public int hashCode() {
        // 31-based combination; with siteId hash 5 and accessPointId hash 7 the result is 31*5+7 =
        // 162.
        int result = siteId.hashCode();
        result = 31 * result + accessPointId.hashCode();
        return result;
    }

}
