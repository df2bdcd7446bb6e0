/*
 * Entity over glam_tag_object_key_history that adds a tag id and an access object id to whatever
 * GlamHistoryBase maps. The two columns mirror the key of glam_tag_object_key.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "glam_tag_object_key_history")
public class GlamTagAccessObjectHistory extends GlamHistoryBase implements Serializable {
    /**
     * Declared non-optional, yet boxed, so a null can exist in memory before the provider writes
     * the row.
     */
    @Basic(optional = false)
    @Column(name = "tag_id")
    private Integer tagId;
    @Basic(optional = false)
    @Column(name = "access_object_id")
    private String accessObjectId;

    public Integer getTagId() {
        return tagId;
    }

    public void setTagId(Integer tagId) {
        this.tagId = tagId;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }
    
}
