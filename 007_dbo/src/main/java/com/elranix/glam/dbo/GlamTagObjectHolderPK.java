/*
 * Embedded key for GlamTagObjectHolder that pairs tag_id with user_id. Its equals and hashCode
 * agree with each other, as any embedded id needs for the provider to identify rows.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key for GlamTagObjectHolder. Keys compare by the values of tagId and usrId.
 */
@Embeddable
public class GlamTagObjectHolderPK implements Serializable {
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

    @Override
    public boolean equals(Object obj) {
        // A same-reference check returns true before any field is compared.
        if (this == obj) {
            return true;
        }
        // A null argument fails this instanceof test, so equals(null) returns false.
        if (!(obj instanceof GlamTagObjectHolderPK)) {
            return false;
        }
        GlamTagObjectHolderPK other = (GlamTagObjectHolderPK) obj;
        // Each field is compared null-safely: keys with equal tagId and both usrId null match.
        return (tagId == null ? other.tagId == null : tagId.equals(other.tagId))
                && (usrId == null ? other.usrId == null : usrId.equals(other.usrId));
    }

    @Override
    public int hashCode() {
        // Starts from a seed of 7, then twice multiplies by 31 and adds a field hash. For example,
        // tagId 3 with a null usrId gives (7 * 31 + 3) * 31 + 0 = 6820.
        int hash = 7;
        hash = 31 * hash + (tagId == null ? 0 : tagId.hashCode());
        hash = 31 * hash + (usrId == null ? 0 : usrId.hashCode());
        return hash;
    }
    
}
