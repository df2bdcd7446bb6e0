package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key for GlamTagObjectHolder. It has no equals or hashCode, so keys compare by object
 * identity.
 */
@Embeddable
public class GlamTagObjectHolderPK implements Serializable {
    /**
     * Both parts are required, and tagId is the column the tag relation reads from.
     */
    @Basic(optional = false)
    @Column(name = "tag_id")
    private Integer tagId;
    @Basic(optional = false)
    @Column(name = "user_id")
    private String usrId;
    
    public GlamTagObjectHolderPK() {
    }
    
    public GlamTagObjectHolderPK(Integer tagId, String usrId) {
        this.tagId = tagId;
        this.usrId = usrId;
    }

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
