/*
 * Composite JPA key embedded in its owning entity, pairing a numeric tag id with a string access
 * point id. JPA fills it through the no-argument constructor and setters. equals and hashCode use
 * both fields in the same order, so two keys built from the same values match in maps and in the
 * persistence context.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of glam_tag_access_point: a tag and an access point.
 */
@Embeddable
public class GlamTagAccessPointPK implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so a key made by the no-argument constructor reads as tag 0 rather than null.
     */
    @Basic(optional = false)
    @Column(name = "tag_id")
    private int tagId;

    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;

    public GlamTagAccessPointPK() {
    }

    public GlamTagAccessPointPK(int tagId, String accessPointId) {
        this.tagId = tagId;
        this.accessPointId = accessPointId;
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    @Override
    public boolean equals(Object object) {
        // The tag is compared first and the access point second. A null accessPointId matches only
        // null.
        if (!(object instanceof GlamTagAccessPointPK)) {
            return false;
        }
        GlamTagAccessPointPK other = (GlamTagAccessPointPK) object;
        if (this.tagId != other.tagId) {
            return false;
        }
        if (this.accessPointId == null ? other.accessPointId != null : !this.accessPointId.equals(other.accessPointId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: tagId 2 with a null accessPointId gives 31*7+2 = 219, then 31*219+0 = 6789.
        int hash = 7;
        hash = 31 * hash + tagId;
        hash = 31 * hash + (accessPointId != null ? accessPointId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamTagAccessPointPK[ tagId=" + tagId + ", accessPointId=" + accessPointId + " ]";
    }
}
