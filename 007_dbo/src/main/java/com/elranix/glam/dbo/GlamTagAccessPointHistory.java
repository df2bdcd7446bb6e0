/*
 * Entity over glam_tag_access_point_history that adds tag_id and access_point_id to the columns
 * GlamHistoryBase maps, mirroring the link table glam_tag_access_point.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "glam_tag_access_point_history")
public class GlamTagAccessPointHistory extends GlamHistoryBase implements Serializable {
    /**
     * Declared non-optional, yet boxed, so null can still exist in memory until the provider
     * writes the row.
     */
    @Basic(optional = false)
    @Column(name = "tag_id")
    private Integer tagId;
    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;

    public Integer getTagId() {
        return tagId;
    }

    public void setTagId(Integer tagId) {
        this.tagId = tagId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }
}
