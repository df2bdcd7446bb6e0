/*
 * Two-column embedded key that identifies a GlamTagAccessObject row. Its equals and hashCode work
 * on values, so the provider can match the key instances it builds against ones the application
 * supplies.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key for GlamTagAccessObject. Two key instances match when their tag id and access
 * object id are both equal.
 */
@Embeddable
public class GlamTagAccessObjectPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "tag_id")
    private Integer tagId;
    @Basic(optional = false)
    @Column(name = "access_object_id")
    private String accessObjectId;
    
    public GlamTagAccessObjectPK() {
    }
    
    public GlamTagAccessObjectPK(Integer tagId, String accessObjectId) {
        this.tagId = tagId;
        this.accessObjectId = accessObjectId;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public Integer getTagId() {
        return tagId;
    }

    public void setTagId(Integer tagId) {
        this.tagId = tagId;
    }

    @Override
    public boolean equals(Object object) {
        // A same-reference check returns true before any field comparison.
        if (this == object) {
            return true;
        }
        if (!(object instanceof GlamTagAccessObjectPK)) {
            return false;
        }
        GlamTagAccessObjectPK other = (GlamTagAccessObjectPK) object;
        // Each field is compared null-safely: two nulls count as equal, while one null against a
        // value does not.
        return (tagId == null ? other.tagId == null : tagId.equals(other.tagId))
                && (accessObjectId == null ? other.accessObjectId == null : accessObjectId.equals(other.accessObjectId));
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order equals checks them, so equal keys always hash
        // alike. For example, tagId 2 with a null accessObjectId gives 2 * 31 + 0 = 62.
        int hash = (tagId != null ? tagId.hashCode() : 0);
        hash = 31 * hash + (accessObjectId != null ? accessObjectId.hashCode() : 0);
        return hash;
    }
    
}
