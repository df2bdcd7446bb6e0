/*
 * Maps each row of glam_tag_access_point, the join table behind GlamTag's access-point collection,
 * as an entity identified only by its embedded GlamTagAccessPointPK.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "glam_tag_access_point")
public class GlamTagAccessPoint implements Serializable {
    private static final long serialVersionUID = 20121207L;
    /**
     * The embedded key is the entity's whole state; no other column is mapped.
     */
    @EmbeddedId 
    private GlamTagAccessPointPK tagAccessPointId;
    
    public GlamTagAccessPoint() {
    }
    
    public GlamTagAccessPoint(GlamTagAccessPointPK tagAccessPointId) {
        this.tagAccessPointId = tagAccessPointId; 
    }

    public GlamTagAccessPointPK getTagAccessPointId() {
        return tagAccessPointId;
    }

    public void setTagAccessPointId(GlamTagAccessPointPK tagAccessPointId) {
        this.tagAccessPointId = tagAccessPointId;
    }

    
}
