package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key for GlamTagAccessObject. It defines no equals or hashCode, so two key instances
 * match only when they are the same object.
 */
@Embeddable
public class GlamTagAccessObjectPK implements Serializable {
    /**
     * Neither column is optional; a key with a null part cannot be persisted.
     */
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
    
}
