/*
 * Stores one byte array per access point, keyed by the access point id, in the
 * ap_replacement_private_key column.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "glam_access_point_maintenance")
public class GlamAccessPointMaintenance implements Serializable,IPrimaryKey {

    private static final long serialVersionUID = 1L;
    
    @Id
    @Basic(optional = false)
    @Column(name = "access_point_id")
    protected String accessPointId;
    
    /**
     * The getter and setter pass the same array reference in and out, so changes to that array
     * change the entity's state.
     */
    @Column(name="ap_replacement_private_key")
    private byte[] replacementPrivateKey;
    
    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public byte[] getReplacementPrivateKey() {
        return replacementPrivateKey;
    }

    public void setReplacementPrivateKey(byte[] replacementPrivateKey) {
        this.replacementPrivateKey = replacementPrivateKey;
    }

    public void setId(String id) {
        this.accessPointId=id;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Starts at 7 and folds in the id hash with multiplier 89. A null id gives 89 * 7 = 623.
        hash = 89 * hash + (this.accessPointId != null ? this.accessPointId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class check is used instead of instanceof, so a subclass instance is never
        // equal to this type even with the same id. Two entities with null ids compare equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GlamAccessPointMaintenance other = (GlamAccessPointMaintenance) obj;
        if ((this.accessPointId == null) ? (other.accessPointId != null) : !this.accessPointId.equals(other.accessPointId)) {
            return false;
        }
        return true;
    }
    
}
