/*
 * Maps each row of glam_tag_object_key, the join table behind GlamTag's access-object collection,
 * as an entity whose only state is the composite GlamTagAccessObjectPK.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "glam_tag_object_key")
public class GlamTagAccessObject implements Serializable {
    private static final long serialVersionUID = 20121207L;
    /**
     * The provider tells rows apart by this key's equals and hashCode.
     */
    @EmbeddedId 
    private GlamTagAccessObjectPK tagAccessObjectId;
    
    public GlamTagAccessObject() {
    }
    
    public GlamTagAccessObject(GlamTagAccessObjectPK tagAccessObjectId) {
        this.tagAccessObjectId = tagAccessObjectId; 
    }

    public GlamTagAccessObjectPK getTagAccessObjectId() {
        return tagAccessObjectId;
    }

    public void setTagAccessObjectId(GlamTagAccessObjectPK tagAccessObjectId) {
        this.tagAccessObjectId = tagAccessObjectId;
    }
    
}
