/*
 * Maps each row of glam_tag_objholder, which is also the join table for GlamTag's object-holder
 * collection, as an entity keyed by GlamTagObjectHolderPK that can load its GlamTag.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "glam_tag_objholder")
public class GlamTagObjectHolder implements Serializable {
    private static final long serialVersionUID = 20121207L;
    @EmbeddedId 
    private GlamTagObjectHolderPK tagObjectHolderId;
    
    /**
     * Reads the tag through the tag_id column but never writes that column, because insertable and
     * updatable are false. The key's tagId alone sets tag_id, so calling setGlamTag does not
     * change which tag is stored.
     */
    @JoinColumn(name = "tag_id", referencedColumnName = "tag_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    protected GlamTag glamTag;
    
    public GlamTagObjectHolder() {
    }
    
    public GlamTagObjectHolder(GlamTagObjectHolderPK tagObjectHolderId) {
        this.tagObjectHolderId = tagObjectHolderId; 
    }

    public GlamTagObjectHolderPK getTagObjectHolderId() {
        return tagObjectHolderId;
    }

    public void setTagObjectHolderId(GlamTagObjectHolderPK tagObjectHolderId) {
        this.tagObjectHolderId = tagObjectHolderId;
    }

    public GlamTag getGlamTag() {
        return glamTag;
    }

    public void setGlamTag(GlamTag glamTag) {
        this.glamTag = glamTag;
    }

}
