/*
 * Entity over glam_tag_objholder_history that adds tag_id and user_id to the columns of
 * GlamHistoryBase; these are the same pair that keys glam_tag_objholder.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "glam_tag_objholder_history")
public class GlamTagObjectHolderHistory extends GlamHistoryBase implements Serializable {
    @Basic(optional = false)
    @Column(name = "tag_id")
    private Integer tagId;
    /**
     * The field is named usrId but maps to the user_id column.
     */
    @Basic(optional = false)
    @Column(name = "user_id")
    private String usrId;

    public Integer getTagId() {
        return tagId;
    }

    public void setTagId(Integer tagId) {
        this.tagId = tagId;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }
    
    
}
